/*
 * Rewrites each ITEM_REFERENCE_PATTERN match in the input through HtmlUtils.replaceMatches, with a
 * MatchReplacer built on that input and the shared tokens.
 */
package unnamed;

import java.util.ArrayList;

public final class ItemTextFilter implements TextRules.Transformer {
    public final ArrayList tokens;

    public ItemTextFilter(ArrayList tokens) {
        this.tokens = tokens;
    }

    @Override
    public final String transform(String input) {
        return HtmlUtils.replaceMatches(TextRules.ITEM_REFERENCE_PATTERN, input, new MatchReplacer(input, tokens));
    }
}
