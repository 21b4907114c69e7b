/*
 * Tests the Loader service lookup against Service, which has the two implementations First and
 * Second, and against Missing, which has none. The assertions expect both implementations to be
 * found in that order and nothing for Missing.
 */
package top.weldenix.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoaderTest {
    public interface Service {
        String name();
    }

    public interface Missing {
    }

    public static class First implements Service {
        @Override
        public String name() {
            return "first";
        }
    }

    public static class Second implements Service {
        @Override
        public String name() {
            return "second";
        }
    }

    /**
     * Selects the implementation whose name is "second".
     */
    private static final Matcher<Service> SECOND = s -> s.name().equals("second");

    @Test
    public void findsRegisteredServices() {
        assertEquals("first", Loader.first(Service.class).name());
        assertEquals("second", Loader.first(Service.class, SECOND).name());
        // The supplier is used only when nothing is found, so its null never matters here.
        assertEquals("first", Loader.firstOr(Service.class, () -> null).name());
        assertEquals("second", Loader.just(Service.class, SECOND).name());
        assertEquals(2, Loader.findAll(Service.class).size());
        assertEquals(1, Loader.findAll(Service.class, SECOND).size());

        List<String> names = new ArrayList<>();
        Loader.forEach(Service.class, s -> names.add(s.name()));
        Loader.forEach(Service.class, SECOND, s -> names.add(s.name()));
        // The first forEach visits both services, and the matcher limits the second to Second.
        assertEquals("[first, second, second]", names.toString());
    }

    @Test
    public void missingOrAmbiguousServices() {
        assertNull(Loader.first(Missing.class));
        Missing fallback = new Missing() { };
        assertEquals(fallback, Loader.firstOr(Missing.class, () -> fallback));
        assertThrows(IllegalStateException.class, () -> Loader.just(Missing.class));
        // just requires exactly one match and throws both when there are none and when there are
        // two.
        assertThrows(IllegalStateException.class, () -> Loader.just(Service.class));
    }
}
