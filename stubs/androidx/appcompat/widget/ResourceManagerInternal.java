package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import unnamed.DrawableManager;

/**
 * Stand-in for appcompat's ResourceManagerInternal: one shared instance that loads drawables and
 * tints them with the installed hooks. The real one takes ResourceManagerHooks, which
 * DrawableManager's tint helper does not implement, and makes and tints drawables through them.
 */
public final class ResourceManagerInternal {
    public static ResourceManagerInternal instance;
    public DrawableManager.DrawableTintHelper hooks;

    public static synchronized ResourceManagerInternal getInstance() {
        if (instance == null) {
            instance = new ResourceManagerInternal();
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
