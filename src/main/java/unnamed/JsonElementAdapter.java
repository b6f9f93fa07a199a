/*
 * Converts between Gson's token streams and the app's JSON tree by recursion: read consumes one
 * value per call, write mirrors it by the runtime class of each element, and parse wraps read for
 * whole documents, turning an empty input into NullValue and stream errors into Gson's unchecked
 * exceptions. INSTANCE is the shared adapter that JsonCodec registers.
 */
package unnamed;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;

/**
 * Reads and writes the JSON tree (JsonObject, ArrayValue, JsonPrimitive, NullValue) with Gson's
 * streams. Numbers are read with their text, so 5 reads back as "5".
 */
public final class JsonElementAdapter extends TypeAdapter<JsonElement> {
    public static final JsonElementAdapter INSTANCE = new JsonElementAdapter();

    @Override
    public JsonElement read(JsonReader in) throws IOException {
        // Each branch consumes exactly one complete value, so the recursive calls inside arrays
        // and objects leave the reader at the next sibling or at the closing bracket.
        switch (in.peek()) {
            case BEGIN_ARRAY: {
                ArrayValue array = new ArrayValue();
                in.beginArray();
                while (in.hasNext()) {
                    array.add(read(in));
                }
                in.endArray();
                return array;
            }
            case BEGIN_OBJECT: {
                JsonObject object = new JsonObject();
                in.beginObject();
                while (in.hasNext()) {
                    object.add(in.nextName(), read(in));
                }
                in.endObject();
                return object;
            }
            case STRING:
                return new JsonPrimitive(in.nextString());
            case NUMBER:
                // Reading the number as text keeps it as written: 1.50 stays "1.50", and a long
                // integer loses no digits to a double.
                return new JsonPrimitive(new LazilyParsedNumber(in.nextString()));
            case BOOLEAN:
                return new JsonPrimitive(in.nextBoolean());
            case NULL:
                in.nextNull();
                return NullValue.INSTANCE;
            // Only tokens that cannot start a value end up here, such as END_DOCUMENT.
            default:
                throw new IllegalArgumentException("Unexpected token " + in.peek() + " at " + in.getPath());
        }
    }

    @Override
    public void write(JsonWriter out, JsonElement value) throws IOException {
        write(value, out);
    }

    public static void write(JsonElement value, JsonWriter out) throws IOException {
        if (value == null || value instanceof NullValue) {
            out.nullValue();
        } else if (value instanceof JsonPrimitive) {
            Object v = ((JsonPrimitive) value).value;
            if (v instanceof Number) {
                out.value((Number) v);
            } else if (v instanceof Boolean) {
                out.value((Boolean) v);
            } else {
                out.value(v.toString());
            }
        } else if (value instanceof ArrayValue) {
            out.beginArray();
            for (JsonElement e : ((ArrayValue) value).elements) {
                write(e, out);
            }
            out.endArray();
        } else {
            out.beginObject();
            for (Map.Entry<String, JsonElement> e : ((JsonObject) value).members.entrySet()) {
                out.name(e.getKey());
                write(e.getValue(), out);
            }
            out.endObject();
        }
    }

    /** Reads one element; an empty document gives NullValue. */
    public static JsonElement parse(JsonReader reader) {
        boolean isEmpty = true;
        try {
            // peek throws EOFException before isEmpty is cleared only when the input holds
            // nothing; an EOF after that, as in "[1,", means a truncated document and becomes
            // JsonSyntaxException.
            reader.peek();
            isEmpty = false;
            return INSTANCE.read(reader);
        } catch (EOFException e) {
            if (isEmpty) {
                return NullValue.INSTANCE;
            }
            throw new JsonSyntaxException(e);
        } catch (MalformedJsonException | NumberFormatException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
