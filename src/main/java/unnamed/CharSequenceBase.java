package unnamed;

/**
 * Base of CharSequenceSearch.
 */
public abstract class CharSequenceBase {
}
