package unnamed;

import android.view.Window;

/**
 * Stand-in for appcompat's window callback wrapper base, built from the window and the listener
 * it reports to.
 */
public class BaseWindowCallback {
    public final Window window;
    public final WindowListener windowListener;

    public BaseWindowCallback(Window window, WindowListener windowListener) {
        this.window = window;
        this.windowListener = windowListener;
    }
}
