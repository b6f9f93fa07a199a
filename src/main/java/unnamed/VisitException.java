package unnamed;

/** Stops a walk over notes or files; thrown when an import is cancelled. */
public class VisitException extends Exception {
    public VisitException(String message) {
        super(message);
    }
}
