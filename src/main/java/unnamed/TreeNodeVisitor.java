/*
 * Node that accepts a visitor by passing itself to visitor.visit.
 */
package unnamed;

public final class TreeNodeVisitor extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
