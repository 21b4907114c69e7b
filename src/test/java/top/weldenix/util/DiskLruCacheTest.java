/*
 * Tests the DiskLruCache in the util package, which takes a directory, a version and a maximum. It
 * checks that a non-ASCII value and the access order survive a reopen, and that a different
 * version is refused with IOException.
 */
package top.weldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entriesAndOrderSurviveReopen() throws IOException {
        // This directory does not exist yet when the cache is first opened.
        File dir = new File(tmp.getRoot(), "cache");
        try (DiskLruCache cache = new DiskLruCache(dir, 1, 3)) {
            cache.put("a", "1");
            cache.put("b", "中文");
            cache.put("c", "3");
            cache.get("a");
            cache.remove("c");
            cache.put("d", "4");
        }
        try (DiskLruCache cache = new DiskLruCache(dir, 1, 3)) {
            // Same trace as the puts above: a,b,c, then get a gives b,c,a, remove c leaves b,a,
            // and put d gives b,a,d.
            assertEquals(Arrays.asList("b", "a", "d"), new ArrayList<>(cache.snapshot().keySet()));
            assertEquals("中文", cache.get("b"));
        }
        assertThrows(IOException.class, () -> new DiskLruCache(dir, 2, 3));
    }
}
