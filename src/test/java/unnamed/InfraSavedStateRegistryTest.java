package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.os.Bundle;

import androidx.savedstate.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved-state registry (androidx.savedstate.a): one provider per key, restored state once. */
@RunWith(RobolectricTestRunner.class)
public class InfraSavedStateRegistryTest {

    @Test
    public void secondProviderUnderOneKeyIsRefusedAndTheFirstStays() {
        a registry = new a();
        a.b first = Bundle::new;
        registry.b("state", first);
        registry.b("other", Bundle::new);
        try {
            registry.b("state", Bundle::new);
            fail("a second provider under one key must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(2, registry.a.size);
        assertSame(first, registry.a.getEntry("state").value);
        assertSame(registry.a.getEntry("other"), registry.a.start.next);
    }

    @Test
    public void restoredBundleIsGivenOnceAndOnlyAfterRestore() {
        a registry = new a();
        try {
            registry.a("state");
            fail("consuming before restore must fail");
        } catch (IllegalStateException expected) {
        }
        Bundle saved = new Bundle();
        saved.putString("text", "kept");
        Bundle restored = new Bundle();
        restored.putBundle("state", saved);
        restored.putBundle("other", new Bundle());
        registry.c = restored;
        registry.d = true;
        assertEquals("kept", registry.a("state").getString("text"));
        assertNull(registry.a("state"));
        registry.a("other");
        assertNull(registry.c);
    }
}
