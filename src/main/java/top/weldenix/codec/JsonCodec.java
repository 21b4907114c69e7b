/*
 * Contract for turning objects into JSON text and back into a given class.
 */
package top.weldenix.codec;

public interface JsonCodec {

    String encode(Object value);

    <T> T decode(String jsonStr, Class<T> type);
}
