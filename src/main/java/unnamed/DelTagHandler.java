/*
 * Renders strikethrough nodes as HTML del elements through a shared render context. The context
 * supplies the writer and builds the attributes. The handler opens the tag, passes each child back
 * to the context to be rendered, then closes the tag. The start-tag and end hooks do nothing.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DelTagHandler implements TagHandler
{
    public final HtmlRendering.RenderContext context;
    public final HtmlWriter writer;

    public DelTagHandler(HtmlRendering.RenderContext context)
    {
        this.context = context;
        this.writer = context.writer;
    }

    @Override
    public Set getHandledTypes()
    {
        // StrikethroughNode is the only type this handler reports.
        return Collections.singleton(StrikethroughNode.class);
    }

    @Override
    public void handleStartTag(Node node) {}

    @Override
    public void handleDelTag(Node node)
    {
        // No extra attributes are supplied, so the context builds the whole attribute map for the
        // del element from the node.
        Map noAttributes = Collections.emptyMap();
        LinkedHashMap attrs = this.context.collectAttributes(node, "del", noAttributes);
        this.writer.openTag("del", attrs, false);

        // Each child is written between the tags; the next sibling is saved before it.
        for (Node child = node.firstChild; child != null; ) {
            Node siblingNode = child.next;
            this.context.render(child);
            child = siblingNode;
        }

        this.writer.closeTag("/del");
    }

    @Override
    public void onEnd() {}
}
