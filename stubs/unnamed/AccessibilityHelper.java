package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Stand-in for androidx.core's AccessibilityNodeInfoCompat: the wrapped node info.
 */
public final class AccessibilityHelper {
    public final AccessibilityNodeInfo mImpl;

    public AccessibilityHelper(AccessibilityNodeInfo info) {
        mImpl = info;
    }
}
