/*
 * Resolves a typeface for a font request, first from a 16-entry LRU cache keyed by id, otherwise
 * by querying the font provider and building a typeface from the fonts it returns. Every outcome
 * comes back as a TypefaceResult: a typeface with code 0, or no typeface and a non-zero code.
 * loadTypeface runs synchronously on the caller's thread and uses only the cache among the static
 * fields.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontProvider;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.provider.RequestExecutor.DefaultThreadFactory;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Helper for loading fonts from a font provider.
 */
public final class FontLoader {

    public static final class TypefaceResult {

        public final Typeface typeface;

        public final int resultCode;

        public TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        public TypefaceResult(int resultCode) {
            this.typeface = null;
            this.resultCode = resultCode;
        }
    }

    /**
     * At most 16 typefaces are kept; only a successful build is stored under its id, so failures
     * are retried on the next call.
     */
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);

    public static final ThreadPoolExecutor executor;

    public static final Object lock;

    public static final SimpleArrayMap<String, ArrayList<ResultCallback<TypefaceResult>>>
            pendingRequests;

    static {
        // Zero core threads, at most one, and an unbounded queue: tasks run one at a time on a
        // single thread, which ends after 10 seconds idle.
        final ThreadPoolExecutor poolExecutor =
                new ThreadPoolExecutor(0, 1, 10000,
                        TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(),
                        new DefaultThreadFactory());
        poolExecutor.allowCoreThreadTimeOut(true);
        executor = poolExecutor;
        lock = new Object();
        pendingRequests = new SimpleArrayMap<>();
    }

    public static TypefaceResult loadTypeface(
            String id,
            Context context,
            FontRequest request,
            int defaultStyle) {
        Typeface cachedTypeface = typefaceCache.get(id);
        if (cachedTypeface != null) {
            return new TypefaceResult(cachedTypeface);
        }

        final FontFamilyResult result;
        try {
            result = FontProvider.getFontFamily(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            // A provider package that cannot be found yields code -1.
            return new TypefaceResult(-1);
        }

        // A non-zero code tells why no typeface could be created.
        int resultCode = 1;

        // Codes: -2 when the provider reports a status error, 1 when it returns no fonts,
        // otherwise the first non-zero per-font code if positive, or -3 if negative. Example: font
        // codes {0, 2, -1} stop at 2, so the result is 2.
        FontInfo[] fonts = result.fonts;
        if (!result.statusError) {
            if (fonts != null && fonts.length != 0) {
                resultCode = 0;
                for (FontInfo font : fonts) {
                    int fontResultCode = font.resultCode;
                    if (fontResultCode != 0) {
                        if (fontResultCode < 0) {
                            resultCode = -3;
                        } else {
                            resultCode = fontResultCode;
                        }
                        break;
                    }
                }
            }
        } else {
            resultCode = -2;
        }
        if (resultCode != 0) {
            return new TypefaceResult(resultCode);
        }

        // Reached only with code 0 and a non-empty fonts array.
        final Typeface typeface =
                TypefaceCompat.IMPL.createFromFontInfo(context, fonts, defaultStyle);
        if (typeface != null) {
            typefaceCache.put(id, typeface);
            return new TypefaceResult(typeface);
        } else {
            // A failed build is reported with the same -3 used for negative per-font codes.
            return new TypefaceResult(-3);
        }
    }
}
