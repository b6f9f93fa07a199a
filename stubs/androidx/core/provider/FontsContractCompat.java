package androidx.core.provider;

/**
 * Stand-in for androidx.core's FontsContractCompat, with the two result types of a font query as
 * FontLoader reads them. The real ones give their values only through getters, with a status code
 * in place of statusError.
 */
public final class FontsContractCompat {

    /**
     * Stand-in for androidx.core's FontsContractCompat.FontInfo: one font a provider returned, with
     * its result code (0 = ok).
     */
    public static final class FontInfo {
        public final int resultCode;

        public FontInfo(int resultCode) {
            this.resultCode = resultCode;
        }
    }

    /**
     * Stand-in for androidx.core's FontsContractCompat.FontFamilyResult: the provider's status and
     * fonts.
     */
    public static final class FontFamilyResult {
        public final boolean statusError;
        public final FontInfo[] fonts;

        public FontFamilyResult(boolean statusError, FontInfo[] fonts) {
            this.statusError = statusError;
            this.fonts = fonts;
        }
    }
}
