package unnamed;

import java.util.List;

/**
 * A run of delimiter characters, one text node each, in source order.
 */
public final class DelimiterGroup {
    public final List<TextNode> delimiters;

    public DelimiterGroup(List<TextNode> delimiters) {
        this.delimiters = delimiters;
    }

    /** The innermost node of an opening run. */
    public TextNode getOpener() {
        return delimiters.get(delimiters.size() - 1);
    }

    /** The innermost count nodes of an opening run. */
    public List<TextNode> getOpeners(int count) {
        return delimiters.subList(delimiters.size() - count, delimiters.size());
    }

    /** The innermost count nodes of a closing run. */
    public List<TextNode> getClosers(int count) {
        return delimiters.subList(0, count);
    }
}
