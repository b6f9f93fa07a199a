/*
 * Handles '~' delimiter runs by wrapping the nodes between an opening and a closing run in a
 * StrikethroughNode. Runs merge only when both have the same length, one or two; otherwise
 * mergeNodes returns 0 and leaves the tree untouched. On success it returns that run length.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class TreeMerger implements DelimiterHandler {
    @Override
    public char startMarker() {
        return '~';
    }

    @Override
    public char endMarker() {
        return '~';
    }

    @Override
    public int mergeNodes(DelimiterGroup opening, DelimiterGroup closing) {
        if (opening.delimiters.size() != closing.delimiters.size() || opening.delimiters.size() > 2)
            return 0;

        final int nodeCount = opening.delimiters.size();
        final TextNode joinPoint = opening.getOpener();

        final Node joinContent = new StrikethroughNode();
        final Node start = joinPoint.next;
        final TextNode rightTop = closing.delimiters.get(0);

        // Spans are collected from the opening delimiters, then each node moved inside, then the
        // closing delimiters, so the new node covers the whole marked range.
        final SourceSpanList acc = new SourceSpanList(0);
        acc.addFromNodes(opening.getOpeners(nodeCount));
        NodeIterator between = new NodeIterator(start, rightTop);
        while (between.hasNext()) {
            Node node = (Node) between.next();
            joinContent.appendChild(node);
            acc.addSpans(node.getSourceSpans());
        }
        acc.addFromNodes(closing.getClosers(closing.delimiters.size()));
        List spans = acc.spans;
        joinContent.setSourceSpans(spans == null ? Collections.EMPTY_LIST : spans);
        joinContent.unlink();

        // Insert the new node right after the opening node.
        joinContent.next = joinPoint.next;
        if (joinContent.next != null)
            joinContent.next.prev = joinContent;
        joinContent.prev = joinPoint;
        joinPoint.next = joinContent;
        joinContent.parent = joinPoint.parent;
        // If nothing follows the new node, it becomes the parent's last child, keeping lastChild
        // consistent with the sibling links.
        if (joinContent.next == null)
            joinContent.parent.lastChild = joinContent;
        return nodeCount;
    }

    @Override
    public int arity() {
        return 1;
    }
}
