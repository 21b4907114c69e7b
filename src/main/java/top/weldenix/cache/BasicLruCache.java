/*
 * Bounded in-memory map that keeps entries in access order and evicts the least recently used ones
 * once size exceeds maxSize. Every public operation except trimToSize() is synchronized on the
 * instance and reports changes through overridable hooks for gets, sets, deletes and evictions. On
 * a miss, get asks create for a value, stores it and trims.
 */
package top.weldenix.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 简单的LRU缓存。线程安全。
 */
public class BasicLruCache<K, V> {

    private final LinkedHashMap<K, V> map;

    private final int maxSize;

    public BasicLruCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // Access order makes get and put move an entry to the end, so iteration starts at the
        // least recently used entry, which eldest relies on.
        this.map = new LinkedHashMap<>(0, 0.75f, true);
    }

    @Nullable
    public final synchronized V get(@Nonnull K key) {
        V result = map.get(key);
        // map.get has already moved the hit to the most recent position before entryGet is called.
        if (result != null) {
            entryGet(key, result);
            return result;
        }

        // The default create returns null, so a miss stores nothing. A non-null result is stored,
        // reported through entrySet and then trimmed.
        result = create(key);
        if (result != null) {
            V prev = map.put(key, result);
            entrySet(key, prev, result);
            trimToSize(maxSize);
        }
        return result;
    }

    @Nullable
    public final synchronized V put(@Nonnull K key, @Nonnull V value) {
        // entrySet fires for replacements too, with the old value as prev.
        V prev = map.put(key, value);
        entrySet(key, prev, value);
        trimToSize(maxSize);
        return prev;
    }

    @Nullable
    public final synchronized V remove(@Nonnull K key) {
        V value = map.remove(key);
        if (value != null) {
            entryDel(key, value);
        }
        return value;
    }

    public final synchronized void clear() {
        // Keys are copied because remove changes the map during iteration. Going through remove
        // fires entryDel for each entry, not entryEvict.
        Set<K> ks = new LinkedHashSet<>(map.keySet());
        for (K key : ks) {
            remove(key);
        }
    }

    public synchronized int size() {
        return map.size();
    }

    @Nonnull
    public final synchronized Map<K, V> snapshot() {
        return new LinkedHashMap<>(map);
    }

    public void trimToSize() {
        trimToSize(maxSize);
    }

    /**
     * Removes the eldest entry until size is at most the limit. With maxSize 2 and keys accessed
     * a, b, c, key a is removed and passed to entryEvict. It calls map.remove directly, so
     * entryDel is not called for evictions.
     */
    protected void trimToSize(int maxSize) {
        while (true) {
            if (size() <= maxSize) {
                break;
            }

            Map.Entry<K, V> toEvict = eldest();
            K key = toEvict.getKey();
            V value = toEvict.getValue();

            map.remove(key);
            entryEvict(key, value);
        }
    }

    @Nullable
    protected V create(@Nonnull K key) {
        // Do nothing.
        return null;
    }

    private Map.Entry<K, V> eldest() {
        // The first entry in access order is the least recently used one.
        return iterator().next();
    }

    protected final Iterator<Map.Entry<K, V>> iterator() {
        return map.entrySet().iterator();
    }

    protected void entryGet(@Nonnull K key, @Nonnull V value) {
        // Do nothing.
    }

    protected void entrySet(@Nonnull K key, @Nullable V oldValue, @Nonnull V newValue) {
        // Do nothing.
    }

    protected void entryDel(@Nonnull K key, @Nonnull V value) {
        // Do nothing.
    }

    protected void entryEvict(@Nonnull K key, @Nonnull V value) {
        // Do nothing.
    }

    @Override
    public synchronized String toString() {
        return String.format("%s[maxSize=%d,size=%d]",
                getClass().getSimpleName(),
                maxSize, size());
    }

}
