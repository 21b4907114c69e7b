/*
 * Static JSON encoding and decoding that delegates to one JsonCodec, obtained through Loader when
 * the class initializes.
 */
package top.weldenix.codec;

import top.weldenix.spi.Loader;

public final class Json {

    private static final JsonCodec JSON_CODEC = Loader.just(JsonCodec.class);

    public static String encode(Object value) {
        return JSON_CODEC.encode(value);
    }

    public static <T> T decode(String jsonStr, Class<T> type) {
        return JSON_CODEC.decode(jsonStr, type);
    }

    private Json() {
    }
}
