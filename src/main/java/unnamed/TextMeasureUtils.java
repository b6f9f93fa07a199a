/*
 * Wraps Paint.hasGlyph in a nested helper and declares a per-thread slot for a pair of Rects,
 * which is empty until a thread sets it.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

public final class TextMeasureUtils {
    public static final class GlyphSupport {
        public static boolean hasGlyph(Paint paint, String string) {
            return paint.hasGlyph(string);
        }
    }

    public static final ThreadLocal<Pair<Rect, Rect>> glyphRects = new ThreadLocal<>();

}
