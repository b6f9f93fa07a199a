/*
 * Concrete BackCallback subclass that adds no members of its own.
 */
package unnamed;

public final class DefaultBackCallback extends BackCallback {
}
