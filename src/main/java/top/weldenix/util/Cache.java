/*
 * Defines a key-value cache that has a size bound you can change at runtime, hit statistics, and a
 * way to copy its contents.
 */
package top.weldenix.util;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Cache<K, V> {

    @Nullable V get(@Nonnull K key);

    @Nullable V put(@Nonnull K key, @Nonnull V value);

    @Nullable V remove(@Nonnull K key);

    void clear();

    int size();

    int maxSize();

    void resize(int maxSize);

    int hitRate();

    @Nonnull
    Map<K, V> snapshot();

}
