package androidx.arch.core.internal;

/**
 * Stand-in for androidx.arch.core.internal.SafeIterableMap, whose fields and entry lookup the
 * saved-state registry (androidx/savedstate/SavedStateRegistry.java) uses directly: a linked list
 * of entries in insertion order. The library keeps these members package-private, so the
 * registry cannot use its class.
 */
public class SafeIterableMap<K, V> {
    public Entry<K, V> start;
    public Entry<K, V> end;
    public int size;

    public Entry<K, V> getEntry(K key) {
        Entry<K, V> entry = start;
        while (entry != null && !entry.key.equals(key)) {
            entry = entry.next;
        }
        return entry;
    }

    public static class Entry<K, V> {
        public final K key;
        public final V value;
        public Entry<K, V> next;
        public Entry<K, V> previous;

        public Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
