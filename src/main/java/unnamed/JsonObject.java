/*
 * Holds a JSON object as an ordered map from names to elements. Null values become the shared null
 * element when added, so a present member is never a Java null. Equality and hashing depend only
 * on that map.
 */
package unnamed;

import com.google.gson.internal.LinkedTreeMap;

public final class JsonObject extends JsonElement {
    public final LinkedTreeMap<String, JsonElement> members = new LinkedTreeMap<String, JsonElement>(false);

    @Override
    public boolean equals(Object o) {
        return (o == this) || (o instanceof JsonObject && ((JsonObject)o).members.equals(members));
    }

    public void add(String property, JsonElement value) {
        members.put(property, value == null ? NullValue.INSTANCE : value);

    }
    public void addNumber(String property, Number value) {
        add(property, value == null ? NullValue.INSTANCE : new JsonPrimitive(value));
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    public void addString(String property, String value) {
        add(property, value == null ? NullValue.INSTANCE : new JsonPrimitive(value));
    }

    public JsonElement getMember(String memberName) {
        return members.get(memberName);
    }

    /**
     * Casts without a check, so a member that exists but is not an array throws
     * ClassCastException, while a missing member yields null.
     */
    public ArrayValue getArray(String memberName) {
        return (ArrayValue)members.get(memberName);
    }
}
