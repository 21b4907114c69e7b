/*
 * Static helpers for null-tolerant emptiness checks, a shared UTF-8 charset constant and building
 * a run of one repeated character.
 */
package top.weldenix.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 字符串工具类
 */
public abstract class Strings {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public static boolean isNullOrEmpty(@Nullable String str) {
        return str == null || str.isEmpty();
    }

    @Nonnull
    public static String nullToEmpty(@Nullable String str) {
        return str == null ? "" : str;
    }

    /**
     * A string of count copies of ch.
     */
    @Nonnull
    public static String pad(int count, char ch) {
        // A negative count makes the array allocation throw NegativeArraySizeException, and a
        // count of zero yields an empty string.
        char[] chars = new char[count];
        Arrays.fill(chars, ch);
        return new String(chars);
    }
}
