package androidx.core.provider;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontsContractCompat.FontFamilyResult;

/**
 * Stand-in for androidx.core's FontProvider. No font provider is available, so every request
 * fails as a missing provider package. The library keeps the class package-private.
 */
public final class FontProvider {
    public static FontFamilyResult getFontFamily(Context context, FontRequest request)
            throws PackageManager.NameNotFoundException {
        throw new PackageManager.NameNotFoundException("No font provider");
    }
}
