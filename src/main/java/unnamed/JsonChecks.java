package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

/**
 * Checks on values read from JSON.
 */
public final class JsonChecks {

    private JsonChecks() {
    }

    /**
     * Throws JsonSyntaxException naming the field and the reader's previous path when value is
     * null.
     */
    public static void requireField(Object value, String fieldName, JsonReader reader) {
        if (value == null) {
            throw new JsonSyntaxException("Missing " + fieldName + " field; at path " + reader.getPreviousPath());
        }
    }
}
