/*
 * Implements Context over one map, a HashMap or a ConcurrentHashMap, to which every method
 * delegates.
 */
package top.weldenix.ctx;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.util.ToString;

public class ContextBase implements Context {
    private final Map<Object, Object> items;

    public ContextBase() {
        this(false);
    }

    /**
     * With threadsafe true the map is a ConcurrentHashMap, which throws NullPointerException on
     * null keys or values.
     */
    public ContextBase(boolean threadsafe) {
        this.items = threadsafe ? new ConcurrentHashMap<>() : new HashMap<>();
    }

    @Override
    public boolean hasAttr(@Nonnull Object key) {
        return this.items.containsKey(key);
    }

    @Nullable
    @Override
    public <T> T getAttr(@Nonnull Object key) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) items.get(key);
    }

    public void setAttr(@Nonnull Object key, @Nonnull Object value) {
        this.items.put(key, value);
    }

    @Nullable
    @Override
    public <T> T remove(@Nonnull Object key) {
        return (T) items.remove(key);
    }

    @Nonnull
    public Map<Object, ?> snapshot() {
        // Copies the entries, so later changes to this context do not show in the result.
        return new HashMap<>(this.items);
    }

    @Override
    public String toString() {
        return ToString.toStringMap(this.items);
    }
}
