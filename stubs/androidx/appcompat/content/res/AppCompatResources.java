package androidx.appcompat.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for appcompat's AppCompatResources.
 * The real one (appcompat-resources AAR) reads colour lists through androidx.core's
 * ResourcesCompat, whose colour-list inflater needs androidx.core's R, which only an app build
 * generates.
 */
public final class AppCompatResources {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
