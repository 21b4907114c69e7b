/*
 * Defines a keyed attribute store whose values are read, tested, set, removed and copied by
 * arbitrary object keys; null values are barred, so removal goes through remove.
 */
package top.weldenix.ctx;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Context {
    /**
     * 检查是否包含指定属性
     */
    boolean hasAttr(@Nonnull Object key);

    /**
     * 获取属性
     */
    @Nullable
    <T> T getAttr(@Nonnull Object key);

    /**
     * 设置属性, 不允许value值为null, 如要移除属性请使用{@linkplain #remove(Object)}方法
     */
    void setAttr(@Nonnull Object key, @Nonnull Object value);

    /**
     * 移除属性, 并返回属性值
     */
    @Nullable
    <T> T remove(@Nonnull Object key);

    /**
     * 获得当前属性列表快照
     */
    @Nonnull
    Map<Object, ?> snapshot();
}
