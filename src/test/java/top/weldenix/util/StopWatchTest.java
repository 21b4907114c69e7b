/*
 * Tests that StopWatch refuses a double start or stop, keeps its elapsed time fixed while stopped,
 * adds later sessions to earlier ones and resets to zero.
 */
package top.weldenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWatchTest {

    @Test
    public void accumulatesAcrossSessions() throws InterruptedException {
        StopWatch watch = new StopWatch("w").start();
        assertThrows(IllegalStateException.class, watch::start);
        Thread.sleep(2);
        long first = watch.stop().elapsedNanos();
        assertThrows(IllegalStateException.class, watch::stop);
        // Reading the watch while it is stopped returns the same total each time.
        assertEquals(first, watch.elapsedNanos());

        watch.start();
        Thread.sleep(2);
        // The second session is added to the first rather than replacing it.
        assertTrue(watch.stop().elapsedNanos() > first);

        assertEquals(0, watch.reset().elapsedNanos());
        // After a reset, toString reports 0 ms under the task name.
        assertEquals("Task[w] spend 0 ms", watch.toString());
    }
}
