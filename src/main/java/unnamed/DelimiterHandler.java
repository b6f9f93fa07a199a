package unnamed;

/**
 * Turns the text between an opening and a closing delimiter run into nodes.
 */
public interface DelimiterHandler {
    char startMarker();

    char endMarker();

    /** Returns how many delimiter characters it used on each side, 0 when it rejects the pair. */
    int mergeNodes(DelimiterGroup opening, DelimiterGroup closing);

    int arity();
}
