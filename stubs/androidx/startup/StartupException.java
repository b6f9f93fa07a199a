package androidx.startup;

/**
 * Stand-in for androidx.startup.StartupException.
 * The library's class is final, and ParserException extends this one.
 */
public class StartupException extends RuntimeException {
    public StartupException(String message) {
        super(message);
    }

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }

    public StartupException(Throwable cause) {
        super(cause);
    }
}
