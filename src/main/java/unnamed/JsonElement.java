package unnamed;

import java.io.IOException;

/**
 * A class representing an element of JSON.
 */
public abstract class JsonElement {
  @Deprecated
  public JsonElement() {}

  /**
   * Each base getter throws, naming the concrete subclass; subclasses override only the getters
   * they support.
   */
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

  /**
   * The null return is reached only if Assertions.fail returns.
   */
  public final JsonArray getAsJsonArray() {
    if (!(this instanceof JsonArray)) {
      Assertions.fail("Not a JSON Array: ", this);
      return null;
    }
    return (JsonArray) this;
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
      StringBuilder sb = new StringBuilder();
      JsonWriter jsonWriter = new JsonWriter(new StreamUtils.AppendableSink(sb));
      jsonWriter.leniency = Leniency.LENIENT;
      JsonElementAdapter.INSTANCE.getClass();
      JsonElementAdapter.write(this, jsonWriter);
      return sb.toString();
    } catch (IOException e) {
      // Writing into a StringBuilder-backed sink is not expected to fail, so an IOException is
      // treated as impossible.
      throw new AssertionError(e);
    }
  }
}
