/*
 * Implements InsetsListener with an applyInsets that never returns, whatever view and insets it is
 * given.
 */
package unnamed;

import android.view.View;

public final class WindowInsetsStub implements InsetsListener {

    /**
     * Always throws.
     */
    @Override
    public final InsetsState applyInsets(View view, InsetsState insets) {
        // Thrown directly, even when both arguments are non-null.
        throw new NullPointerException();
    }
}
