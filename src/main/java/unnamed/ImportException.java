package unnamed;

/** An import failure whose message is shown to the user as it is. */
public class ImportException extends Exception {
    public ImportException(String message) {
        super(message);
    }
}
