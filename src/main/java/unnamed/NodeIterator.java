package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates siblings from first up to, not including, end. The next sibling is read before a node
 * is returned, so the caller may move the returned node.
 */
public final class NodeIterator implements Iterator {
    public Node nextNode;
    public final Node end;

    public NodeIterator(Node first, Node end) {
        this.nextNode = first;
        this.end = end;
    }

    @Override
    public boolean hasNext() {
        return nextNode != null && nextNode != end;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Node result = nextNode;
        nextNode = nextNode.next;
        return result;
    }
}
