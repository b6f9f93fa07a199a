package unnamed;

/**
 * The indices first, first + step, ... up to last.
 */
public final class IndexRange {
    public final int first;
    public final int last;
    public final int step;

    /** last is the last index the steps reach; for step 1 that is end itself. */
    public IndexRange(int first, int end, int step) {
        this.first = first;
        this.step = step;
        this.last = first < end ? end - Math.floorMod(end - first, step) : end;
    }
}
