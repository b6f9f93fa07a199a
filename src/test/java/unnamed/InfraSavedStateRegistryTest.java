/*
 * Exercises SavedStateRegistry by reading its internal entry map and restore fields directly.
 * Registering under a key that is already taken throws and leaves the map as it was. Restored
 * bundles can be taken only after restore is flagged, and each key only once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved-state registry: one provider per key, restored state once. */
@RunWith(RobolectricTestRunner.class)
public class InfraSavedStateRegistryTest {

    @Test
    public void secondProviderUnderOneKeyIsRefusedAndTheFirstStays() {
        SavedStateRegistry registry = new SavedStateRegistry();
        SavedStateRegistry.SavedStateProvider first = Bundle::new;
        registry.registerSavedStateProvider("state", first);
        registry.registerSavedStateProvider("other", Bundle::new);
        try {
            registry.registerSavedStateProvider("state", Bundle::new);
            fail("a second provider under one key must be refused");
        } catch (IllegalArgumentException expected) {
        }
        // The size stays 2, so the refused registration added nothing.
        assertEquals(2, registry.components.size);
        assertSame(first, registry.components.getEntry("state").value);
        // start holds "state" and its next is "other", so entries stay in insertion order.
        assertSame(registry.components.getEntry("other"), registry.components.start.next);
    }

    @Test
    public void restoredBundleIsGivenOnceAndOnlyAfterRestore() {
        SavedStateRegistry registry = new SavedStateRegistry();
        try {
            registry.consumeRestoredStateForKey("state");
            fail("consuming before restore must fail");
        } catch (IllegalStateException expected) {
        }
        Bundle saved = new Bundle();
        saved.putString("text", "kept");
        Bundle restored = new Bundle();
        restored.putBundle("state", saved);
        restored.putBundle("other", new Bundle());
        // Both fields are set by hand, giving the state a restore leaves behind.
        registry.restoredState = restored;
        registry.isRestored = true;
        assertEquals("kept", registry.consumeRestoredStateForKey("state").getString("text"));
        // A consumed key is removed, so taking it a second time gives null.
        assertNull(registry.consumeRestoredStateForKey("state"));
        registry.consumeRestoredStateForKey("other");
        // Once the last key is consumed, the registry drops the whole bundle.
        assertNull(registry.restoredState);
    }
}
