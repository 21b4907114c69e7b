/*
 * Tests ContextBase's attribute map, the request and response carried by Chain.Context, and the
 * chain package's Context, whose flag controls whether null values are allowed.
 */
package top.weldenix.ctx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import top.weldenix.chain.Chain;

public class ContextTest {

    @Test
    public void contextBaseHoldsAttributes() {
        ContextBase ctx = new ContextBase();
        ctx.setAttr("k", 1);
        assertTrue(ctx.hasAttr("k"));
        assertEquals(Integer.valueOf(1), ctx.getAttr("k"));
        assertEquals("[k=1]", ctx.toString());

        // The snapshot is a copy, so the later setAttr of "j" does not show in it.
        Map<Object, ?> snapshot = ctx.snapshot();
        ctx.setAttr("j", 2);
        assertEquals(Collections.singletonMap("k", 1), snapshot);

        // remove returns the value it took out.
        assertEquals(Integer.valueOf(1), ctx.remove("k"));
        assertFalse(ctx.hasAttr("k"));
        assertNull(ctx.getAttr("k"));
        // ContextBase(true) rejects a null value with NullPointerException.
        assertThrows(NullPointerException.class, () -> new ContextBase(true).setAttr("k", null));
    }

    @Test
    public void chainContextKeepsRequestAndResponse() {
        Chain.Context ctx = new Chain.Context("req", null);
        assertEquals("req", ctx.getRequest());
        assertNull(ctx.getResponse());
        ctx.setResponse("rsp");
        assertEquals("rsp", ctx.getResponse());
    }

    @Test
    public void chainAttributeContext() {
        top.weldenix.chain.Context ctx = new top.weldenix.chain.Context(false);
        // The default is returned only while the key is absent.
        assertEquals("d", ctx.getAttr("k", "d"));
        // Context(false) stores a null value, and since the key now exists the null is returned
        // instead of the default.
        ctx.setAttr("k", null);
        assertNull(ctx.getAttr("k", "d"));
        ctx.setAttr(Collections.singletonMap("j", 2));
        assertEquals(Integer.valueOf(2), ctx.getAttr("j"));
        assertEquals(Integer.valueOf(2), ctx.remove("j"));
        // Only "k", still mapped to null, remains after "j" is removed.
        assertEquals(Collections.singletonMap("k", null), ctx.snapshot());

        top.weldenix.chain.Context safe = new top.weldenix.chain.Context();
        // The no-argument Context refuses null values.
        assertThrows(NullPointerException.class, () -> safe.setAttr("k", null));
    }
}
