package unnamed;

import java.io.IOException;

/**
 * Adapter that reads numeric tokens as lazily parsed numbers and null tokens as null.
 */
public final class NumberTypeAdapter extends TypeAdapter<Number> {
  /**
   * Shared factory that wraps one adapter instance using the lazily parsed number policy.
   */
  public static final SingleTypeAdapterFactory FACTORY = new SingleTypeAdapterFactory(
    new NumberTypeAdapter(ToNumberPolicy.LAZILY_PARSED_NUMBER), (byte) 0);

  public final ToNumberStrategy toNumberStrategy;

  public NumberTypeAdapter(ToNumberStrategy toNumberStrategy) {
    this.toNumberStrategy = toNumberStrategy;
  }

  @Override
  public Number read(JsonReader in) {
    JsonToken token = in.x();
    int ordinal = token.ordinal();
    // Ordinals 5 and 6 are the token kinds read as numbers, 8 is a null.
    if (ordinal != 5 && ordinal != 6) {
      if (ordinal == 8) {
        in.t();
        return null;
      }
      Assertions.fail(new StringBuilder("Expecting number, got: ").append(token), "; at path ", in.h());
      return null;
    }
    // The token text is wrapped as is, so no numeric type is chosen while reading.
    return new LazilyParsedNumber(in.v());
  }

  @Override
  public void write(JsonWriter out, Number value) throws IOException {
    out.value(value);
  }
}
