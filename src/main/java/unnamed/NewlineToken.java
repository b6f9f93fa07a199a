package unnamed;

/**
 * A line break, from an escaped newline.
 */
public final class NewlineToken extends Node {
    @Override
    public final void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
