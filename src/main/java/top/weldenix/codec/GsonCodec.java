package top.weldenix.codec;

import com.google.gson.Gson;

/**
 * JsonCodec backed by Gson, registered for both codec.Json and encoding.Json.
 */
public class GsonCodec implements JsonCodec, top.weldenix.encoding.JsonCodec {
    private final Gson gson = new Gson();

    @Override
    public String encode(Object value) {
        return gson.toJson(value);
    }

    @Override
    public <T> T decode(String jsonStr, Class<T> type) {
        return gson.fromJson(jsonStr, type);
    }
}
