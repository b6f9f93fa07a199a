package androidx.core.graphics;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * Stand-in for androidx.core's TypefaceCompat implementation. FontInfo here carries no font data,
 * so no typeface can be built from it. The real TypefaceCompat keeps its implementation private.
 */
public final class TypefaceCompat {
    public static final TypefaceCompat IMPL = new TypefaceCompat();

    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
