package unnamed;

/**
 * Small string helpers for file names, paths and SQL fragments.
 */
public final class FileNames {

    private FileNames() {
    }

    /** Joins the string forms of the parts without a separator. */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** Reports a use in the wrong state. */
    public static void reportError(String message) {
        throw new IllegalStateException(message);
    }
}
