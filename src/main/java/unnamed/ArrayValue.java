package unnamed;

import java.util.ArrayList;

/**
 * A JSON array of the tree.
 */
public final class ArrayValue extends JsonElement {
    public final ArrayList<JsonElement> elements = new ArrayList<JsonElement>();

    public void add(JsonElement element) {
        elements.add(element == null ? NullValue.INSTANCE : element);
    }

    public JsonElement get(int i) {
        return elements.get(i);
    }
}
