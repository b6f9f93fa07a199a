package unnamed;

/**
 * An item of Flags.
 */
public final class m7 {
}
