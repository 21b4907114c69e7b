/*
 * Tests a file-backed cache through a subclass that stores each String as UTF-8 bytes and records
 * the keys it is told have expired. The single test walks through put, get, remove and snapshot.
 * It then ages one entry's file on disk, trims the cache and checks that only that entry is
 * reported and dropped, and finally clears the cache.
 */
package top.weldenix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import top.weldenix.util.Strings;

public class BasicFileCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class TextCache extends BasicFileCache<String> {
        final List<String> expired = new ArrayList<>();

        TextCache(File dir) {
            super(dir, 60_000, 10);
        }

        @Override
        protected String readValue(InputStream is) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies every byte until end of stream before decoding, so a multi-byte UTF-8
            // character is never split.
            for (int b; (b = is.read()) != -1; ) {
                out.write(b);
            }
            return new String(out.toByteArray(), Strings.UTF_8);
        }

        @Override
        protected void writeValue(OutputStream os, String value) throws IOException {
            os.write(value.getBytes(Strings.UTF_8));
        }

        @Override
        protected void onReadError(File file, Exception e) {
        }

        @Override
        protected void onWriteError(File file, String value, Exception e) {
        }

        @Override
        protected void onExpired(File file) {
            // fileToKey maps the file back to its key, so the list holds keys such as "k" rather
            // than file paths.
            expired.add(fileToKey(file));
        }
    }

    @Test
    public void putGetRemoveTrimAndClear() {
        File dir = tmp.getRoot();
        TextCache cache = new TextCache(dir);
        // put returns the previous value: null for a new key, and "v1" when "k" is overwritten.
        assertNull(cache.put("k", "v1"));
        assertEquals("v1", cache.put("k", "v2"));
        assertEquals("v2", cache.get("k"));
        assertNull(cache.put("j", "x"));
        Map<String, String> expected = new HashMap<>();
        expected.put("k", "v2");
        expected.put("j", "x");
        assertEquals(expected, cache.snapshot());

        assertEquals("x", cache.remove("j"));
        assertNull(cache.get("j"));

        // Entry "k" lives in the file "k.bin" under the root. Moving its modification time 10 s
        // into the past makes it older than the 5 s limit given to trim, while "n", written just
        // after, stays fresh.
        assertTrue(new File(dir, "k.bin").setLastModified(System.currentTimeMillis() - 10_000));
        cache.put("n", "new");
        cache.trim(5_000);
        // Only "k" reached onExpired, and "n" is the one entry left.
        assertEquals(Collections.singletonList("k"), cache.expired);
        assertEquals(Collections.singletonMap("n", "new"), cache.snapshot());

        cache.clear();
        assertEquals(Collections.emptyMap(), cache.snapshot());
    }
}
