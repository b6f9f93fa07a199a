package unnamed;

/**
 * An item of Flags.
 */
public final class FlagItem {
}
