/*
 * Base type for JSON values: each scalar getter throws UnsupportedOperationException naming the
 * runtime class unless a subtype overrides it, and the array and object accessors call
 * Assertions.fail on the wrong type. toString serializes the element through JsonElementAdapter
 * into a lenient JsonWriter.
 */
package unnamed;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * A class representing an element of JSON.
 */
public abstract class JsonElement {
  @Deprecated
  public JsonElement() {}

  public double getAsDouble() {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }

  public boolean getAsBoolean() {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }

  public int getAsInt() {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }

  public String getAsString() {
    throw new UnsupportedOperationException(getClass().getSimpleName());
  }

  public final ArrayValue getAsJsonArray() {
    if (!(this instanceof ArrayValue)) {
      Assertions.fail("Not a JSON Array: ", this);
      // Null is returned only if Assertions.fail returns instead of throwing.
      return null;
    }
    return (ArrayValue) this;
  }

  public final JsonObject getAsJsonObject() {
    if (!(this instanceof JsonObject)) {
      Assertions.fail("Not a JSON Object: ", this);
      return null;
    }
    return (JsonObject) this;
  }

  @Override
  public final String toString() {
    try {
      StringWriter sb = new StringWriter();
      JsonWriter jsonWriter = new JsonWriter(sb);
      // Lenient strictness lets the writer accept values strict JSON rejects, such as NaN or
      // infinite numbers.
      jsonWriter.setStrictness(Strictness.LENIENT);
      JsonElementAdapter.write(this, jsonWriter);
      return sb.toString();
    } catch (IOException e) {
      // Writing into a StringWriter is not expected to fail, so an IOException is
      // treated as impossible.
      throw new AssertionError(e);
    }
  }
}
