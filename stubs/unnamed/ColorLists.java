package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Stand-in for appcompat's AppCompatResources.
 */
public final class ColorLists {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
