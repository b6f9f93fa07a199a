/*
 * Caches ColorStateLists per Resources-and-theme pair and resource id, and wraps Resources calls
 * that load colors and drawables with a theme. Writes to the cache happen under cacheLock. The
 * outer map holds its ResourceKey keys weakly, so a key's entries can be dropped once no other
 * reference to that key remains. TypefaceCallback hands work to the main thread through a Handler.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.Objects;

import java.util.WeakHashMap;

public final class ResourceCache
{
  public static final ThreadLocal<TypedValue> typedValueHolder;
  public static final Object cacheLock;
  public static final WeakHashMap<ResourceKey, SparseArray<ColorStateEntry>> colorStateListCache;

  /**
   * Creates the per-key SparseArray on first use; each entry stores the Resources' configuration
   * at caching time and the theme's hash.
   */
  public static void cacheColorStateList(ResourceKey resourceKey, int resId, ColorStateList csl, Resources.Theme theme)
  {
    synchronized (cacheLock) {
      SparseArray<ColorStateEntry> entries = colorStateListCache.get(resourceKey);
      if (entries == null) {
        entries = new SparseArray<>();
        colorStateListCache.put(resourceKey, entries);
      }
      // SparseArray.append is cheapest when ids arrive in rising order; an id already present is
      // replaced, not duplicated.
      entries.append(resId, new ColorStateEntry(csl, resourceKey.resources.getConfiguration(), theme));
    }
  }
  public static final class ColorLoader {
    public static ColorStateList loadColorStateList(Resources r, int id, Resources.Theme theme)
    {
      return r.getColorStateList(id, theme);
    }

    public static int loadColor(Resources r, int id, Resources.Theme theme)
    {
      return r.getColor(id, theme);
    }
  }

  public static final class ColorStateEntry
  {
    public final ColorStateList colorStateList;
    public final Configuration configuration;
    public final int themeHash;

    public ColorStateEntry(ColorStateList colorStateList, Configuration configuration, Resources.Theme theme) {
      this.colorStateList = colorStateList;
      this.configuration = configuration;
      // Only the theme's hash is kept, not the theme; a null theme is stored as 0.
      this.themeHash = (theme == null ? 0 : theme.hashCode());
    }
  }

  public static final class DrawableLoader
  {
    public static Drawable loadDrawable(Resources r, int id, Resources.Theme theme)
    {
      return r.getDrawable(id, theme);
    }

    public static Drawable loadDrawableForDensity(Resources r, int id, int density, Resources.Theme theme)
    {
      return r.getDrawableForDensity(id, density, theme);
    }
  }

  public static final class ResourceKey
  {
    public final Resources resources;
    public final Resources.Theme theme;

    public ResourceKey(Resources resources, Resources.Theme theme) {
      this.resources = resources;
      this.theme = theme;
    }

    public boolean equals(Object object)
    {
      if (this == object) {
        return true;
      }
      if ((object == null) || (ResourceKey.class != object.getClass())) {
        return false;
      }
      ResourceKey that = (ResourceKey)object;
      // resources must not be null, since its equals is called; theme may be null on either side.
      return (this.resources.equals(that.resources)) && (Objects.equals(this.theme, that.theme));
    }

    public int hashCode()
    {
      // Hashes the same two fields that equals compares, so equal keys land in the same bucket.
      return Objects.hash(new Object[] { this.resources, this.theme });
    }
  }

  static
  {
    typedValueHolder = new ThreadLocal<>();
    colorStateListCache = new WeakHashMap<>(0);

    cacheLock = new Object();
  }

  public static abstract class TypefaceCallback
  {
    /**
     * Posting to a Handler on the main looper runs the task on the main thread, whatever thread
     * calls this.
     */
    public final void dispatchOnMainThread() {
      new Handler(Looper.getMainLooper()).post(new MainThreadTask());
    }

    public abstract void onFontRetrieved(Typeface paramTypeface);
  }
}
