/*
 * Node whose accept passes itself to the visitor's visit.
 */
package unnamed;

public final class SelfVisitingNode extends LeafNode {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
