package top.weldenix.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.func.Pair;

/**
 * 终端显示相关的工具类
 * <p>
 * 按字符所属的Unicode Block估算显示宽度（中、日、韩等象形文字计为2，其余计为1），
 * 并据此提供对齐、填充和折行功能。
 */
public abstract class ToPrint {
    /**
     * CJK-BasicMultilingualPlane along with their extensions.
     *
     * @see #width(char)
     */
    private static final Set<Character.UnicodeBlock> CJK_UBS = new HashSet<>();

    static {
        // CJK Blocks
        CJK_UBS.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
        CJK_UBS.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A);
        CJK_UBS.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B);
        CJK_UBS.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_C);
        CJK_UBS.add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_D);
        CJK_UBS.add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS);
        CJK_UBS.add(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);

        // CJK Auxiliaries
        CJK_UBS.add(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT);
        CJK_UBS.add(Character.UnicodeBlock.CJK_STROKES);
        CJK_UBS.add(Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS);

        // 韩文
        CJK_UBS.add(Character.UnicodeBlock.HANGUL_JAMO);
        CJK_UBS.add(Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A);
        CJK_UBS.add(Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B);
        CJK_UBS.add(Character.UnicodeBlock.HANGUL_SYLLABLES);

        // 日文
        CJK_UBS.add(Character.UnicodeBlock.HIRAGANA);
        CJK_UBS.add(Character.UnicodeBlock.KANA_SUPPLEMENT);
        CJK_UBS.add(Character.UnicodeBlock.KATAKANA);
        CJK_UBS.add(Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS);

        // CJK标点
        CJK_UBS.add(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION);
        // CJK兼容形式
        CJK_UBS.add(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS);
        // 全角（FullWidth）的英文字母和标点
        CJK_UBS.add(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS);
        // 小写变体形式
        CJK_UBS.add(Character.UnicodeBlock.SMALL_FORM_VARIANTS);
        // 竖排文本的标点
        CJK_UBS.add(Character.UnicodeBlock.VERTICAL_FORMS);

        CJK_UBS.add(Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS);
        CJK_UBS.add(Character.UnicodeBlock.ENCLOSED_IDEOGRAPHIC_SUPPLEMENT);

        CJK_UBS.add(Character.UnicodeBlock.CJK_COMPATIBILITY);
    }

    /**
     * Gets the display width of a character for line justify estimation:
     * 2 for characters in CJK-related blocks, otherwise 1.
     */
    public static int width(char ch) {
        // Each char is judged separately. The two halves of a supplementary character fall in
        // surrogate blocks, so they count 1 each, 2 in total.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(ch);
        return CJK_UBS.contains(ub) ? 2 : 1;
    }

    /**
     * Calculate line width for the monofont with {@link #width} encodes.
     */
    public static int width(@Nullable String str) {
        // Null and "" both measure 0.
        if (Strings.isNullOrEmpty(str)) {
            return 0;
        }

        int w = 0;
        for (int i = 0, len = str.length(); i < len; i++) {
            // For example, "a中" gives 1 + 2 = 3.
            w += width(str.charAt(i));
        }

        return w;
    }

    /**
     * Right alignment for CJK font with {@link #width(String) encodes}.
     *
     * @param str       String
     * @param lineWidth desired line width
     * @return Painted string
     */
    @Nonnull
    public static String alignRight(@Nullable String str, int lineWidth) {
        if (Strings.isNullOrEmpty(str)) {
            return "";
        }

        // For example, "中文" is width 4; with lineWidth 6 that leaves 2 spaces of padding.
        int lack = lineWidth - width(str);
        if (lack <= 0) {
            return str;
        }

        return Strings.pad(lack, ' ') + str;
    }

    /**
     * Center alignment for CJK font with {@link #width(String) encodes}.
     *
     * @param str       String
     * @param lineWidth desired line width
     * @return Painted string
     */
    @Nonnull
    public static String alignCenter(@Nullable String str, int lineWidth) {
        if (Strings.isNullOrEmpty(str)) {
            return "";
        }

        // Only the left side is padded, and odd slack rounds down: width 3 in a line of 8 gives 2
        // leading spaces.
        int lack = (lineWidth - width(str)) / 2;
        if (lack <= 0) {
            return str;
        }

        return Strings.pad(lack, ' ') + str;
    }

    @Nonnull
    public static String justify(@Nullable String left, @Nullable String right, int lineWidth) {
        int wr = width(right);
        int lack = lineWidth - width(left) - wr;
        // With no room left, the two parts are joined with no separator, and null parts count as
        // "".
        if (lack <= 0) {
            return Strings.nullToEmpty(left) + Strings.nullToEmpty(right);
        }

        // An empty right part adds no trailing spaces; left is returned as is.
        if (wr == 0) {
            // lack > 0
            return Strings.nullToEmpty(left);
        }

        return Strings.nullToEmpty(left) + Strings.pad(lack, ' ') + right;
    }

    public static boolean isOverflow(@Nullable String str, int lineWidth) {
        return width(str) > lineWidth;
    }

    @Nonnull
    public static List<String> wrap(@Nullable String str, int lineWidth) {
        // Words are kept whole only when every char is Basic Latin.
        return wrap(str, lineWidth, isLatinOnly(str));
    }

    /**
     * 折叠行显示
     */
    @Nonnull
    public static List<String> wrap(@Nullable String str, int lineWidth, boolean keepFullWords) {
        if (Strings.isNullOrEmpty(str)) {
            // Null or empty input yields one empty line, never an empty list.
            return Collections.singletonList("");
        }

        // A string at most lineWidth wide, spaces included, comes back whole as a single line.
        if (lineWidth >= width(str)) {
            return Collections.singletonList(str);
        }

        int len = str.length();
        List<String> lines = new LinkedList<>();
        // Each chunk ends at least one char past start, so the loop always advances. Even with
        // lineWidth <= 0 the text is cut into one-char lines.
        for (int start = 0; start < len; ) {
            final Pair<String, Integer> tuple = wrap(str, start, len, lineWidth, keepFullWords);
            lines.add(tuple.first());
            start = tuple.second();
        }

        return lines;
    }

    private static Pair<String, Integer> wrap(@Nonnull String str, int start, int end, int lineWidth, boolean keepFullWords) {
        if (start >= end) {
            throw new IllegalArgumentException("start must be less than end");
        }

        int space = -1;
        int w = 0;
        for (int i = start; i < end; i++) {
            char ch = str.charAt(i);
            w += width(ch);
            // This records the last space seen so far. It is used as a break point only when
            // keepFullWords is set.
            if (Character.isSpaceChar(ch)) {
                space = i;
            }

            // lack <= 0
            if (w >= lineWidth) {
                // With lineWidth 5, "abc中d" reaches exactly 5 at 中, which stays on the line. With
                // "abcd中" the width reaches 6, so 中 starts the next line.
                boolean lackGt = w > lineWidth;
                // crop from start with the string length 0~i
                final int pos = space > -1 && keepFullWords ? space + 1 :
                        // Not include the current char, unless it is the only one in this line
                        lackGt && i > start ? i : i + 1;
                return new Pair<>(str.substring(start, pos),
                        // start up next chunk if exists
                        pos);
            }
        }

        // The remaining text fits, so it becomes the last chunk.
        return new Pair<>(str.substring(start, end), end);
    }

    private static boolean isLatinOnly(@Nullable String str) {
        if (Strings.isNullOrEmpty(str)) {
            return true;
        }

        for (int i = 0, len = str.length(); i < len; i++) {
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(str.charAt(i));
            // Any char outside BASIC_LATIN, including accented Latin letters, turns word keeping
            // off.
            if (ub != Character.UnicodeBlock.BASIC_LATIN) {
                return false;
            }
        }

        return true;
    }
}
