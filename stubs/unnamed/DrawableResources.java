package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for appcompat's ResourceManagerInternal: one shared instance that loads drawables and
 * tints them with the installed hooks.
 */
public final class DrawableResources {
    public static DrawableResources instance;
    public DrawableManager.DrawableTintHelper hooks;

    public static synchronized DrawableResources getInstance() {
        if (instance == null) {
            instance = new DrawableResources();
        }
        return instance;
    }

    public synchronized void setHooks(DrawableManager.DrawableTintHelper hooks) {
        this.hooks = hooks;
    }

    public synchronized Drawable getDrawable(Context context, int resId) {
        Drawable drawable = context.getDrawable(resId);
        ColorStateList tint = hooks != null ? hooks.getTintList(context, resId) : null;
        if (drawable != null && tint != null) {
            drawable = drawable.mutate();
            drawable.setTintList(tint);
        }
        return drawable;
    }

    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
