/*
 * Orders sortable entries by the natural ordering of their keys; arguments of another type fail
 * the casts with ClassCastException.
 */
package unnamed;

import java.util.Comparator;

public final class EntryKeyComparator implements Comparator {
    @Override
    public final int compare(final Object o1, final Object o2) {
        final SortedEntries.SortableEntry first = (SortedEntries.SortableEntry) o1;
        final SortedEntries.SortableEntry second = (SortedEntries.SortableEntry) o2;
        return first.key.compareTo(second.key);
    }
}
