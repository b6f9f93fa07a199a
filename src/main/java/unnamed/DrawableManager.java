/*
 * Keeps one process-wide DrawableManager bound to the ResourceManagerInternal singleton, with
 * DrawableTintHelper installed as its hooks. Drawable lookups go through getDrawable once
 * getInstance or ensureInstance has run. The nested helper maps drawable resource IDs to tint
 * color lists, taken from fixed color resources or built from theme attributes, and returns null
 * for IDs it does not recognize. It also builds a three-layer seek bar track from two drawables
 * and applies PorterDuff color filters. When it fetches a filter, it holds the same class-level
 * lock that the singleton methods use.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;

/**
 * Single process-wide entry point that hands drawable lookups to ResourceManagerInternal after the
 * tint hooks are installed.
 */
public final class DrawableManager {
    /**
     * Mode used by setTintFilter when the caller passes none. SRC_IN keeps the drawable's alpha
     * and replaces its color with the tint.
     */
    public static final PorterDuff.Mode TINT_MODE = PorterDuff.Mode.SRC_IN;
    /**
     * Bound once in ensureInstance to the shared ResourceManagerInternal. Every getDrawable call
     * on this instance delegates to it.
     */
    public ResourceManagerInternal rm;
    /**
     * Created lazily. Read it through getInstance so that creation has happened under the class
     * lock.
     */
    public static DrawableManager INSTANCE;

    /**
     * Both this method and ensureInstance lock the class object. That lock is reentrant, so
     * calling ensureInstance from here cannot block on itself.
     */
    public static synchronized DrawableManager getInstance() {
        if (INSTANCE == null) {
            ensureInstance();
        }

        return INSTANCE;
    }

    /**
     * Creates the instance, binds it to the resource manager, then installs the tint hooks, all
     * inside one synchronized block. A second call finds INSTANCE already set and does nothing.
     */
    public static synchronized void ensureInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DrawableManager();
            INSTANCE.rm = ResourceManagerInternal.getInstance();
            INSTANCE.rm.setHooks(new DrawableTintHelper());
        }
    }

    /**
     * Synchronized on this instance, so concurrent lookups through the manager run one at a time.
     */
    public final synchronized Drawable getDrawable(Context context, int idr) {
        return this.rm.getDrawable(context, idr);
    }

    public static final class DrawableTintHelper {
        public final int[] COLORED_DRAWABLES_DARK = new int[]{2131165260, 2131165258, 2131165184};
        /**
         * getTintList checks membership in PRE_L_DRAWABLES, PRE_L_TINT_COLOR_ACCENT_STATE_LIST and
         * AB_SEEKBAR_MTRL_ALPHA through contains, in that order.
         */
        public final int[] PRE_L_DRAWABLES = new int[]{2131165208, 2131165243, 2131165215, 2131165210, 2131165211, 2131165214, 2131165213};
        public final int[] PRE_L_TINTABLE_DRAWABLES = new int[]{2131165257, 2131165259, 2131165201, 2131165253, 2131165254, 2131165255, 2131165256};
        public final int[] AB_SPINNER_TINT_COLOR_CONTROL_STATE_LIST = new int[]{2131165233, 2131165199, 2131165232};
        public final int[] PRE_L_TINT_COLOR_ACCENT_STATE_LIST = new int[]{2131165251, 2131165261};
        public final int[] AB_SEEKBAR_MTRL_ALPHA = new int[]{2131165187, 2131165193, 2131165188, 2131165194};

        /**
         * Single IDs are tested first, then group membership. An ID gets the first match, and null
         * means no tint list for that drawable.
         */
        public final ColorStateList getTintList(Context context, int resId) {
            if (resId == 2131165204) {
                return AppCompatResources.getColorStateList(context, 2131034133);
            } else if (resId == 2131165250) {
                return AppCompatResources.getColorStateList(context, 2131034136);
            } else if (resId == 2131165249) {
                // The three entries are ordered disabled, checked, then the empty set. A
                // ColorStateList returns the first entry whose states match, and the empty set
                // matches every state, so it must come last.
                ColorStateList switchThumbColor = ThemeUtils.getThemeAttrColorStateList(context, 2130903130);
                int[][] states = new int[3][];
                int[] colors = new int[3];
                if (switchThumbColor != null && switchThumbColor.isStateful()) {
                    // The thumb's own color list supplies the disabled color
                    states[0] = ThemeUtils.DISABLED_STATE_SET;
                    colors[0] = switchThumbColor.getColorForState(states[0], 0);
                    states[1] = ThemeUtils.CHECKED_STATE_SET;
                    colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903124);
                    states[2] = ThemeUtils.EMPTY_STATE_SET;
                    colors[2] = switchThumbColor.getDefaultColor();
                } else {
                    // Without a stateful thumb list, all three colors come from theme attributes,
                    // and the disabled one is derived through getDisabledThemeAttrColor.
                    states[0] = ThemeUtils.DISABLED_STATE_SET;
                    colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903130);
                    states[1] = ThemeUtils.CHECKED_STATE_SET;
                    colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903124);
                    states[2] = ThemeUtils.EMPTY_STATE_SET;
                    colors[2] = ThemeUtils.getThemeAttrColor(context, 2130903130);
                }
                return new ColorStateList(states, colors);
            } else if (resId == 2131165192) {
                return createButtonColorStateList(context, ThemeUtils.getThemeAttrColor(context,
                        2130903123));
            } else if (resId == 2131165186) {
                // A base of 0 is fully transparent. Pressed and focused therefore show the
                // highlight color alone, and the resting state has no color.
                return createButtonColorStateList(context, 0);
            } else if (resId == 2131165191) {
                return createButtonColorStateList(context,
                        ThemeUtils.getThemeAttrColor(context, 2130903121));
            } else if (resId != 2131165245 && resId != 2131165246) {
                // The nesting checks PRE_L_DRAWABLES first, then the accent list, then the seek
                // bar group, then one last single ID.
                if (!contains(this.PRE_L_DRAWABLES, resId)) {
                    if (!contains(this.PRE_L_TINT_COLOR_ACCENT_STATE_LIST, resId)) {
                        if (contains(this.AB_SEEKBAR_MTRL_ALPHA, resId)) {
                            return AppCompatResources.getColorStateList(context, 2131034131);
                        } else {
                            return resId == 2131165242 ? AppCompatResources.getColorStateList(context, 2131034134) : null;
                        }
                    } else {
                        return AppCompatResources.getColorStateList(context, 2131034132);
                    }
                } else {
                    return ThemeUtils.getThemeAttrColorStateList(context, 2130903126);
                }
            } else {
                return AppCompatResources.getColorStateList(context, 2131034135);
            }
        }

        /**
         * Builds four states. Disabled uses a theme color that does not depend on baseColor.
         * Pressed and focused both composite the highlight over baseColor. The empty set comes
         * last, which makes baseColor the fallback.
         */
        public static ColorStateList createButtonColorStateList(Context context, int baseColor) {
            int[][] states = new int[4][];
            int[] colors = new int[4];
            int colorControlHighlight = ThemeUtils.getThemeAttrColor(context, 2130903125);
            states[0] = ThemeUtils.DISABLED_STATE_SET;
            colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903123);
            states[1] = ThemeUtils.PRESSED_STATE_SET;
            colors[1] = ColorUtils.compositeColors(colorControlHighlight, baseColor);
            states[2] = ThemeUtils.FOCUSED_STATE_SET;
            colors[2] = ColorUtils.compositeColors(colorControlHighlight, baseColor);
            states[3] = ThemeUtils.EMPTY_STATE_SET;
            colors[3] = baseColor;
            return new ColorStateList(states, colors);
        }

        /**
         * Linear scan; an empty array returns false.
         */
        public static boolean contains(int[] array, int value) {
            for (int id : array) {
                if (id == value) {
                    return true;
                }
            }

            return false;
        }

        /**
         * size is a dimension resource ID, converted to pixels and used as both sides of a square
         * tile. The layer IDs set below let a progress bar find its background, secondary progress
         * and progress layers.
         */
        public static LayerDrawable createSeekBarTrack(
                ResourceManagerInternal rm, Context context, int size) {
            final int displaySize = context.getResources().getDimensionPixelSize(size);
            final Drawable backgroundOrig = rm.getDrawable(context, 2131165247);
            final Drawable progressOrig = rm.getDrawable(context, 2131165248);

            final BitmapDrawable background, secondaryProgress, progress;
            // Because of the intrinsic-size check, a BitmapDrawable of any other size is redrawn
            // at displaySize rather than reused.
            if (backgroundOrig instanceof BitmapDrawable
                    && backgroundOrig.getIntrinsicWidth() == displaySize
                    && backgroundOrig.getIntrinsicHeight() == displaySize) {
                // If we have a BitmapDrawable of the right size already, we can use it directly
                background = (BitmapDrawable) backgroundOrig;

                // The progress layer shares the background's bitmap in its own drawable
                progress = new BitmapDrawable(background.getBitmap());
            } else {
                // Otherwise we need to draw one to a bitmap, and use that instead
                Bitmap bitmap = Bitmap.createBitmap(displaySize, displaySize,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                backgroundOrig.setBounds(0, 0, displaySize, displaySize);
                backgroundOrig.draw(canvas);
                background = new BitmapDrawable(bitmap);
                progress = new BitmapDrawable(bitmap);
            }
            // Only the progress layer repeats its tile horizontally. The background keeps the
            // default tile mode even when it shares the same bitmap.
            progress.setTileModeX(Shader.TileMode.REPEAT);

            // The secondary progress follows the same reuse-or-redraw rule and is not tiled.
            if (progressOrig instanceof BitmapDrawable
                    && progressOrig.getIntrinsicWidth() == displaySize
                    && progressOrig.getIntrinsicHeight() == displaySize) {
                secondaryProgress = (BitmapDrawable) progressOrig;
            } else {
                Bitmap bitmap = Bitmap.createBitmap(displaySize, displaySize,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                progressOrig.setBounds(0, 0, displaySize, displaySize);
                progressOrig.draw(canvas);
                secondaryProgress = new BitmapDrawable(bitmap);
            }
            // Layer order sets drawing order, with the background at the bottom and progress on
            // top.
            final LayerDrawable ld =
                    new LayerDrawable(new Drawable[]{background, secondaryProgress, progress});
            ld.setId(0, android.R.id.background);
            ld.setId(1, android.R.id.secondaryProgress);
            ld.setId(2, android.R.id.progress);
            return ld;
        }

        public static void setTintFilter(Drawable drawable, int color,
                                         PorterDuff.Mode mode) {
            // mutate gives this drawable its own state, so the filter does not spread to other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();

            if (mode == null) {
                mode = TINT_MODE;
            }

            PorterDuff.Mode defaultMode = TINT_MODE;
            PorterDuffColorFilter filter;
            // The filter lookup runs under the same class lock as getInstance and ensureInstance.
            synchronized (DrawableManager.class) {
                filter = ResourceManagerInternal.getPorterDuffColorFilter(color, mode);
            }
            drawable.setColorFilter(filter);
        }
    }
}
