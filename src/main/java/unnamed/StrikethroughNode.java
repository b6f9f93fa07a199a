package unnamed;

/**
 * Struck-through text: the nodes between a pair of tilde runs.
 */
public final class StrikethroughNode extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
