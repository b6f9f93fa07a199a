/*
 * Resolves one reference match against the tokens; unresolved references keep their matched text
 * unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.regex.Matcher;

public final class MatchReplacer implements HtmlUtils.MatchCallback {
    public final String sourceText;
    public final ArrayList tokens;

    public MatchReplacer(String sourceText, ArrayList tokens) {
        this.sourceText = sourceText;
        this.tokens = tokens;
    }

    @Override
    public final String replace(Matcher matcher) {
        String reference = matcher.group(1);
        String lineStart = sourceText;
        // Finds the start of the line holding the match, e.g. "ab\ncd" plus a match at 5 gives
        // lastIndexOf('\n', 4) = 2, so the line starts at 3 and the prefix is "cd".
        int startOfLine = lineStart.lastIndexOf('\n', Math.max(0, matcher.start() - 1)) + 1;
        // A match at 0 would otherwise find a '\n' at index 0 and make substring(1, 0) throw.
        if (matcher.start() == 0) {
            startOfLine = 0;
        }
        String prefix = lineStart.substring(startOfLine, matcher.start());
        // Only when the text before the match on its line fits LINE_PREFIX_PATTERN are
        // STRIP_PATTERN matches removed from the reference.
        if (TextRules.LINE_PREFIX_PATTERN.matcher(prefix).matches()) {
            reference = TextRules.STRIP_PATTERN.matcher(reference).replaceAll("");
        }
        String resolved = TextRules.resolveReference(reference, tokens, true);
        return resolved != null ? resolved : matcher.group(0);
    }
}
