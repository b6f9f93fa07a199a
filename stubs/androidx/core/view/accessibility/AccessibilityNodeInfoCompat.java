package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Stand-in for androidx.core's AccessibilityNodeInfoCompat: the wrapped node info.
 * The real class keeps it in a private field, while AccessibilityClickableSpan reads mImpl.
 */
public final class AccessibilityNodeInfoCompat {
    public final AccessibilityNodeInfo mImpl;

    public AccessibilityNodeInfoCompat(AccessibilityNodeInfo info) {
        mImpl = info;
    }
}
