package unnamed;

/**
 * A position in the text being parsed.
 */
public final class Cursor {
    public final CharSequence text;
    public int index;

    public Cursor(CharSequence text) {
        this.text = text;
    }

    public void advance() {
        index++;
    }

    /** The character at the position, or '\0' at the end. */
    public char peek() {
        return index < text.length() ? text.charAt(index) : '\0';
    }

    public int snapshot() {
        return index;
    }
}
