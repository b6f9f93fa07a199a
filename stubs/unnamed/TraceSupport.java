package unnamed;

import android.os.Trace;

/**
 * Stand-in for androidx.tracing.Trace.
 */
public final class TraceSupport {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
