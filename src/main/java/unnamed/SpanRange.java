package unnamed;

/**
 * Where a piece of text stands in the source: line (type), column (start), input index (end)
 * and length.
 */
public final class SpanRange {
    public final int type;
    public final int start;
    public final int end;
    public final int length;

    public SpanRange(int type, int start, int end, int length) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.length = length;
    }
}
