package androidx.appcompat.widget;

import android.view.View;

/**
 * Stand-in for appcompat's ToolbarWidgetWrapper (obfuscated `d`): its toolbar view `a` and title
 * `h`, which ToolbarMenuClickListener reads.
 */
public class d {
    public View a;
    public CharSequence h;
}
