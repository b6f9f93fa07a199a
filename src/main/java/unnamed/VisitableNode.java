/*
 * Leaf node with no data whose accept calls the visitor's visitVisitableNode.
 */
package unnamed;

public final class VisitableNode extends LeafNode {
    @Override
    public final void accept(NodeVisitor nodeVisitor) {
        nodeVisitor.visitVisitableNode(this);
    }
}
