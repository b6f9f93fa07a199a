package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed document tree: linked to its parent, children and siblings, with the source
 * spans it was parsed from.
 */
public abstract class Node {
    public Node parent;
    public Node firstChild;
    public Node lastChild;
    public Node prev;
    public Node next;
    public List sourceSpans;

    public abstract void accept(NodeVisitor visitor);

    /** Moves child, with its subtree, to the end of this node's children. */
    public void appendChild(Node child) {
        child.unlink();
        child.parent = this;
        if (lastChild != null) {
            lastChild.next = child;
            child.prev = lastChild;
            lastChild = child;
        } else {
            firstChild = child;
            lastChild = child;
        }
    }

    /** Takes this node out of its parent and siblings. */
    public void unlink() {
        if (prev != null) {
            prev.next = next;
        } else if (parent != null) {
            parent.firstChild = next;
        }
        if (next != null) {
            next.prev = prev;
        } else if (parent != null) {
            parent.lastChild = prev;
        }
        parent = null;
        next = null;
        prev = null;
    }

    public List getSourceSpans() {
        return sourceSpans != null ? Collections.unmodifiableList(sourceSpans) : Collections.emptyList();
    }

    public void setSourceSpans(List spans) {
        sourceSpans = spans.isEmpty() ? null : new ArrayList(spans);
    }

    public String toStringAttributes() {
        return "";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + toStringAttributes() + "}";
    }
}
