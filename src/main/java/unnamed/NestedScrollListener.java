package unnamed;

import androidx.core.widget.NestedScrollView;

/**
 * Declares no members; it adds nothing beyond NestedScrollView.d itself.
 */
public final class NestedScrollListener implements NestedScrollView.d {
}
