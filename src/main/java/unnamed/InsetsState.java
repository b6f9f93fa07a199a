package unnamed;

/**
 * The window insets an InsetsListener receives and returns.
 */
public final class InsetsState {
}
