package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holder of RenderContext.
 */
public final class HtmlRendering {
    /**
     * What a TagHandler renders with: the writer, the attributes of a tag and the node tree.
     */
    public static final class RenderContext {
        public final HtmlWriter writer;

        public RenderContext(HtmlWriter writer) {
            this.writer = writer;
        }

        /** The attributes for the node's tag: the given ones, in their order. */
        public LinkedHashMap collectAttributes(Node node, String tagName, Map attributes) {
            return new LinkedHashMap(attributes);
        }

        /** Writes the node: a text node's literal, escaped, then its children in order. */
        public void render(Node node) {
            if (node instanceof TextNode) {
                writer.buffer.append(HtmlTextUtils.escapeHtml(((TextNode) node).literal));
            }
            for (Node child = node.firstChild; child != null; child = child.next) {
                render(child);
            }
        }
    }
}
