package unnamed;

/**
 * A component with a lifecycle; SavedStateOwner builds on it.
 */
public interface LifecycleHost {
}
