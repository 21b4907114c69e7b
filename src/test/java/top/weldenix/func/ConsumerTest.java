/*
 * Tests Consumer.andThen: both consumers run in order on the same argument, and if the first one
 * throws, the second never runs.
 */
package top.weldenix.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConsumerTest {

    @Test
    public void andThenRunsInOrderAndStopsOnThrow() {
        List<String> seen = new ArrayList<>();
        Consumer<String> first = t -> seen.add("1" + t);
        first.andThen(t -> seen.add("2" + t)).accept("a");
        assertEquals("[1a, 2a]", seen.toString());

        Consumer<String> failing = t -> {
            throw new IllegalStateException(t);
        };
        assertThrows(IllegalStateException.class, () -> failing.andThen(t -> seen.add("2" + t)).accept("b"));
        // Still only the two entries from the first call, because the failing consumer stopped the
        // chain before the second one ran.
        assertEquals(2, seen.size());
    }
}
