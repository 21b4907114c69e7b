/*
 * Static entry point that forwards encode and decode to the JsonCodec returned by
 * Loader.just(JsonCodec.class), fetched once when the class initializes.
 */
package top.weldenix.encoding;

import top.weldenix.spi.Loader;

public final class Json {
    private final static JsonCodec JSON_CODEC;

    static {
        JSON_CODEC = Loader.just(JsonCodec.class);
    }

    public static String encode(Object value) {
        return JSON_CODEC.encode(value);
    }

    public static <T> T decode(String jsonStr, Class<T> type) {
        return JSON_CODEC.decode(jsonStr, type);
    }

    private Json() {
    }
}
