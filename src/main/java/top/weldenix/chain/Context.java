/*
 * Holds keyed attributes in one map that every caller of an instance shares. Callers read and
 * write them through typed get and set helpers and copy them out with snapshot.
 */
package top.weldenix.chain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Context {
    private final Map<Object, Object> items;

    public Context() {
        this(true);
    }

    public Context(boolean threadSafe) {
        // ConcurrentHashMap rejects null keys and values, so in thread-safe mode (the no-arg
        // default) a null passed in throws NullPointerException.
        items = threadSafe? new ConcurrentHashMap<>(): new HashMap<>();
    }

    public boolean hasAttr(@Nonnull Object key) {
        return items.containsKey(key);
    }

    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    @Nullable
    public <T> T getAttr(@Nonnull Object key) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment, not here.
        return (T) items.get(key);
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    @Nullable
    public <T> T getAttr(@Nonnull Object key, T defaultValue) {
        // Tests containsKey rather than null, so a stored value is returned instead of
        // defaultValue.
        return items.containsKey(key) ? (T) items.get(key) : defaultValue;
    }

    public void setAttr(@Nonnull Object key, @Nonnull Object value) {
        items.put(key, value);
    }

    public void setAttr(@Nonnull Map<Object, Object> attrs) {
        items.putAll(attrs);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(@Nonnull Object key) {
        return (T) items.remove(key);
    }

    @Nonnull
    public Map<Object, ?> snapshot() {
        // Copying lets callers read the attributes without seeing later changes; the copy is a
        // HashMap in either mode.
        return new HashMap<>(items);
    }
}
