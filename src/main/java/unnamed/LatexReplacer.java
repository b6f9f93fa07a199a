/*
 * Turns one matched math block from field HTML into escaped plain text: line breaks become spaces,
 * tags are dropped, entities are decoded, whitespace is collapsed, and LatexParser converts what
 * is left.
 */
package unnamed;

import java.util.regex.Matcher;

/** Writes a \( \) or \[ \] block of a field as LatexParser's linear notation. */
public final class LatexReplacer implements HtmlUtils.MatchCallback {
    @Override
    public String replace(Matcher matcher) {
        String latex = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        latex = LatexParser.BR_PATTERN.matcher(latex).replaceAll(" ");
        latex = LatexParser.TAG_PATTERN.matcher(latex).replaceAll("");
        // Decoding after tag removal keeps an encoded &lt;b&gt; from being stripped as a tag.
        for (String[] entity : HtmlTextUtils.htmlEntities) {
            latex = latex.replace(entity[0], entity[1]);
        }
        latex = HtmlTextUtils.trimWhitespace(LatexParser.WHITESPACE.matcher(latex).replaceAll(" "));
        return HtmlUtils.htmlEscape(new LatexParser(latex).parseText());
    }
}
