package unnamed;

import java.util.ArrayList;
import java.util.regex.Pattern;

/** Rules for [[reference]]s in item text: a reference names one entry of a token list. */
public final class TextRules {
    public interface Transformer {
        String transform(String text);
    }

    /** [[reference]]; group 1 is the reference. */
    public static final Pattern ITEM_REFERENCE_PATTERN = Pattern.compile("\\[\\[([^\\[\\]\\n]+)\\]\\]");
    /** The text before a reference ends in "!": the reference embeds its target. */
    public static final Pattern LINE_PREFIX_PATTERN = Pattern.compile(".*!");
    /** The "|…" part of an embed, its display size. */
    public static final Pattern STRIP_PATTERN = Pattern.compile("\\|.*");

    /**
     * The token named by the reference's part before "|" or "#", compared ignoring case when
     * ignoreCase is set; null when no token has that name.
     */
    public static String resolveReference(String reference, ArrayList tokens, boolean ignoreCase) {
        String name = HtmlTextUtils.trimWhitespace(reference.split("[|#]", 2)[0]);
        for (Object token : tokens) {
            String text = String.valueOf(token);
            if (ignoreCase ? text.equalsIgnoreCase(name) : text.equals(name)) {
                return text;
            }
        }
        return null;
    }
}
