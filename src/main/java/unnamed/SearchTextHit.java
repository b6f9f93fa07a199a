package unnamed;

/**
 * An item whose search text matched a name search, and where in that text the match starts.
 */
public final class SearchTextHit {
    /**
     * Starts at -1, below any valid id. The position starts at 0.
     */
    public int itemId = -1;
    public int startPos = 0;
}
