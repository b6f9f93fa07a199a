/*
 * Text paired with an optional SpanRange; slicing keeps the span's type and re-offsets it by the
 * slice start.
 */
package unnamed;

import java.util.Objects;

public final class SpannedText {
    public final CharSequence text;
    public final SpanRange span;

    public SpannedText(CharSequence content, SpanRange range) {
        // Content may not be null; the range may be null, meaning no span.
        this.text = (CharSequence)Objects.requireNonNull((Object)content, "content must not be null");
        this.span = range;
    }

    public final SpannedText slice(int start, int end) {
        CharSequence sub = this.text.subSequence(start, end);
        SpanRange sliced = null;
        SpanRange src = this.span;
        // A null span or an empty slice (end == start) leaves the slice with no span.
        if (src != null && end - start != 0) {
            sliced = new SpanRange(src.type, src.start + start, src.end + start, end - start);
        }
        return new SpannedText(sub, sliced);
    }
}
