package unnamed;

import android.view.WindowInsets;

/**
 * The window insets an InsetsListener receives and returns.
 */
public final class InsetsState {
    public static final InsetsState CONSUMED = new InsetsState(WindowInsets.CONSUMED);

    public final WindowInsets impl;

    public InsetsState(WindowInsets impl) {
        this.impl = impl;
    }
}
