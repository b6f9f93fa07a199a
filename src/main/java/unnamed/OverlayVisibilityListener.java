/*
 * ActionBar that also receives ActionBarOverlayLayout visibility callbacks and keeps a visible
 * flag.
 */
package unnamed;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ActionBarOverlayLayout;

public final class OverlayVisibilityListener extends ActionBar implements ActionBarOverlayLayout.ActionBarVisibilityCallback {
    public boolean visible;

    public void enableContentAnimations(boolean enabled) {
        throw null;
    }
}
