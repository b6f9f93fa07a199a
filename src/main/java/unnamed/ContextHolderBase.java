package unnamed;

/**
 * Base of BaseContextHolder.
 */
public abstract class ContextHolderBase {
}
