package top.weldenix.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * 反射工具类
 */
public abstract class Reflection {

    /**
     * The declared fields of the type and of all its superclasses, made accessible.
     */
    @Nonnull
    public static Collection<Field> getAllFields(@Nonnull Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
