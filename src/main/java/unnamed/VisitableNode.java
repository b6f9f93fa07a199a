package unnamed;

/**
 * Visitor leaf. accept dispatches to visitVisitableNode.
 */
public final class VisitableNode extends VisitableNode2 {
    @Override
    public final void accept(NodeVisitor nodeVisitor) {
        nodeVisitor.visitVisitableNode(this);
    }
}
