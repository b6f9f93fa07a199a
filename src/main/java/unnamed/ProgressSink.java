package unnamed;

/** Progress and cancel polling of an import. */
public interface ProgressSink {
    /** A total of zero or less means the count is unknown. */
    void reportProgress(int step, int total);

    /** Throws once the user has cancelled the import. */
    void checkCancelled() throws VisitException;
}
