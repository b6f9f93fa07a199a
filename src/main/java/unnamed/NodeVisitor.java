package unnamed;

/**
 * Walks a node tree. Each visit method visits the node's children in order; subclasses override
 * the ones they handle.
 */
public class NodeVisitor {
    public NodeVisitor() {
    }

    /** The number is not used. */
    public NodeVisitor(int unused) {
    }

    public void visit(Node node) {
        Node child = node.firstChild;
        while (child != null) {
            // Read before accept, which may move the child.
            Node next = child.next;
            child.accept(this);
            child = next;
        }
    }

    public void visitStringNode(StringNode node) {
        visit(node);
    }

    public void visitVisitableNode(VisitableNode node) {
        visit(node);
    }
}
