package unnamed;

/**
 * Something that carries flags, as AbstractFlagHolder does.
 */
public interface Flagged {
}
