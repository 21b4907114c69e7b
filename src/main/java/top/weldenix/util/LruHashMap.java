package top.weldenix.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;

    public LruHashMap(int maxSize) {
        // access order, so the eldest entry is the least recently used one
        super(1, 0.75f, true);
        if (maxSize <= 0)
            throw new IllegalArgumentException("maxSize=" + maxSize);
        this.maxSize = maxSize;
    }

    public int maxSize() {
        return maxSize;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        // Checked after every insert, so one eldest entry is dropped and size stays at most
        // maxSize.
        return this.size() > maxSize;
    }
}
