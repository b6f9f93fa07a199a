package unnamed;

/**
 * Called when an OnBackPressedCallback's enabled state changes.
 */
public interface ChangeCallback<T> {
}
