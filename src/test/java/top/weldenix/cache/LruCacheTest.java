/*
 * Tests three LRU structures. BasicLruCache has hooks for creating missing values and for eviction
 * and deletion, and Recording logs each hook call. LruCache weighs each entry by a size function,
 * which Sized sets to the value's length. LruHashMap drops its eldest entry when it reaches
 * capacity.
 */
package top.weldenix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.Test;

import top.weldenix.util.LruCache;
import top.weldenix.util.LruHashMap;

public class LruCacheTest {

    static class Recording extends BasicLruCache<String, String> {
        final List<String> events = new ArrayList<>();

        Recording(int maxSize) {
            super(maxSize);
        }

        @Override
        protected String create(@Nonnull String key) {
            // A miss on a key starting with "new" produces and stores its upper-case form. Any
            // other miss returns null and stores nothing.
            return key.startsWith("new") ? key.toUpperCase() : null;
        }

        @Override
        protected void entryEvict(@Nonnull String key, @Nonnull String value) {
            // Eviction for capacity and deletion by clear are logged separately, so the event list
            // shows which path removed each key.
            events.add("evict " + key);
        }

        @Override
        protected void entryDel(@Nonnull String key, @Nonnull String value) {
            events.add("del " + key);
        }
    }

    static class Sized extends LruCache<String, String> {
        Sized(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(@Nonnull String key, @Nonnull String value) {
            return value.length();
        }
    }

    @Test
    public void basicLruCacheEvictsLeastRecentlyUsed() {
        Recording cache = new Recording(2);
        cache.put("a", "1");
        cache.put("b", "2");
        // Trace: a,b; get a makes it b,a; putting c with room for only two evicts b, leaving a,c.
        cache.get("a");
        cache.put("c", "3");
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(cache.snapshot().keySet()));

        // The created "NEWX" is inserted as a third entry, which evicts "a" and leaves c,newx.
        assertEquals("NEWX", cache.get("newx"));
        assertEquals(null, cache.get("missing"));
        assertEquals(Arrays.asList("c", "newx"), new ArrayList<>(cache.snapshot().keySet()));

        cache.clear();
        assertEquals(0, cache.size());
        // The two capacity evictions come first. clear then reports each remaining entry as
        // deleted, oldest first.
        assertEquals(Arrays.asList("evict b", "evict a", "del c", "del newx"), cache.events);
        assertThrows(IllegalArgumentException.class, () -> new BasicLruCache<String, String>(0));
    }

    @Test
    public void lruCacheCountsSizeAndHits() {
        Sized cache = new Sized(10);
        // Sizes are value lengths: a=2 and b=3 give 5. Replacing a with a four-character value
        // removes its old 2 and adds 4, giving 7.
        cache.put("a", "xx");
        cache.put("b", "yyy");
        cache.put("a", "zzzz");
        assertEquals(7, cache.size());
        assertEquals("zzzz", cache.get("a"));
        assertEquals(null, cache.get("none"));
        // One hit ("a") and one miss ("none") give 5000, the rate in hundredths of a percent,
        // shown as 50.00% by toString.
        assertEquals(5000, cache.hitRate());

        // The order is b,a after the get. A total of 7 exceeds the new limit of 5, so b (size 3)
        // is evicted and a (size 4) remains.
        cache.resize(5);
        assertEquals(Arrays.asList("a"), new ArrayList<>(cache.snapshot().keySet()));
        assertEquals(4, cache.size());
        assertEquals("Sized[maxSize=5,size=4,hits=1,misses=1,hitRate=50.00%]", cache.toString());
        cache.remove("a");
        assertEquals(0, cache.size());
        // A maximum of zero is rejected here, just as it is in the BasicLruCache constructor.
        assertThrows(IllegalArgumentException.class, () -> cache.resize(0));
    }

    @Test
    public void lruHashMapDropsEldest() {
        LruHashMap<String, Integer> map = new LruHashMap<>(2);
        map.put("a", 1);
        map.put("b", 2);
        // The read moves "a" to the newest position, so inserting "c" at capacity 2 drops "b".
        map.get("a");
        map.put("c", 3);
        assertEquals(Arrays.asList("a", "c"), new ArrayList<>(map.keySet()));
    }
}
