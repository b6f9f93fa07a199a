package unnamed;

/**
 * The settings Defaults.INSTANCE shares.
 */
public final class DefaultSettings {
}
