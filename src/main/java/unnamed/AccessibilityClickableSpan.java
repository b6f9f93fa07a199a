/*
 * Turns a tap on a text span into an accessibility action: onClick puts spanId into a Bundle under
 * a fixed key and asks the node info's implementation to perform actionId with it, so whatever
 * handles that action can tell which span was clicked.
 */
package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * Clickable span that forwards a click as an accessibility action carrying the span id.
 */
public final class AccessibilityClickableSpan extends ClickableSpan {
  public final int spanId;
  public final AccessibilityNodeInfoCompat nodeInfo;
  public final int actionId;

  public AccessibilityClickableSpan(
      int spanId, AccessibilityNodeInfoCompat nodeInfo, int actionId) {
    this.spanId = spanId;
    this.nodeInfo = nodeInfo;
    this.actionId = actionId;
  }

  @Override
  public final void onClick(View widget) {
    Bundle arguments = new Bundle();
    arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
    nodeInfo.mImpl.performAction(actionId, arguments);
  }
}
