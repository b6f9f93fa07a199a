/*
 * Passes the window and listener straight to BaseWindowCallback and adds no behaviour of its own.
 */
package unnamed;

import android.view.Window;

public final class WindowCallbackWrapper extends BaseWindowCallback {

    public WindowCallbackWrapper(Window window, WindowListener windowListener) {
        super(window, windowListener);
    }
}
