package top.weldenix.util;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Hex encoder & decoder
 */
public class Hex {
    /**
     * get hex decoder
     */
    public static Decoder getDecoder() {
        // Both coders are stateless singletons. They read only static tables, so one instance can
        // serve every caller.
        return Decoder.INSTANCE;
    }

    /**
     * get hex encoder
     */
    public static Encoder getEncoder() {
        return Encoder.INSTANCE;
    }

    /**
     * Hex decoder
     */
    public static class Decoder {
        private static final Decoder INSTANCE;
        private static final byte[] TO_BYTE;

        static {
            // The table is indexed by the unsigned input byte, so it covers codes 0..255. Every
            // code is -1 except the hex digits, and upper and lower case map to the same value.
            TO_BYTE = new byte[256];
            Arrays.fill(TO_BYTE, (byte) -1);

            TO_BYTE['0'] = 0x00;
            TO_BYTE['1'] = 0x01;
            TO_BYTE['2'] = 0x02;
            TO_BYTE['3'] = 0x03;
            TO_BYTE['4'] = 0x04;
            TO_BYTE['5'] = 0x05;
            TO_BYTE['6'] = 0x06;
            TO_BYTE['7'] = 0x07;
            TO_BYTE['8'] = 0x08;
            TO_BYTE['9'] = 0x09;

            TO_BYTE['A'] = 0x0a;
            TO_BYTE['B'] = 0x0b;
            TO_BYTE['C'] = 0x0c;
            TO_BYTE['D'] = 0x0d;
            TO_BYTE['E'] = 0x0e;
            TO_BYTE['F'] = 0x0f;

            TO_BYTE['a'] = 0x0a;
            TO_BYTE['b'] = 0x0b;
            TO_BYTE['c'] = 0x0c;
            TO_BYTE['d'] = 0x0d;
            TO_BYTE['e'] = 0x0e;
            TO_BYTE['f'] = 0x0f;

            // The instance is assigned only after the table is filled, in the same static block.
            INSTANCE = new Decoder();
        }

        private Decoder() {
        }

        /**
         * Decode a hex string into bytes
         */
        public byte[] decode(@Nonnull String src) {
            return decode(src.getBytes(Strings.UTF_8));
        }

        /**
         * Decode hex-encoded bytes into raw bytes
         */
        public byte[] decode(@Nonnull byte[] hex) {
            // The length is halved rounding down, so an odd trailing digit is ignored: "abc"
            // decodes to the single byte 0xab.
            int len = hex.length >> 1;
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++) {
                int high = TO_BYTE[hex[i << 1] & 0xff];
                int low = TO_BYTE[hex[(i << 1) + 1] & 0xff];
                if ((high | low) < 0) {
                    throw new IllegalArgumentException("not a hex digit at " + (i << 1));
                }
                // The high digit is shifted into the upper nibble: "4f" gives high 4 and low 15,
                // so (4 << 4) | 15 = 0x4f.
                out[i] = (byte) ((high << 4) | low);
            }
            return out;
        }
    }

    /**
     * Hex encoder
     */
    public static class Encoder {
        private static final Encoder INSTANCE = new Encoder();
        private static final byte[] TO_HEX
                = new byte[]{'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        private Encoder() {
        }

        /**
         * Encode bytes to readable string
         */
        public String encodeToString(@Nonnull byte[] src) {
            byte[] out = encode(src);
            // The encoded bytes are all ASCII digits and lowercase a-f, so decoding them with the
            // default charset gives the same characters.
            return new String(out);
        }

        /**
         * Encode UTF-8 string to encoded readable string
         */
        public String encodeToString(@Nonnull String str) {
            byte[] out = encode(str);
            return new String(out);
        }

        /**
         * Encode UTF-8 string to encoded bytes
         */
        public byte[] encode(@Nonnull String str) {
            return encode(str.getBytes(Strings.UTF_8));
        }

        /**
         * Encode arbitrary binary data to readable bytes
         */
        public byte[] encode(@Nonnull byte[] src) {
            // The output is always twice the input length, and empty input gives an empty array.
            byte[] out = new byte[src.length << 1];
            for (int i = 0; i < src.length; i++) {
                byte b = src[i];
                // The mask is needed because >> sign-extends negative bytes: for 0xA5, b >> 4 is
                // -6, and & 0x0F turns it into 10, which gives 'a'.
                out[i << 1] = (TO_HEX[(b >> 4) & 0x0F]);
                out[(i << 1) + 1] = (TO_HEX[b & 0x0F]);
            }
            return out;
        }
    }
}
