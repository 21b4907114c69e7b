/*
 * Checks Hash, Hmac and Hex against known digest values, expects unknown algorithms to fail, and
 * round-trips hex text.
 */
package top.weldenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DigestTest {
    private static String hex(byte[] data) {
        return Hex.getEncoder().encodeToString(data);
    }

    @Test
    public void knownDigests() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                hex(Hash.sha256("abc".getBytes(Strings.UTF_8))));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(Hash.md5(new byte[0])));
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                hex(Hmac.sha256("Jefe".getBytes(Strings.UTF_8),
                        "what do ya want for nothing?".getBytes(Strings.UTF_8))));
    }

    @Test
    public void unknownAlgorithmsThrow() {
        assertThrows(RuntimeException.class, () -> Hash.encode(new byte[1], "NOPE"));
        assertThrows(RuntimeException.class, () -> Hmac.encode(new byte[1], new byte[1], "NOPE"));
        // An empty HMAC key is refused as well.
        assertThrows(RuntimeException.class, () -> Hmac.sha256(new byte[0], new byte[1]));
    }

    @Test
    public void hexRoundTrip() {
        byte[] data = {0, 1, (byte) 0xa5, (byte) 0xff, 0x4f};
        assertEquals("0001a5ff4f", hex(data));
        // Decoding accepts upper-case hex digits.
        assertArrayEquals(data, Hex.getDecoder().decode("0001A5FF4F"));
        // The string is hex-encoded through its UTF-8 bytes, and this character takes three of
        // them.
        assertEquals("e4b8ad", Hex.getEncoder().encodeToString("中"));
        // With odd-length input the trailing lone digit is dropped, so "abc" decodes to the single
        // byte 0xab.
        assertArrayEquals(new byte[]{(byte) 0xab}, Hex.getDecoder().decode("abc"));
    }
}
