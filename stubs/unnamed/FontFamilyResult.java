package unnamed;

/**
 * Stand-in for androidx.core's FontsContractCompat.FontFamilyResult: the provider's status and
 * fonts.
 */
public final class FontFamilyResult {
    public final boolean statusError;
    public final FontInfo[] fonts;

    public FontFamilyResult(boolean statusError, FontInfo[] fonts) {
        this.statusError = statusError;
        this.fonts = fonts;
    }
}
