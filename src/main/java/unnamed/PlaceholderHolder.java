package unnamed;

/**
 * Every method here throws NullPointerException through throw null, so any call always fails.
 */
public final class PlaceholderHolder extends JsonReader {

    public final Object getPlaceholderValue() {
        throw null;
    }

    public final void setPlaceholderValue(Object value) {
        throw null;
    }

    @Override
    public final void F() {
        throw null;
    }

    @Override
    public final StateSnapshot x() {
        throw null;
    }
    
    public static final Object placeholder = null;

    protected PlaceholderHolder() {
        super(null);
    }

}
