package unnamed;

/**
 * A registration of an OnBackPressedCallback that can be cancelled.
 */
public interface CancelHandle {
}
