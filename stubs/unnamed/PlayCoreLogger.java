package unnamed;

/**
 * Stand-in for Play Core's internal logger, created with a tag.
 */
public final class PlayCoreLogger {
    public final String tag;

    public PlayCoreLogger(String tag) {
        this.tag = tag;
    }
}
