/*
 * JsonReader subclass created with a null source. Each declared method runs throw null and so
 * raises NullPointerException, and the static placeholder field stays null.
 */
package unnamed;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public final class PlaceholderHolder extends JsonReader {

    public final Object getPlaceholderValue() {
        throw null;
    }

    public final void setPlaceholderValue(Object value) {
        throw null;
    }

    @Override
    public final void skipValue() {
        throw null;
    }

    @Override
    public final JsonToken peek() {
        throw null;
    }
    
    public static final Object placeholder = null;

    protected PlaceholderHolder() {
        super(null);
    }

}
