/*
 * Tests the journal-backed disk LRU cache built through its builder. Entries and their access
 * order must survive close and reopen, a journal written under another version must be refused,
 * and a journal left only as journal.bak must be taken back on open.
 */
package top.weldenix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLruCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DiskLruCache open(File dir, int version) throws IOException {
        // With one-character values, maxSize(3) lets exactly three entries fit, so a fourth put
        // evicts the least recently used one.
        return DiskLruCache.builder().root(dir).version(version).maxSize(3).redundantOpThreshold(4).build();
    }

    private static List<String> keys(DiskLruCache cache) {
        // The snapshot's key order is the access order, oldest first.
        return new ArrayList<>(cache.snapshot().keySet());
    }

    @Test
    public void entriesAndOrderSurviveReopen() throws IOException {
        File dir = tmp.getRoot();
        try (DiskLruCache cache = open(dir, 1)) {
            cache.put("a", "1");
            cache.put("b", "2");
            cache.put("c", "3");
            // Trace: after the three puts the order is a,b,c; get a makes it b,c,a; remove c
            // leaves b,a; put d gives b,a,d.
            cache.get("a");
            cache.remove("c");
            cache.put("d", "4");
        }
        try (DiskLruCache cache = open(dir, 1)) {
            assertEquals(Arrays.asList("b", "a", "d"), keys(cache));
            // This get moves "a" to the end, giving b,d,a. The put of "e" then exceeds three
            // entries and evicts "b", leaving d,a,e.
            assertEquals("1", cache.get("a"));
            cache.put("e", "5");
            assertEquals(Arrays.asList("d", "a", "e"), keys(cache));
        }
        try (DiskLruCache cache = open(dir, 1)) {
            // A third open shows that the read, the insert and the eviction were all recorded in
            // the journal.
            assertEquals(Arrays.asList("d", "a", "e"), keys(cache));
        }
    }

    @Test
    public void journalOfAnotherVersionIsRefused() throws IOException {
        File dir = tmp.getRoot();
        open(dir, 1).close();
        // Opening with version 2 over a journal written by version 1 throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> open(dir, 2));
    }

    @Test
    public void backupJournalIsTakenBack() throws IOException {
        File dir = tmp.getRoot();
        try (DiskLruCache cache = open(dir, 1)) {
            cache.put("a", "1");
        }
        File journal = new File(dir, "journal");
        File bak = new File(dir, "journal.bak");
        // After the rename only the backup journal exists, so the open below must find its data
        // there.
        assertTrue(journal.renameTo(bak));
        try (DiskLruCache cache = open(dir, 1)) {
            assertEquals("1", cache.get("a"));
        }
        // Once the cache has reopened, the backup file is gone.
        assertFalse(bak.exists());
    }
}
