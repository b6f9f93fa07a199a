package unnamed;

public final class Cursor2 {
    /**
     * Starts at -1, below any valid index. Offset starts at 0.
     */
    public int index = -1;
    public int offset = 0;
}
