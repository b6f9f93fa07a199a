package androidx.appcompat.widget;

import android.view.View;

/**
 * Stand-in for appcompat's ToolbarWidgetWrapper: its toolbar view and title, which
 * ToolbarMenuClickListener reads.
 */
public class ToolbarWidgetWrapper {
    public View mToolbar;
    public CharSequence mTitle;
}
