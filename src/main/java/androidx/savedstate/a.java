package androidx.savedstate;

import android.os.Bundle;

import unnamed.FileNames;
import unnamed.OrderedEntryMap;
import unnamed.SavedStateOwner;
import unnamed.StateErrors;

public final class a {
    public final OrderedEntryMap<String, b> a = new OrderedEntryMap<>();
    public boolean b;
    public Bundle c;
    public boolean d;

    /**
     * Returns the restored bundle for key and removes it, so a second call for the same key yields
     * null. Returns null when nothing was restored.
     */
    public final Bundle a(String key) {
        // Calling this before restore has run fails with an IllegalStateException.
        if (d) {
            if (c != null) {
                Bundle bundle = c.getBundle(key);
                if (c != null) {
                    c.remove(key);
                }
                // Drops the whole restored bundle once its last key has been consumed.
                if (c.isEmpty()) {
                    c = null;
                }

                return bundle;
            } else {
                return null;
            }
        } else {
            FileNames.reportError(
                "You can consumeRestoredStateForKey "
                    + "only after super.onCreate of corresponding component"
            );
            return null;
        }
    }

    /**
     * Appends the provider after earlier registrations, so entries stay in registration order. A
     * key that is already present keeps its existing provider and fails.
     */
    public final void b(String key, b provider) {
        OrderedEntryMap.Entry<String, b> entry = a.getEntry(key);
        b existing;
        if (entry != null) {
            existing = entry.value;
        } else {
            // Append a new entry at the end of the linked map
            OrderedEntryMap.Entry<String, b> added = new OrderedEntryMap.Entry<>(key, provider);
            a.size++;
            OrderedEntryMap.Entry<String, b> last = a.end;
            if (last == null) {
                a.start = added;
                a.end = added;
            } else {
                last.next = added;
                added.previous = last;
                a.end = added;
            }
            existing = null;
        }
        if (existing == null) {
            return;
        }
        StateErrors.fail("SavedStateProvider with the given key is already registered");
    }

    public interface a_2 {
        void a(SavedStateOwner owner);
    }

    public interface b {
        Bundle a();
    }
}
