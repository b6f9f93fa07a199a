/*
 * Forwards almost every Drawable query and setting to wrappedDrawable, while also acting as a
 * Drawable.Callback so invalidation and scheduling requests it receives are re-issued from the
 * wrapper itself. Bounds and level changes are pushed down through onBoundsChange and
 * onLevelChange, and tint and hotspot calls go through DrawableCompat. wrappedDrawable has to be
 * assigned before the forwarding methods run, since they dereference it without a null check.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable that delegates drawing and state to a wrapped drawable.
 */
public class DrawableWrapper extends Drawable implements Drawable.Callback {
  /**
   * Target of all forwarding; this class never assigns it, and callbacks reach the wrapper only if
   * the wrapped drawable's callback is set to this wrapper.
   */
  public Drawable wrappedDrawable;

  @Override
  public void draw(Canvas canvas) {
    wrappedDrawable.draw(canvas);
  }

  @Override
  public final int getChangingConfigurations() {
    return wrappedDrawable.getChangingConfigurations();
  }

  @Override
  public final Drawable getCurrent() {
    return wrappedDrawable.getCurrent();
  }

  @Override
  public final int getIntrinsicHeight() {
    return wrappedDrawable.getIntrinsicHeight();
  }

  @Override
  public final int getIntrinsicWidth() {
    return wrappedDrawable.getIntrinsicWidth();
  }

  @Override
  public final int getMinimumHeight() {
    return wrappedDrawable.getMinimumHeight();
  }

  @Override
  public final int getMinimumWidth() {
    return wrappedDrawable.getMinimumWidth();
  }

  @Override
  public final int getOpacity() {
    return wrappedDrawable.getOpacity();
  }

  @Override
  public final boolean getPadding(Rect padding) {
    return wrappedDrawable.getPadding(padding);
  }

  @Override
  public final int[] getState() {
    return wrappedDrawable.getState();
  }

  @Override
  public final Region getTransparentRegion() {
    return wrappedDrawable.getTransparentRegion ();
  }

  @Override
  public final void invalidateDrawable(Drawable who) {
    // Ignores who and invalidates the wrapper, so a redraw requested by the inner drawable reaches
    // whatever callback is set on the wrapper.
    invalidateSelf();
  }

  @Override
  public final boolean isAutoMirrored() {
    return wrappedDrawable.isAutoMirrored();
  }

  @Override
  public final boolean isStateful() {
    return wrappedDrawable.isStateful();
  }

  @Override
  public final void jumpToCurrentState() {
    wrappedDrawable.jumpToCurrentState();
  }

  @Override
  public final void onBoundsChange(Rect bounds) {
    // Resizing the wrapper gives the inner drawable the same rectangle, so draw renders it across
    // the wrapper's area.
    wrappedDrawable.setBounds(bounds);
  }

  @Override
  public final boolean onLevelChange(int level) {
    // The result of setLevel tells the framework whether the inner drawable's appearance changed
    // and a redraw is needed.
    return wrappedDrawable.setLevel(level);
  }

  @Override
  public final void scheduleDrawable(Drawable who, Runnable what, long when) {
    // Animation frames requested by the inner drawable are scheduled on the wrapper's callback
    // under the wrapper's identity.
    scheduleSelf(what, when);
  }

  @Override
  public final void setAlpha(int alpha) {
    wrappedDrawable.setAlpha(alpha);
  }

  @Override
  public final void setAutoMirrored(boolean mirrored) {
    wrappedDrawable.setAutoMirrored(mirrored);
  }

  @Override
  public final void setChangingConfigurations(int configs) {
    wrappedDrawable.setChangingConfigurations(configs);
  }

  @Override
  public final void setColorFilter(ColorFilter cf) {
    wrappedDrawable.setColorFilter(cf);
  }

  @Override
  public final void setDither(boolean dither) {
    wrappedDrawable.setDither(dither);
  }

  @Override
  public final void setFilterBitmap(boolean filter) {
    wrappedDrawable.setFilterBitmap(filter);
  }

  @Override
  public void setHotspot(float x, float y) {
    // DrawableCompat applies the hotspot only where the platform supports it.
    DrawableCompat.setHotspot(wrappedDrawable, x, y);
  }

  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom) {
    DrawableCompat.setHotspotBounds(wrappedDrawable, left, top, right, bottom);
  }

  @Override
  public final void setTint(int color) {
    DrawableCompat.setTint(wrappedDrawable, color);
  }

  @Override
  public final void setTintList(ColorStateList tint) {
    DrawableCompat.setTintList(wrappedDrawable, tint);
  }

  @Override
  public final void setTintMode(PorterDuff.Mode tintMode) {
    DrawableCompat.setTintMode(wrappedDrawable, tintMode);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    // Short-circuit: when super reports that the wrapper's visibility changed, the inner
    // setVisible is skipped, so the inner drawable is told only when super returns false.
    return super.setVisible(visible, restart) || wrappedDrawable.setVisible(visible, restart);
  }

  @Override
  public final void unscheduleDrawable(Drawable who, Runnable what) {
    unscheduleSelf(what);
  }
}
