package unnamed;

/**
 * The state an inline tokenizer works on.
 */
public final class ParseContext {
    public final Cursor cursor;

    public ParseContext(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Settings for the parsers a HandlerFactory creates.
     */
    public static final class Options {
    }
}
