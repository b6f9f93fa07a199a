package unnamed;

/**
 * Fails with an IllegalStateException when the code reaches a state it does not support.
 */
public final class Assertions {

    private Assertions() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message, Object detail) {
        throw new IllegalStateException(message + detail);
    }
}
