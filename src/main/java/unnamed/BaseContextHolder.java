/*
 * Abstract subtype of ContextHolderBase that adds no members of its own.
 */
package unnamed;

public abstract class BaseContextHolder extends ContextHolderBase {
}
