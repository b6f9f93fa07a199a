package unnamed;

import java.util.regex.Pattern;

/** Math in imported fields. */
public final class MathMarkup {
    /** \( \) and \[ \] blocks, as LatexParser reads them. */
    public static final Pattern latexPattern = LatexParser.MATH_DELIMITERS;
}
