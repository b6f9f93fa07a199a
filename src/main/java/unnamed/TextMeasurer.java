package unnamed;

import android.text.TextPaint;

/**
 * Holds a reusable text paint and per-thread string builders.
 */
public final class TextMeasurer {

    /**
     * Starts empty on every thread, so each thread must create and set its own builder.
     */
    public static final ThreadLocal<StringBuilder> builders = new ThreadLocal<>();

    public final TextPaint paint = new TextPaint();

    /** Creates a text measurer. */
    public TextMeasurer() {
        paint.setTextSize(10.0F);
    }
}
