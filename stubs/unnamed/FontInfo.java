package unnamed;

/**
 * Stand-in for androidx.core's FontsContractCompat.FontInfo: one font a provider returned, with
 * its result code (0 = ok).
 */
public final class FontInfo {
    public final int resultCode;

    public FontInfo(int resultCode) {
        this.resultCode = resultCode;
    }
}
