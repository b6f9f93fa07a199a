/*
 * Leaf node carrying a string value; accept routes visitors to visitStringNode.
 */
package unnamed;

public final class StringNode extends LeafNode {
    public String value;

    @Override
    public final void accept(NodeVisitor nodeVisitor) {
        nodeVisitor.visitStringNode(this);
    }
}
