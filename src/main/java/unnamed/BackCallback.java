package unnamed;

/**
 * Base of DefaultBackCallback.
 */
public class BackCallback {
}
