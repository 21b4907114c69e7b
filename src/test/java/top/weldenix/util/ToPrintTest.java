/*
 * Tests display-width text helpers, in which a CJK character counts as width 2 and a Latin
 * character as 1, and a wrapper that either keeps Latin words whole or cuts lines strictly by
 * width.
 */
package top.weldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ToPrintTest {

    @Test
    public void widthAndAlignment() {
        // "a" (1) + "中" (2) = 3.
        assertEquals(3, ToPrint.width("a中"));
        assertEquals(0, ToPrint.width((String) null));
        // "中文" has width 4, so two spaces pad it to 6.
        assertEquals("  中文", ToPrint.alignRight("中文", 6));
        // Text already wider than the target is returned unchanged.
        assertEquals("abcdef", ToPrint.alignRight("abcdef", 3));
        // Width 3 in 8 leaves 5 spare columns. Only the left padding of 2 is added, with nothing
        // on the right.
        assertEquals("  abc", ToPrint.alignCenter("abc", 8));
        // "ab" (2) + "中" (2) = 4, so two spaces fill the gap to 6.
        assertEquals("ab  中", ToPrint.justify("ab", "中", 6));
        // When the two parts overflow the width they are joined with no space between them.
        assertEquals("abcde", ToPrint.justify("abc", "de", 4));
        assertEquals("ab", ToPrint.justify("ab", null, 6));
        assertTrue(ToPrint.isOverflow("中文", 3));
    }

    @Test
    public void wrapKeepsLatinWordsAndCutsCjkByWidth() {
        // A word's trailing space stays on its line. "hello " (6) plus "big " (4) would be 10 > 8,
        // so "big " starts a new line.
        assertEquals(Arrays.asList("hello ", "big ", "world"), ToPrint.wrap("hello big world", 8));
        assertEquals(Arrays.asList("a b"), ToPrint.wrap("a b", 3));
        // With word-keeping off, lines are cut at exactly 8 columns, even mid-word.
        assertEquals(Arrays.asList("hello bi", "g world"), ToPrint.wrap("hello big world", 8, false));
        // "中文" fills 4 columns, and adding "字" would make 6 > 5.
        assertEquals(Arrays.asList("中文", "字符"), ToPrint.wrap("中文字符", 5));
        assertEquals(Arrays.asList("ab中", "d"), ToPrint.wrap("ab中d", 4));
        // A null input gives a single empty line.
        assertEquals(Arrays.asList(""), ToPrint.wrap(null, 4));
    }
}
