package unnamed;

import androidx.core.widget.NestedScrollView;

/**
 * Declares no members; it adds nothing beyond NestedScrollView.OnScrollChangeListener itself.
 */
public final class NestedScrollListener implements NestedScrollView.OnScrollChangeListener {
}
