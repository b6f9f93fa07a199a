/*
 * Wraps one Gson instance in which JsonElement and every subclass of it are read and written by
 * JsonElementAdapter, so the app's tree types never go through Gson's reflection.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;

/**
 * Gson, set up to read and write the app's JSON tree.
 */
public final class JsonCodec {
    private final Gson gson;

    public JsonCodec() {
        this(new GsonBuilder());
    }

    public JsonCodec(GsonBuilder builder) {
        gson = builder.registerTypeHierarchyAdapter(JsonElement.class, JsonElementAdapter.INSTANCE).create();
    }

    public <T> T fromJson(String json, TypeToken<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * Writes src to a JSON string and reads it back, so numbers in the tree keep their text; a
     * null src gives "null", which reads as NullValue.
     */
    public JsonElement toJsonTree(Object src, Type type) {
        return JsonElementAdapter.parse(new JsonReader(new StringReader(gson.toJson(src, type))));
    }
}
