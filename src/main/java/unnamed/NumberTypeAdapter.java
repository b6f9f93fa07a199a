/*
 * A Gson adapter for Number values. On read it accepts JSON numbers and strings and returns their
 * text wrapped in a LazilyParsedNumber. A JSON null becomes null, and any other token raises a
 * JsonSyntaxException that names the token and the reader path. On write it passes the value
 * straight to the JsonWriter. A shared factory wraps one instance built with the lazily-parsed
 * policy.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.ToNumberStrategy;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Adapter that reads numeric tokens as lazily parsed numbers and null tokens as null.
 */
public final class NumberTypeAdapter extends TypeAdapter<Number> {
  public static final SingleTypeAdapterFactory FACTORY = new SingleTypeAdapterFactory(
    new NumberTypeAdapter(ToNumberPolicy.LAZILY_PARSED_NUMBER), (byte) 0);

  public final ToNumberStrategy toNumberStrategy;

  public NumberTypeAdapter(ToNumberStrategy toNumberStrategy) {
    this.toNumberStrategy = toNumberStrategy;
  }

  @Override
  public Number read(JsonReader in) throws IOException {
    JsonToken token = in.peek();
    // A quoted string such as "12.5" is accepted the same way as a bare number, and its text stays
    // unparsed until the number is used.
    if (token != JsonToken.STRING && token != JsonToken.NUMBER) {
      if (token == JsonToken.NULL) {
        // Consuming the null token moves the reader past it before returning.
        in.nextNull();
        return null;
      }
      // For example, a boolean at field x gives "Expecting number, got: BOOLEAN; at path $.x".
      throw new JsonSyntaxException("Expecting number, got: " + token + "; at path " + in.getPath());
    }
    return new LazilyParsedNumber(in.nextString());
  }

  @Override
  public void write(JsonWriter out, Number value) throws IOException {
    // Gson's JsonWriter writes a null Number as a JSON null.
    out.value(value);
  }
}
