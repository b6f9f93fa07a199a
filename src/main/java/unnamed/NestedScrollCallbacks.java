/*
 * Callbacks for one nested-scroll sequence: start and accept, a pre-scroll that reports consumed
 * distance, a scroll with consumed and unconsumed deltas, then stop.
 */
package unnamed;

import android.view.View;

import androidx.core.widget.NestedScrollView;

public interface NestedScrollCallbacks {
    boolean onStartNestedScroll(View child, View target, int axes, int type);

    void onNestedScrollAccepted(View child, View target, int axes, int type);

    void onNestedPreScroll(int dx, int dy, int[] consumed, int type);

    void onNestedScroll(NestedScrollView target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    void onStopNestedScroll(View target, int type);
}
