/*
 * Tests ToString's field printing for registered types, where masking, ignored, static and
 * transient fields, nested arrays, maps and objects all take part. It also tests the mask helper's
 * branches for short inputs.
 */
package top.weldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ToStringTest {
    static class Base {
        int id = 7;
    }

    static class Card extends Base {
        static String kind = "card";
        @Masked(start = "abc", mask = "****", end = "wxyz")
        String number = "6222021234567890";
        @Ignore
        String secret = "s";
        transient String cache = "c";
        int[][] grid = {{1, 2}, {3}};
        Map<String, List<Integer>> tags = Collections.singletonMap("k", Arrays.asList(1, 2));
        Base inner = new Base();
    }

    @Test
    public void registeredPojoPrintsItsFields() {
        // Registering both classes makes ToString print their fields. Card's own fields come
        // before the inherited id, while the static, @Ignore and transient fields are left out.
        ToString.registerCompatTypes(Card.class, Base.class);
        // The lengths of the start and end strings (3 and 4) set how many characters are kept, so
        // "622" and "7890" survive around the mask.
        assertEquals("{number=622****7890,grid=[[1,2],[3]],tags=[k=[1,2]],inner={id=7},id=7}",
                new ToString(new Card()).toString());
        assertEquals("x", ToString.toStringCompat("x"));
        // Null prints as the text "null".
        assertEquals("null", ToString.toStringCompat(null));
    }

    @Test
    public void maskBranches() {
        assertNull(ToString.mask(null, "ab", "*", "yz"));
        assertEquals("", ToString.mask("", "ab", "*", "yz"));
        // Input too short to keep any characters prints the literal start, mask and end instead,
        // inside the optional wrappers.
        assertEquals("<ab*yz>", ToString.mask("12", "ab", "*", "yz", "<", ">"));
        // Three characters keep the first two, and the end falls back to its literal text.
        assertEquals("12*yz", ToString.mask("123", "ab", "*", "yz"));
        assertEquals("12*45", ToString.mask("12345", "ab", "*", "yz"));
    }
}
