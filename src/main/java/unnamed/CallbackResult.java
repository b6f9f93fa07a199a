package unnamed;

/**
 * The empty result of a ChangeCallback.
 */
public final class CallbackResult {
}
