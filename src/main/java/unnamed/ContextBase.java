package unnamed;

/**
 * Base of AbstractFlagHolder.
 */
public abstract class ContextBase {
}
