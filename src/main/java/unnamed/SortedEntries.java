package unnamed;

public final class SortedEntries {
    /**
     * An entry sorted by its key (EntryKeyComparator).
     */
    public static final class SortableEntry {
        public Comparable key;
    }
}
