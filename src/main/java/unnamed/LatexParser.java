/*
 * Turns a LaTeX math string into a linear notation. Greek letters and operators become Unicode
 * characters from the static tables, fractions become {a}/{b}, and function names and text become
 * \text"..." runs. Accents are appended after their base, and matrix-like environments become
 * \table rows joined by ';' with cells joined by ','. parseText moves a single cursor, position,
 * over source and calls parseCommand at each backslash; parseCommand reads its arguments with
 * parseArgument and parseGroup. Each braced argument or table cell is rendered by a new
 * LatexParser over that substring, so nested cursors share no state. position is never reset, so a
 * second parseText call on the same instance returns an empty string.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class LatexParser {

    /**
     * Maps a command name to its replacement text. It is filled from the flat pairs array below
     * and checked before OPERATOR_NAMES, so a name in both, such as div, gives its symbol.
     */
    public static final HashMap<String, String> SYMBOLS = new HashMap<>();
    public static final HashSet<String> OPERATOR_NAMES = new HashSet<>(Arrays.asList("sin", "cos", "tan", "cot", "sec", "csc", "arcsin", "arccos", "arctan", "sinh", "cosh", "tanh", "ln", "log", "exp", "det", "lim", "max", "min", "sup", "inf", "dim", "deg", "curl", "div", "grad", "proj", "comp", "Re", "Im"));
    /**
     * Sizing and style commands that produce no output; unicode and color also have their
     * following group consumed.
     */
    public static final HashSet<String> SIZE_COMMANDS = new HashSet<>(Arrays.asList("left", "right", "big", "Big", "bigg", "Bigg", "bigl", "bigr", "Bigl", "Bigr", "large", "Large", "LARGE", "huge", "Huge", "small", "displaystyle", "textstyle", "limits", "nolimits", "unicode", "color"));
    /**
     * Maps a spacing command to its replacement; \! maps to the empty string.
     */
    public static final HashMap<String, String> SPACING = new HashMap<>();
    public static final HashSet<String> TEXT_COMMANDS = new HashSet<>(Arrays.asList("text", "textbf", "textit", "textrm", "mathrm", "operatorname", "textsf", "texttt"));
    public static final HashSet<String> FONT_COMMANDS = new HashSet<>(Arrays.asList("mathbf", "boldsymbol", "bm", "mathit", "mathsf", "mathcal", "mathscr", "mathfrak", "boxed", "pmb", "underline", "overline"));
    /**
     * Letters accepted by \mathbb; a letter not listed is returned as written.
     */
    public static final HashMap<String, String> BLACKBOARD = new HashMap<>();
    /**
     * Maps an environment name to an opening and closing delimiter placed around the \table
     * output; an unlisted environment gets none.
     */
    public static final HashMap<String, String[]> MATRIX_ENVS = new HashMap<>();
    public static final HashMap<String, String> ACCENTS = new HashMap<>();
    static {
        // Flat alternating key, value list; the loops below step by two, so each such array must
        // have even length.
        String[] pairs = new String[]{
                "alpha", "\u03B1", "beta", "\u03B2", "gamma", "\u03B3", "delta", "\u03B4", "epsilon", "\u03B5", "varepsilon", "\u03B5", "zeta", "\u03B6", "eta", "\u03B7", "theta", "\u03B8", "vartheta", "\u03D1", "iota", "\u03B9", "kappa", "\u03BA", "lambda", "\u03BB", "mu", "\u03BC", "nu", "\u03BD", "xi", "\u03BE", "pi", "\u03C0", "rho", "\u03C1", "sigma", "\u03C3", "tau", "\u03C4", "upsilon", "\u03C5", "phi", "\u03D5", "varphi", "\u03C6", "chi", "\u03C7", "psi", "\u03C8", "omega", "\u03C9", "Gamma", "\u0393", "Delta", "\u0394", "Theta", "\u0398", "Lambda", "\u039B", "Xi", "\u039E", "Pi", "\u03A0", "Sigma", "\u03A3", "Phi", "\u03A6", "Psi", "\u03A8", "Omega", "\u03A9",
                "partial", "\u2202", "nabla", "\u2207", "times", "\u00D7", "cdot", "\u22C5", "div", "\u00F7", "pm", "\u00B1", "mp", "\u2213", "circ", "\u2218",
                "ldots", "\u2026", "dots", "\u2026", "cdots", "\u22EF", "vdots", "\u22EE", "ddots", "\u22F1",
                "infty", "\u221E", "leq", "\u2264", "le", "\u2264", "geq", "\u2265", "ge", "\u2265", "neq", "\u2260", "ne", "\u2260", "approx", "\u2248", "equiv", "\u2261", "sim", "\u223C", "propto", "\u221D", "in", "\u2208", "notin", "\u2209", "subset", "\u2282", "subseteq", "\u2286", "cup", "\u222A", "cap", "\u2229", "forall", "\u2200", "exists", "\u2203",
                "to", "\u2192", "rightarrow", "\u2192", "leftarrow", "\u2190", "Rightarrow", "\u21D2", "implies", "\u27F9", "iff", "\u27FA", "mapsto", "\u21A6", "searrow", "\u2198", "swarrow", "\u2199", "nearrow", "\u2197", "nwarrow", "\u2196",
                "int", "\u222B", "iint", "\u222C", "iiint", "\u222D", "oint", "\u222E", "sum", "\u2211", "prod", "\u220F",
                "langle", "\u27E8", "rangle", "\u27E9", "triangle", "\u25B3", "angle", "\u2220", "perp", "\u22A5", "parallel", "\u2225", "ell", "\u2113", "hbar", "\u210F", "degree", "\u00B0", "prime", "\u2032",
                "{", "\\{", "}", "\\}", "|", "\u2016", "%", "%"};
        for (int i = 0; i < pairs.length; i += 2) SYMBOLS.put(pairs[i], pairs[i + 1]);
        String[] spacing = new String[]{",", " ", ":", " ", ";", " ", " ", " ", "quad", " ", "qquad", " ", "!", ""};
        for (int i = 0; i < spacing.length; i += 2) SPACING.put(spacing[i], spacing[i + 1]);
        String[] bb = new String[]{"R", "\u211D", "N", "\u2115", "Z", "\u2124", "Q", "\u211A", "C", "\u2102"};
        for (int i = 0; i < bb.length; i += 2) BLACKBOARD.put(bb[i], bb[i + 1]);
        String[][] matrix = new String[][]{
                {"matrix", "", ""}, {"smallmatrix", "", ""}, {"array", "", ""}, {"aligned", "", ""}, {"align", "", ""}, {"align*", "", ""}, {"gathered", "", ""},
                {"pmatrix", "(", ")"}, {"bmatrix", "[", "]"}, {"Bmatrix", "\\{", "\\}"}, {"vmatrix", "|", "|"}, {"Vmatrix", "\u2016", "\u2016"}, {"cases", "\\{", ""}};
        for (String[] entry : matrix) MATRIX_ENVS.put(entry[0], new String[]{entry[1], entry[2]});
        String[] accents = new String[]{"vec", "\u20D7", "overrightarrow", "\u20D7", "hat", "\u0302", "widehat", "\u0302", "bar", "\u0304", "tilde", "\u0303", "dot", "\u0307", "ddot", "\u0308"};
        for (int i = 0; i < accents.length; i += 2) ACCENTS.put(accents[i], accents[i + 1]);
    }
    public static final Pattern SPACE_OR_BRACES = Pattern.compile("[{}\\s]");
    /**
     * Matches a letter command with its trailing whitespace, or a lone brace or backslash; it
     * strips markup inside text commands.
     */
    public static final Pattern COMMAND_PATTERN = Pattern.compile("\\\\[a-zA-Z]+\\s*|[{}\\\\]");
    public static final Pattern DOUBLE_BACKSLASH = Pattern.compile("\\\\\\\\");
    /**
     * Captures the body of \(...\) in group 1 or of \[...\] in group 2, lazily and across line
     * breaks because of DOTALL.
     */
    public static final Pattern MATH_DELIMITERS = Pattern.compile("\\\\\\((.*?)\\\\\\)|\\\\\\[(.*?)\\\\\\]", Pattern.DOTALL);
    /**
     * Matches an angle-bracket tag unless it starts with br; BR_PATTERN matches <br>, <br/> and
     * <br /> in any case.
     */
    public static final Pattern TAG_PATTERN = Pattern.compile("<(?!br)[^>]+>");
    public static final Pattern BR_PATTERN = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE);
    public static final Pattern WHITESPACE = Pattern.compile("\\s+");
    public final String source;
    /**
     * Index of the next unread character. Parse methods can leave it past the end, which every
     * loop here treats as end of input.
     */
    public int position = 0;

    public LatexParser(String source) {
        this.source = source;
    }

    /**
     * Expects position on a backslash. A run of letters forms the name; otherwise exactly one
     * character does, so "\," yields "," and "\\" yields "\". At the very end of source the name
     * is empty and falls through to \text"".
     */
    public String parseCommand() {
        this.position++;
        String cmd;
        int start = this.position;
        if (start < this.source.length() && Character.isLetter(this.source.charAt(start))) {
            while (this.position < this.source.length() && Character.isLetter(this.source.charAt(this.position))) {
                this.position++;
            }
            cmd = this.source.substring(start, this.position);
        } else {
            cmd = this.position < this.source.length() ? this.source.substring(this.position, this.position + 1) : "";
            this.position++;
        }

        if (SPACING.containsKey(cmd)) return SPACING.get(cmd);
        // A \\ line break outside an environment becomes a single space.
        if (cmd.equals("\\")) return " ";
        if (SIZE_COMMANDS.contains(cmd)) {
            // These two take an argument that must not reach the output, so its group is read and
            // discarded.
            if (cmd.equals("unicode") || cmd.equals("color")) parseGroup();
            return "";
        }

        if (SYMBOLS.containsKey(cmd)) return SYMBOLS.get(cmd);
        if (OPERATOR_NAMES.contains(cmd)) return "\\text\"" + cmd + "\"";
        if (ACCENTS.containsKey(cmd)) {
            String arg = this.parseArgument();
            String stripped = SPACE_OR_BRACES.matcher(arg).replaceAll("");
            // A single-code-point base, as in \vec{x} or \hat a, gets the accent mark appended
            // directly. A longer base such as \bar{ab} is wrapped as {ab} first, so the mark
            // follows the closing brace.
            if (stripped.codePointCount(0, stripped.length()) == 1) {
                return stripped + ACCENTS.get(cmd);
            }
            return "{" + arg + "}" + ACCENTS.get(cmd);
        }

        switch (cmd) {
            case "frac":
            case "dfrac":
            case "tfrac": {
                String numerator = this.parseArgument();
                String denominator = this.parseArgument();
                // Each argument can be a group or one character: \frac{a+b}{c} gives {a+b}/{c},
                // and \frac12 gives {1}/{2}.
                return "{" + numerator + "}/{" + denominator + "}";
            }
            case "sqrt": {
                this.skipSpaces();
                // An optional root index such as [3] is skipped up to the next ']' and dropped;
                // with no ']' only the '[' is skipped.
                if (this.peek().equals("[")) {
                    int count = this.source.indexOf("]", this.position);
                    this.position = (count > 0 ? count : this.position) + 1;
                }
                String base = this.parseArgument();
                return "\u221A{" + base + "}";
            }
            case "mathbb": {
                // \mathbb R and \mathbb{R} both work, because parseGroup returns one bare
                // character when no brace follows.
                String content = HtmlTextUtils.trimWhitespace(this.parseGroup());
                return BLACKBOARD.containsKey(content) ? BLACKBOARD.get(content) : content;
            }
            case "textcolor":
                this.parseGroup();
                // The first group is discarded; only the second argument is kept, in braces.
                return "{" + this.parseArgument() + "}";
            case "underbrace":
            case "overbrace": {
                String base = this.parseArgument();
                this.skipSpaces();
                // The emptiness check matters because "_^".contains("") is true. The label after _
                // or ^ is parsed and dropped.
                if (!this.peek().isEmpty() && "_^".contains(this.peek())) {
                    this.position++;
                    this.parseArgument();
                }
                return "{" + base + "}";
            }
            case "xrightarrow":
            case "xleftarrow":
                this.parseArgument();
                return cmd.equals("xrightarrow") ? "\u2192" : "\u2190";
            case "begin": {
                String envName = HtmlTextUtils.trimWhitespace(this.parseGroup());
                if (envName.equals("array")) {
                    // array carries a column specification group, consumed so it does not land in
                    // the first cell.
                    this.parseGroup();
                }
                String endTag = "\\end{" + envName + "}";
                // Content runs to the first later occurrence of the literal end tag, or to the end
                // of source if there is none, and position moves past that tag.
                int endPos = this.source.indexOf(endTag, this.position);
                String rawContent = this.source.substring(Math.min(this.position, this.source.length()), endPos >= 0 ? endPos : this.source.length());
                this.position = endPos >= 0 ? endPos + endTag.length() : this.source.length();
                ArrayList<String> rows = new ArrayList<>();
                // Limit -1 keeps trailing empty rows and cells. A row whose cells are all empty,
                // such as the one after a final \\, is dropped, while an empty cell in a kept row
                // becomes \text" ". Example: \begin{pmatrix}a&b\\c&d\end{pmatrix} gives (\table
                // a,b;c,d).
                for (String row : DOUBLE_BACKSLASH.split(rawContent, -1)) {
                    ArrayList<String> cells = new ArrayList<>();
                    boolean hasContent = false;
                    String[] columns = row.split("&", -1);
                    for (String col : columns) {
                        String cellContent = HtmlTextUtils.trimWhitespace(new LatexParser(col).parseText());
                        if (!cellContent.isEmpty()) hasContent = true;
                        cells.add(cellContent.isEmpty() ? "\\text\" \"" : cellContent);
                    }
                    if (hasContent) {
                        rows.add(HtmlUtils.join(",", cells));
                    }
                }
                String[] delimiters = MATRIX_ENVS.containsKey(envName) ? MATRIX_ENVS.get(envName) : new String[]{"", ""};
                return delimiters[0] + "\\table " + HtmlUtils.join(";", rows) + delimiters[1];
            }
            case "end":
                // Reached only for an \end not consumed by a \begin; its name is swallowed.
                this.parseGroup();
                return "";
            default:
                if (TEXT_COMMANDS.contains(cmd)) {
                    String content = this.parseGroup();
                    // Markup inside the text is stripped and double quotes become single ones so
                    // they cannot end the \text"..." wrapper early; \textbf{a \alpha b} gives
                    // \text"a b".
                    String cleaned = COMMAND_PATTERN.matcher(content).replaceAll("");
                    cleaned = cleaned.replace("\"", "'");
                    return "\\text\"" + cleaned + "\"";
                }
                if (FONT_COMMANDS.contains(cmd)) {
                    return "{" + this.parseArgument() + "}";
                }
                // Any other command name stays visible as text, e.g. \foo gives \text"foo".
                return "\\text\"" + cmd + "\"";
        }
    }

    public String parseText() {
        StringBuilder sb = new StringBuilder();
        while (this.position < this.source.length()) {
            char ch = this.source.charAt(this.position);
            if (ch == '\\') {
                sb.append(this.parseCommand());
            } else {
                if (ch == '&' || ch == '~') {
                    sb.append(' ');
                } else {
                    sb.append(ch);
                }
                this.position++;
            }
        }
        return sb.toString();
    }

    public String peek() {
        // An empty string signals end of input, which callers test with equals or isEmpty.
        return this.position < this.source.length() ? this.source.substring(this.position, this.position + 1) : "";
    }

    /**
     * Reads one argument: a braced group rendered by a new parser, a single command, or one plain
     * character. At end of input it returns "" and still advances position.
     */
    public String parseArgument() {
        this.skipSpaces();
        if (this.peek().equals("{")) {
            return new LatexParser(this.parseGroup()).parseText();
        } else if (this.peek().equals("\\")) {
            return this.parseCommand();
        } else {
            String result = this.peek();
            this.position++;
            return result;
        }
    }

    /**
     * Returns a braced group's inner text without the outer braces and leaves position after the
     * closing one, or returns one bare character when no brace follows. A backslash skips the next
     * character, so for {a\}b} the result is a\}b. An unclosed group returns everything after the
     * opening brace.
     */
    public String parseGroup() {
        this.skipSpaces();
        if (!this.peek().equals("{")) {
            String char_ = this.peek();
            this.position++;
            return char_;
        }
        int depth = 0;
        int start = this.position + 1;
        while (this.position < this.source.length()) {
            char ch = this.source.charAt(this.position);
            if (ch == '\\') {
                this.position += 2;
                continue;
            } else if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) {
                    int result = this.position;
                    this.position++;
                    return this.source.substring(start, result);
                }
            }
            this.position++;
        }
        return this.source.substring(Math.min(start, this.source.length()));
    }

    public void skipSpaces() {
        // Only space, tab, CR and LF are skipped.
        while (this.position < this.source.length() && " \t\r\n".indexOf(this.source.charAt(this.position)) >= 0) {
            this.position++;
        }
    }

}
