package unnamed;

/**
 * JSON null. Its string is null, so readers that test the string for null give their default.
 */
public final class NullValue extends JsonElement {
    public static final NullValue INSTANCE = new NullValue();

    @Override
    public String getAsString() {
        return null;
    }
}
