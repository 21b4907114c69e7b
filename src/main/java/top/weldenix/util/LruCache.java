/*
 * Bounds a map by a total size that the overridable sizeOf computes per entry, evicting least
 * recently used entries once the total passes maxSize. The map is access-ordered, so each
 * successful get moves its entry to the tail and iteration starts at the next eviction candidate.
 * Public operations change the map and size under the instance monitor and call entryGet,
 * entrySet, entryDel or entryEvict from inside it, so a subclass can record each change. Trimming
 * runs afterwards and re-takes the monitor for each eviction.
 */
package top.weldenix.util;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LruCache<K, V> implements Cache<K, V> {

    /**
     * Access order (the third constructor argument is true) makes even a get reorder entries,
     * which is why reads also hold the monitor.
     */
    private final LinkedHashMap<K, V> map;
    /**
     * Sum of sizeOf over all entries; it equals the entry count only while sizeOf keeps its
     * default of 1.
     */
    private int size;
    private int maxSize;
    /**
     * hitCount and missCount feed hitRate, and only get updates them.
     */
    private int hitCount;
    private int missCount;

    public LruCache(int maxSize) {
        if (maxSize <= 0) {throw new IllegalArgumentException("maxSize <= 0");}
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<>(0, 0.75f, true);
    }

    @Nullable
    public final V get(@Nonnull K key) {
        synchronized (this) {
            V mapValue = map.get(key);
            if (mapValue != null) {
                hitCount++;
                entryGet(key, mapValue);
                return mapValue;
            } else {
                missCount++;
            }
        }

        // create runs outside the monitor, so another thread may store the same key meanwhile. The
        // default returns null, and get then returns null after counting a miss.
        V createdValue = create(key);
        if (createdValue == null) {
            return null;
        }

        synchronized (this) {
            V mapValue = map.put(key, createdValue);
            entrySet(key, mapValue, createdValue);
            // A value stored by another thread during create wins: it is put back, and entrySet
            // fires a second time, so a subclass sees both swaps.
            if (mapValue != null) {
                map.put(key, mapValue);
                entrySet(key, createdValue, mapValue);
                return mapValue;
            } else {
                size += safeSizeOf(key, createdValue);
            }
        }

        trimToSize(maxSize);
        return createdValue;
    }

    @Nullable
    public final V put(@Nonnull K key, @Nonnull V value) {
        V prev;
        synchronized (this) {
            // The new value's size is added before the old one's is subtracted, so replacing a key
            // changes size by the difference; for example, old size 3 and new size 5 add 2.
            size += safeSizeOf(key, value);
            prev = map.put(key, value);
            if (prev != null) {size -= safeSizeOf(key, prev);}
            entrySet(key, prev, value);
        }
        trimToSize(maxSize);
        return prev;
    }

    @Nullable
    public final V remove(@Nonnull K key) {
        V value;
        synchronized (this) {
            // For an absent key, nothing changes and no hook fires.
            value = map.remove(key);
            if (value != null) {
                size -= safeSizeOf(key, value);
                entryDel(key, value);
            }
        }
        return value;
    }

    public final synchronized void clear() {
        // Keys are copied because remove changes the map during the loop. Each removal fires
        // entryDel, so DiskLruCache journals one delete per key.
        Set<K> ks = new LinkedHashSet<>(map.keySet());
        for (K key : ks) {
            remove(key);
        }
    }

    public final synchronized int size() {return size;}

    public final synchronized int maxSize() {return maxSize;}

    /**
     * Trims at once, so shrinking maxSize evicts immediately.
     */
    public final void resize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        synchronized (this) {
            this.maxSize = maxSize;
        }
        trimToSize(maxSize);
    }

    public final synchronized int hitRate() {
        int sum = hitCount + missCount;
        // The result is in hundredths of a percent: 3 hits and 1 miss give 10000 * 3 / 4 = 7500,
        // which toString shows as 75.00%. The long multiplication avoids int overflow.
        return sum == 0 ? 0 : (int) (10000L * hitCount / sum);
    }

    @Nonnull
    public final synchronized Map<K, V> snapshot() {
        // A copy in the current recency order; changing it does not touch the cache.
        return new LinkedHashMap<>(map);
    }

    @Nullable
    protected V create(@Nonnull K key) {return null;}

    protected void entryGet(@Nonnull K key, @Nonnull V value) {}

    protected void entrySet(@Nonnull K key, @Nullable V oldValue, @Nonnull V newValue) {}

    protected void entryDel(@Nonnull K key, @Nonnull V value) {}

    protected void entryEvict(@Nonnull K key, @Nonnull V value) {}

    protected int sizeOf(@Nonnull K key, @Nonnull V value) {return 1;}

    /**
     * Starts at the least recently used entry; both callers in this document use it while holding
     * the monitor.
     */
    protected final Iterator<Map.Entry<K, V>> iterator() {return map.entrySet().iterator();}

    protected void trimToSize() {trimToSize(maxSize);}

    /**
     * Evicts one head entry per pass and releases the monitor between passes. Example: with
     * maxSize 2 and three entries of size 1, the first pass evicts the oldest entry and the next
     * pass sees 2 <= 2 and stops.
     */
    private void trimToSize(int maxSize) {
        while (true) {
            Map.Entry<K, V> toEvict;
            synchronized (this) {
                // A negative size, or an empty map with a nonzero size, means the sizes added and
                // subtracted for the same entries did not match, so trimming stops with an
                // exception.
                if (size >= 0 && !(map.isEmpty() && size != 0)) {
                    if (size <= maxSize || map.isEmpty()) {
                        break;
                    }
                    toEvict = iterator().next();
                    K key = toEvict.getKey();
                    V value = toEvict.getValue();
                    map.remove(key);
                    size -= safeSizeOf(key, value);
                    entryEvict(key, value);
                } else {
                    throw new IllegalStateException(getClass().getName() + ".sizeOf() report inconsistent result");
                }
            }
        }
    }

    private int safeSizeOf(K key, V value) {
        // Used both when adding and when removing, so sizeOf must give the same value for an entry
        // each time; a negative value is rejected before it reaches size.
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    @Override
    public synchronized String toString() {
        // movePointLeft(2) turns hundredths of a percent into a percentage with two decimal
        // places.
        BigDecimal hitPercent = BigDecimal.valueOf(hitRate()).movePointLeft(2);
        return String.format(getClass().getSimpleName() + "[maxSize=%d,size=%d,hits=%d,misses=%d,hitRate=%s%%]", maxSize, size, hitCount, missCount, hitPercent);
    }

}
