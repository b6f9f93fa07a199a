/*
 * Holds one Boolean, Number or String and converts it on request: numbers go through Number's own
 * methods, and every other value is parsed from its string form.
 */
package unnamed;

import java.io.Serializable;

/**
 * A JSON string, number or boolean. A number read from JSON keeps its text.
 */
public final class JsonPrimitive extends JsonElement {
    public final Serializable value;

    public JsonPrimitive(Boolean value) {
        this.value = value;
    }

    public JsonPrimitive(Number value) {
        this.value = (Serializable) value;
    }

    public JsonPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String getAsString() {
        return value.toString();
    }

    @Override
    public double getAsDouble() {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(getAsString());
    }

    @Override
    public int getAsInt() {
        // A string such as "abc" or a boolean makes parseInt throw NumberFormatException;
        // getAsDouble behaves the same way with parseDouble.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(getAsString());
    }

    @Override
    public boolean getAsBoolean() {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(getAsString());
    }
}
