/*
 * Text helpers for HTML: htmlToPlainText strips markup through an ordered chain of regex
 * replacements, while escapeHtml and wrapWithTitle go the other way and build escaped HTML.
 * trimWhitespace and truncateCodePoints step in code points, so surrogate pairs are never split.
 * The compiled patterns and entity tables are static and built once.
 */
package unnamed;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/** Converts HTML into plain text for human consumption. */
public final class HtmlTextUtils {
  public static final Pattern brTagPattern = Pattern.compile("<br[ /]*>", Pattern.CASE_INSENSITIVE);
  public static final Pattern tagPattern = Pattern.compile("<[^>]+>");
  public static final String[][] htmlEntities =
      new String[][] {
        {"&nbsp;", " "},
        {"&lt;", "<"},
        {"&gt;", ">"},
        {"&quot;", "\""},
        {"&#39;", "'"},
        {"&#x27;", "'"},
        {"&amp;", "&"}
      };
  /**
   * Lazy .*? with DOTALL and a backreference removes each script or style block up to its own
   * matching close tag, even across lines.
   */
  public static final Pattern scriptStylePattern =
      Pattern.compile("<(script|style).*?</\\1>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
  public static final Pattern brNewlinePattern =
      Pattern.compile("<br[ /]*>", Pattern.CASE_INSENSITIVE);
  public static final Pattern tableCellEndPattern =
      Pattern.compile("</(td|th)>", Pattern.CASE_INSENSITIVE);
  public static final Pattern blockEndPattern =
      Pattern.compile("</(p|div|li|h[1-6]|tr)>", Pattern.CASE_INSENSITIVE);
  public static final Pattern horizontalWhitespacePattern = Pattern.compile("[ \\t]+");
  /**
   * Three or more newlines in a row collapse to two, leaving at most one blank line.
   */
  public static final Pattern excessNewlinesPattern = Pattern.compile("\\n{3,}");
  public static final String[][] htmlEntitiesShort =
      new String[][] {
        {"&nbsp;", " "},
        {"&lt;", "<"},
        {"&gt;", ">"},
        {"&quot;", "\""},
        {"&#39;", "'"},
        {"&amp;", "&"}
      };

  public static final class TextWithCount {
    public final String text;
    public final int count;

    public TextWithCount(String text, int count) {
      this.text = text;
      this.count = count;
    }
  }

  /**
   * Counts code points, not chars. Example: a 3-char string starting with a surrogate pair has 2
   * code points; with a maximum of 1, offsetByCodePoints gives index 2 and the pair stays whole. A
   * negative maximum makes offsetByCodePoints throw IndexOutOfBoundsException.
   */
  public static String truncateCodePoints(int maxCodePoints, String text) {
    final int actualCodePoints = text.codePointCount(0, text.length());
    if (actualCodePoints <= maxCodePoints) {
      return text;
    }
    final int maxStringIndex = text.offsetByCodePoints(0, maxCodePoints);
    return text.substring(0, maxStringIndex);
  }

  public static String escapeHtml(String text) {
    // The ampersand is replaced first; otherwise the ampersand inside each inserted entity would
    // be escaped again, turning < into &amp;lt;. Single quotes are left unchanged.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Returns wrapped unchanged when the title is null or only whitespace; otherwise both strings
   * are escaped and laid out as two vertically centred table cells, the title at twice the font
   * size.
   */
  public static String wrapWithTitle(String wrapped, String title) {
    if (title == null) {
      title = "";
    }
    title = trimWhitespace(title);
    if (title.isEmpty()) {
      return wrapped;
    }
    return String.format(
        Locale.ROOT,
        "<html><span style=\"display:inline-table\"><span style=\"display:table-cell;vertical-align:middle;font-size:2em;\">%s</span>"
            + "<span style=\"display:table-cell;vertical-align:middle\"> %s</span></span></html>",
        HtmlTextUtils.escapeHtml(title),
        HtmlTextUtils.escapeHtml(wrapped));
  }

  /** Returns a version of the input string with leading and trailing whitespace removed. */
  public static String trimWhitespace(String s) {
    // Unlike String.trim(), this strips any Unicode whitespace or space character.
    final int n = s.length();
    int from = 0;
    int to = n;
    while (from < n) {
      int fromCodePoint = s.codePointAt(from);
      if (Character.isWhitespace(fromCodePoint) || Character.isSpaceChar(fromCodePoint)) {
        from += Character.charCount(fromCodePoint);
      } else {
        break;
      }
    }
    // The second loop stops at from, so an all-whitespace string yields an empty string rather
    // than an inverted range.
    while (to > from) {
      int toCodePoint = s.codePointBefore(to);
      if (Character.isWhitespace(toCodePoint) || Character.isSpaceChar(toCodePoint)) {
        to -= Character.charCount(toCodePoint);
      } else {
        break;
      }
    }
    return s.substring(from, to);
  }

  public static String htmlToPlainText(String html) {
    String text = html;
    text = scriptStylePattern.matcher(text).replaceAll(" "); // Remove script/style tags
    text =
        brNewlinePattern.matcher(text).replaceAll("\n"); // Replaces <br>, <br/>, <br /> with newline
    text = tableCellEndPattern.matcher(text).replaceAll(" "); // Adds space between table cells
    text = blockEndPattern.matcher(text).replaceAll("\n"); // Adds newline after block elements
    // Entities are decoded only after tags are removed, so "&lt;b&gt;" survives as the literal
    // text "<b>".
    text = tagPattern.matcher(text).replaceAll("");
    for (String[] entity : htmlEntitiesShort) {
      // "&amp;" comes last in the table, so "&amp;lt;" becomes "&lt;", not "<".
      text = text.replace(entity[0], entity[1]);
    }
    // Runs after tag removal, so runs of spaces and tabs left where tags were collapse to one
    // space while newlines are kept.
    text = horizontalWhitespacePattern.matcher(text).replaceAll(" ");
    text = excessNewlinesPattern.matcher(text).replaceAll("\n\n");
    // String.trim removes only chars up to U+0020, unlike trimWhitespace.
    return text.trim();
  }

  public static String randomHexId() {
    // A random UUID with dashes removed: 32 lowercase hex characters.
    return UUID.randomUUID().toString().replace("-", "").toLowerCase(Locale.ROOT);
  }
}
