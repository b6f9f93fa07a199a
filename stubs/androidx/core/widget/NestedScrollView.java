package androidx.core.widget;

/**
 * Stand-in for androidx.core.widget.NestedScrollView: the type NestedScrollCallbacks names and its
 * nested OnScrollChangeListener, which NestedScrollListener implements without its method.
 */
public class NestedScrollView {
    public interface OnScrollChangeListener {
    }
}
