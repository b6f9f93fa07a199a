/*
 * Builds node trees by hand to test TreeMerger.mergeNodes and DelTagHandler without parsing any
 * Markdown. A StrikethroughNode serves as the parent container.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * TreeMerger: text between equal tilde runs of one or two becomes a strikethrough node, which
 * DelTagHandler writes as a del element around its content.
 */
public class TreeMergerTest {

    @Test
    public void textBetweenDoubleTildesMovesIntoAStrikethroughNode() {
        StrikethroughNode paragraph = new StrikethroughNode();
        TextNode[] nodes = {new TextNode("~"), new TextNode("~"), new TextNode("old"), new TextNode("~"),
                new TextNode("~")};
        for (TextNode node : nodes) {
            paragraph.appendChild(node);
        }
        // Each delimiter group holds the two single-tilde nodes on one side of "old".
        DelimiterGroup opening = new DelimiterGroup(Arrays.asList(nodes[0], nodes[1]));
        DelimiterGroup closing = new DelimiterGroup(Arrays.asList(nodes[3], nodes[4]));

        // The return value 2 is the length of the tilde run that was merged.
        assertEquals(2, new TreeMerger().mergeNodes(opening, closing));
        // The new node is inserted right after the opening tildes and wraps "old" as its only
        // child. The tilde nodes themselves stay in place as siblings.
        Node struck = nodes[1].next;
        assertTrue(struck instanceof StrikethroughNode);
        assertSame(nodes[2], struck.firstChild);
        assertSame(nodes[2], struck.lastChild);
        assertSame(nodes[3], struck.next);
        assertSame(paragraph, struck.parent);

        DelimiterGroup three = new DelimiterGroup(Arrays.asList(nodes[0], nodes[1], nodes[3]));
        // A run of three lies outside the allowed one or two, so nothing is merged and 0 is
        // returned.
        assertEquals(0, new TreeMerger().mergeNodes(three, three));
    }

    @Test
    public void strikethroughNodeIsWrittenAsDelWithItsText() {
        StrikethroughNode struck = new StrikethroughNode();
        struck.appendChild(new TextNode("old "));
        StrikethroughNode nested = new StrikethroughNode();
        nested.appendChild(new TextNode("a<b"));
        struck.appendChild(nested);
        HtmlRendering.RenderContext context = new HtmlRendering.RenderContext(new HtmlWriter());
        new DelTagHandler(context).handleDelTag(struck);
        // The nested strikethrough adds no second del element, and "<" in the text is escaped to
        // "&lt;".
        assertEquals("<del>old a&lt;b</del>", context.writer.buffer.toString());
    }
}
