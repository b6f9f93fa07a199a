/*
 * A ViewVisitor subclass that declares nothing of its own.
 */
package unnamed;

public final class ViewWrapper extends ViewVisitor {
}
