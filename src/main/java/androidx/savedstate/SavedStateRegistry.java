/*
 * Keeps named state providers in an insertion-ordered linked map and hands out restored per-key
 * bundles once restore has run. Registering the same key twice ends in StateErrors.fail. Each
 * restored bundle can be taken only once, because its key is removed. When the last key is
 * consumed, the whole restored bundle is dropped.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.arch.core.internal.SafeIterableMap;

import unnamed.FileNames;
import unnamed.SavedStateOwner;
import unnamed.StateErrors;

public final class SavedStateRegistry {
    /**
     * Providers by key. registerSavedStateProvider appends each new entry at the end, so iteration
     * follows registration order.
     */
    public final SafeIterableMap<String, SavedStateProvider> components = new SafeIterableMap<>();
    public boolean attached;
    public Bundle restoredState;
    /**
     * Must be true before consumeRestoredStateForKey can return anything other than null.
     */
    public boolean isRestored;

    public final Bundle consumeRestoredStateForKey(String key) {
        // Calling this before restore has run fails with an IllegalStateException.
        if (isRestored) {
            if (restoredState != null) {
                // getBundle gives null for a missing key, and the removal below then changes
                // nothing.
                Bundle bundle = restoredState.getBundle(key);
                if (restoredState != null) {
                    restoredState.remove(key);
                }
                // Once the bundle is empty it is set to null, so every later call takes the null
                // branch and returns null.
                if (restoredState.isEmpty()) {
                    restoredState = null;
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

    public final void registerSavedStateProvider(String key, SavedStateProvider provider) {
        // The lookup runs before anything is appended. A duplicate key therefore keeps its first
        // provider, and the new provider is never linked in.
        SafeIterableMap.Entry<String, SavedStateProvider> entry = components.getEntry(key);
        SavedStateProvider existing;
        if (entry != null) {
            existing = entry.value;
        } else {
            // Append a new entry at the end of the linked map
            SafeIterableMap.Entry<String, SavedStateProvider> added = new SafeIterableMap.Entry<>(key, provider);
            // size, start, end, next and previous are updated by hand and must change together, or
            // iteration and size disagree. Example: on an empty map end is null, so start and end
            // both point at the new entry.
            components.size++;
            SafeIterableMap.Entry<String, SavedStateProvider> last = components.end;
            if (last == null) {
                components.start = added;
                components.end = added;
            } else {
                last.next = added;
                added.previous = last;
                components.end = added;
            }
            existing = null;
        }
        if (existing == null) {
            return;
        }
        // Reached only when the key already had a provider.
        StateErrors.fail("SavedStateProvider with the given key is already registered");
    }

    public interface AutoRecreated {
        void onRecreated(SavedStateOwner owner);
    }

    public interface SavedStateProvider {
        Bundle saveState();
    }
}
