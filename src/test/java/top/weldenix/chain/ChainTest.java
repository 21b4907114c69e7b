/*
 * Tests how ChainBase places named and unnamed handlers, how a run walks them in order until one
 * stops, and how removal, replacement and lookup behave. Log appends its tag to the response and
 * proceeds. Stop inherits that behaviour but ends the run. Unnamed handlers get a generated name
 * made of the class name without its package, "#" and a per-class counter starting at 0.
 */
package top.weldenix.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.junit.Test;

import top.weldenix.func.Pair;

public class ChainTest {

    static class Log implements Handler {
        private final String tag;

        Log(String tag) {
            this.tag = tag;
        }

        @Override
        public void handle(@Nonnull Chain.Context ctx, @Nonnull Chain chain) {
            ctx.setResponse(ctx.<String>getResponse() + tag);
            // Stop reuses this method, and only this check keeps it from passing control on.
            if (!(this instanceof Stop)) {
                chain.proceed(ctx);
            }
        }
    }

    static class Stop extends Log {
        Stop(String tag) {
            super(tag);
        }
    }

    private static String names(Chain chain) {
        StringBuilder sb = new StringBuilder();
        // Iterating a chain yields name-and-handler pairs in run order.
        for (Pair<String, Handler> p : chain) {
            sb.append(p.first()).append(' ');
        }
        return sb.toString().trim();
    }

    private static String run(Chain chain) {
        Chain.Context ctx = new Chain.Context("req", "");
        chain.proceed(ctx);
        return ctx.getResponse();
    }

    @Test
    public void addedHandlersStandInOrderAndRunUntilOneStops() {
        // Trace: [b] → [a,b] → [a,b,Stop#0] → x before the Stop as Log#0 → y after a as Log#1 → z
        // after the Stop as Log#2 → w before b, giving a,y,w,b,x,s,z.
        Chain chain = new ChainBase()
                .addLast("b", new Log("b"))
                .addFirst("a", new Log("a"))
                .addLast(new Stop("s"))
                .addBefore(Stop.class, new Log("x"))
                .addAfter("a", new Log("y"))
                .addAfter(Stop.class, new Log("z"))
                .addBefore("b", "w", new Log("w"));

        assertEquals("a ChainTest$Log#1 w b ChainTest$Log#0 ChainTest$Stop#0 ChainTest$Log#2", names(chain));
        // The Stop handler ends the run, so z never adds its tag.
        assertEquals("aywbxs", run(chain));
    }

    @Test
    public void varargsSkipNullsAndKeepOrder() {
        Chain chain = new ChainBase().addLast(new Log("c"));
        // Varargs handlers go in as a block in the order given, before the existing "c", and null
        // entries are skipped.
        chain.addFirst(new Log("a"), null, new Log("b"));
        chain.addLast(new Stop("d"), null);
        assertEquals("abcd", run(chain));
        // With no handlers the response keeps its initial empty value.
        assertEquals("", run(new ChainBase()));
    }

    @Test
    public void duplicateNamesAreRefused() {
        Chain chain = new ChainBase().addLast("a", new Log("a")).addLast("b", new Log("b"));
        assertThrows(IllegalArgumentException.class, () -> chain.addFirst("a", new Log("c")));
        // Renaming "a" to "b" collides with the existing "b", so the replace is refused.
        assertThrows(IllegalArgumentException.class, () -> chain.replace("a", "b", new Log("c")));
        assertThrows(NoSuchElementException.class, () -> chain.addAfter("none", new Log("c")));
        // The failed calls left the chain unchanged.
        assertEquals("a b", names(chain));

        // A view's names are checked against the whole chain, its own and earlier nodes included.
        Chain grown = new ChainBase().addLast(new Log("a")).addLast("grow", (ctx, next) -> {
            // Inside a run, next is a view of the chain, and a name already used by an earlier
            // node is still refused.
            assertThrows(IllegalArgumentException.class, () -> next.addLast("ChainTest$Log#0", new Log("x")));
            // Appending through the view places b after "grow", so the proceed on the next line
            // runs it in this same pass, giving "ab".
            next.addLast(new Log("b"));
            next.proceed(ctx);
        });
        assertEquals("ab", run(grown));
        assertEquals("ChainTest$Log#0 grow ChainTest$Log#1", names(grown));
    }

    @Test
    public void removeReplaceAndGet() {
        Log a = new Log("a");
        Log b = new Log("b");
        Stop s = new Stop("s");
        Chain chain = new ChainBase().addLast("a", a).addLast("b", b).addLast("s", s);

        assertSame(b, chain.get("b"));
        // Lookup by class returns the first matching handler. Stop is a Log subclass, but a, which
        // comes first, is returned for Log.class.
        assertSame(s, chain.get(Stop.class));
        assertSame(a, chain.get(Log.class));
        assertNull(chain.get("none"));

        assertSame(b, chain.replace("b", "b", new Log("B")));
        // Replacing by class returns the old handler. The unnamed replacement gets the generated
        // name ChainTest$Stop#0 in place of "s", as the names check below shows.
        assertSame(s, chain.replace(Stop.class, new Stop("S")));
        assertEquals("a b ChainTest$Stop#0", names(chain));
        assertEquals("aBS", run(chain));

        chain.remove(a);
        // With a gone, the first Log-compatible handler is B, ahead of the Stop.
        assertEquals("B", ((Log) chain.remove(Log.class)).tag);
        // Removing a name that is no longer present throws rather than returning null.
        assertThrows(NoSuchElementException.class, () -> chain.remove("b"));
        assertEquals("S", run(chain));
        assertEquals("S", ((Log) chain.removeFirst()).tag);

        // first and last return null on an empty chain, while removeFirst throws.
        assertNull(chain.first());
        assertNull(chain.last());
        assertThrows(NoSuchElementException.class, chain::removeFirst);
    }
}
