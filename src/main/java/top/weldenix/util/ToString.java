/*
 * Renders objects as text. Arrays, maps and collections are walked element by element. Instances
 * of classes registered through registerCompatTypes are printed field by field through reflection,
 * and any other object falls back to its own toString. Fields marked Ignore, transient or static
 * are skipped. String fields marked Masked are shortened by mask using the annotation's values.
 * Field lists per class are kept in a shared BasicLruCache created with size 16. An instance wraps
 * one object and only renders it when its toString is called.
 */
package top.weldenix.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.cache.BasicLruCache;

public final class ToString {
    /**
     * 工具类兼容的对象类型
     */
    private static final Collection<Class<?>> COMPAT_TYPES = new HashSet<>();
    /**
     * Reflection cache
     */
    private static final BasicLruCache<Class<?>, Collection<Field>> FIELD_CACHE = new BasicLruCache<>(16);

    /**
     * 注册需要按字段格式化的对象类型
     */
    public static void registerCompatTypes(Class<?>... types) {
        // Matching in toStringCompat uses the exact runtime class, so a subclass of a registered
        // type is not printed by field.
        COMPAT_TYPES.addAll(Arrays.asList(types));
    }

    /**
     * @param str String
     */
    @Nullable
    public static String mask(String str, @Nonnull String start, @Nonnull String mask, @Nonnull String end) {
        return mask(str, start, mask, end, "", "");
    }

    /**
     * 字符串屏蔽处理
     *
     * @param str    原字符串
     * @param start  前段显示字符
     * @param mask   隐藏字符块
     * @param end    结尾显示字符串
     * @param prefix 附加到原字符串前端
     * @param suffix 附加到原字符串后端
     */
    @Nullable
    public static String mask(String str,
                              @Nonnull String start, @Nonnull String mask, @Nonnull String end,
                              @Nonnull String prefix, @Nonnull String suffix) {
        // Null and empty input come back as is, without prefix or suffix.
        if (Strings.isNullOrEmpty(str)) {
            return str;
        }

        int startLen = start.length();

        // Too short: show placeholders only
        if (str.length() <= startLen) {
            // Only the lengths of start and end drive slicing; their text appears when str is too
            // short, e.g. start "xxx", mask "**", end "yy" and str "ab" give "xxx**yy".
            return prefix + start + mask + end + suffix;
        }

        int endLen = end.length();
        // start is available and end is out of range
        if (str.length() < startLen + endLen) {
            // e.g. start "xxx", end "yyyy" and str "12345": 5 < 7, so the result is "123", then
            // the mask, then "yyyy".
            return prefix + str.substring(0, startLen) +
                    mask + end +
                    suffix;
        }

        // e.g. "13812345678" with start "xxx", mask "****" and end "yyyy" gives "138****5678"; the
        // middle is replaced whatever its length.
        return prefix + str.substring(0, startLen) +
                mask + str.substring(str.length() - endLen) +
                suffix;
    }

    /**
     * 格式化对象（兼容数组、Map、集合及已注册类型）
     */
    public static String toStringCompat(@Nullable Object obj) {
        if (obj == null) {
            return "null";
        }

        Class<?> type = obj.getClass();

        if (type.isArray()) {
            return toStringArray(obj);
        }

        if (Map.class.isAssignableFrom(type)) {
            return toStringMap(obj);
        }

        if (Collection.class.isAssignableFrom(type)) {
            return toStringCollection(obj);
        }

        // 不兼容，自定义格式化逻辑
        if (!COMPAT_TYPES.contains(type)) {
            // Unregistered types, such as strings and boxed numbers, use their own toString.
            return obj.toString();
        }

        return toStringPojo(obj);
    }

    /**
     * 按字段格式化Pojo
     */
    public static String toStringPojo(@Nonnull Object pojo) {
        Collection<Field> fields = getCachedFields(pojo.getClass());
        StringBuilder sb = new StringBuilder().append('{');
        for (Field field : fields) {
            if (ignored(field)) {
                continue;
            }

            try {
                // Every field is preceded by a comma, and the first comma is removed after the
                // loop.
                sb.append(',').append(field.getName()).append('=');

                // 字段值屏蔽
                if (field.isAnnotationPresent(Masked.class)
                        && String.class.equals(field.getType())) {
                    Masked masked = field.getAnnotation(Masked.class);
                    String value = (String) field.get(pojo);
                    sb.append(mask(value,
                            masked.start(),
                            masked.mask(),
                            masked.end(),
                            masked.prefix(),
                            masked.suffix()));
                } else {
                    sb.append(toStringCompat(field.get(pojo)));
                }
            } catch (ReflectiveOperationException e) {
                // A field that cannot be read keeps its "name=" with no value, and rendering goes
                // on with the next field.
                e.printStackTrace();
            }
        }
        sb.append('}');
        // A length above 2 means at least one field was written; index 1 is then the leading
        // comma, e.g. "{,a=1}" becomes "{a=1}".
        if (sb.length() > 2) {
            // Remove the leading comma
            sb.deleteCharAt(1);
        }

        return sb.toString();
    }

    public static String toStringArray(@Nonnull Object obj) {
        final int size = Array.getLength(obj);
        StringBuilder sb = new StringBuilder().append('[');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(',');
            }

            // Elements go through toStringCompat, so nested arrays are expanded too; for primitive
            // arrays Array.get returns boxed values.
            sb.append(toStringCompat(Array.get(obj, i)));
        }
        sb.append(']');

        return sb.toString();
    }

    /**
     * map toString
     */
    public static String toStringMap(@Nonnull Object obj) {
        StringBuilder sb = new StringBuilder().append('[');
        // Keys use their own toString while values are rendered recursively; entry order follows
        // the map's iterator.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
            sb.append(',')
                    .append(entry.getKey())
                    .append('=')
                    .append(toStringCompat(entry.getValue()));
        }
        sb.append(']');
        if (sb.length() > 2) {
            // Remove the leading comma
            sb.deleteCharAt(1);
        }

        return sb.toString();
    }

    /**
     * @param obj Collectionable object
     * @return formated
     */
    public static String toStringCollection(@Nonnull Object obj) {
        StringBuilder sb = new StringBuilder().append('[');
        for (Object item : ((Collection<?>) obj)) {
            sb.append(',').append(toStringCompat(item));
        }
        sb.append(']');
        if (sb.length() > 2) {
            // Remove the leading comma
            sb.deleteCharAt(1);
        }

        return sb.toString();
    }

    /**
     * Static fields belong to the class, not the instance, so they are dropped along with
     * transient and Ignore-marked ones.
     */
    private static boolean ignored(Field field) {
        return field.isAnnotationPresent(Ignore.class) ||
                Modifier.isTransient(field.getModifiers()) ||
                Modifier.isStatic(field.getModifiers());
    }

    private static Collection<Field> getCachedFields(Class<?> type) {
        Collection<Field> cached = FIELD_CACHE.get(type);
        if (cached != null) {
            return cached;
        }

        // On a miss, the list from Reflection.getAllFields is stored, and later calls for the same
        // class reuse it.
        Collection<Field> fields = Reflection.getAllFields(type);
        FIELD_CACHE.put(type, fields);

        return fields;
    }

    private final Object pojo;

    public ToString(Object pojo) {
        this.pojo = pojo;
    }

    @Override
    public String toString() {
        // A null wrapped object renders as "null".
        return toStringCompat(pojo);
    }
}
