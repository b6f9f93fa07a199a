/*
 * Adds nothing to NodeVisitor; it only gives that visitor a final concrete type.
 */
package unnamed;

public final class PlaceholderView extends NodeVisitor {
}
