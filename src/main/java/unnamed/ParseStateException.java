/*
 * An IllegalStateException that carries both a message and an underlying cause.
 */
package unnamed;

public final class ParseStateException extends IllegalStateException {
    public ParseStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
