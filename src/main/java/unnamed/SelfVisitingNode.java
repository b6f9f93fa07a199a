package unnamed;

public final class SelfVisitingNode extends VisitableNode2 {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
