/*
 * LifecycleHost that also exposes an androidx SavedStateRegistry for saving state.
 */
package unnamed;

public interface SavedStateOwner extends LifecycleHost {
    androidx.savedstate.SavedStateRegistry getSavedStateRegistry();
}
