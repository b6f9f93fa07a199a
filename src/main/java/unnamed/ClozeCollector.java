package unnamed;

import java.util.regex.Matcher;

/** Marks each cloze answer with its position among the note's cloze numbers. */
public final class ClozeCollector implements HtmlUtils.MatchCallback {
    public final HtmlUtils.ClozeNameList names;

    public ClozeCollector(HtmlUtils.ClozeNameList names) {
        this.names = names;
    }

    /** data-cloze is the 1-based position of the number, so the cards of c1, c2 learn 1, 2. */
    @Override
    public String replace(Matcher matcher) {
        Integer number = Integer.valueOf(matcher.group(1));
        if (!names.numbers.contains(number)) {
            names.numbers.add(number);
        }
        return "<span data-cloze=\"" + (names.numbers.indexOf(number) + 1)
                + "\" style=\"background-color:#fef08a\">" + matcher.group(2) + "</span>";
    }
}
