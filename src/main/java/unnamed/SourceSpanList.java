package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects source spans; spans stays null until one is added.
 */
public final class SourceSpanList {
    public List spans;

    /** The number is not used. */
    public SourceSpanList(int unused) {
    }

    public void addFromNodes(List nodes) {
        for (Object node : nodes) {
            addSpans(((Node) node).getSourceSpans());
        }
    }

    public void addSpans(List more) {
        if (more.isEmpty()) {
            return;
        }
        if (spans == null) {
            spans = new ArrayList();
        }
        spans.addAll(more);
    }
}
