package unnamed;

/**
 * Fails with an IllegalArgumentException when a caller passes an argument that is not allowed.
 */
public final class StateErrors {

    private StateErrors() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
