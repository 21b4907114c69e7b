/*
 * Contract for turning objects into JSON text and back into typed objects.
 */
package top.weldenix.encoding;

public interface JsonCodec {
    String encode(Object value);

    <T> T decode(String jsonStr, Class<T> type);
}
