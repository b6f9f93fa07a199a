/*
 * An unchecked StartupException from androidx.startup, built from a message, a cause, or both.
 */
package unnamed;

import androidx.startup.StartupException;

public final class ParserException extends StartupException {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }
}
