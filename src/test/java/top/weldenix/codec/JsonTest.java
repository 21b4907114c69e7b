/*
 * Checks that both Json facades, codec.Json and encoding.Json, produce the same JSON text for a
 * simple object and decode that text back into it.
 */
package top.weldenix.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonTest {
    static class Item {
        String name;
        int count;
    }

    @Test
    public void bothFacadesEncodeAndDecode() {
        Item item = new Item();
        item.name = "pen";
        item.count = 3;

        String text = Json.encode(item);
        // The fields appear in declaration order, name before count.
        assertEquals("{\"name\":\"pen\",\"count\":3}", text);
        Item back = Json.decode(text, Item.class);
        assertEquals("pen", back.name);
        assertEquals(3, back.count);

        // The second facade must produce the very same text as the first.
        assertEquals(text, top.weldenix.encoding.Json.encode(item));
        back = top.weldenix.encoding.Json.decode(text, Item.class);
        assertEquals("pen", back.name);
        assertEquals(3, back.count);
    }
}
