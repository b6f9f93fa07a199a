/*
 * Base for back-press handlers. Subclasses implement handleOnBackPressed, while the enabled flag,
 * the cancellables list and the pending callback hold shared state.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OnBackPressedCallback {
    public ChangeCallback<CallbackResult> pendingCancellable;
    public final CopyOnWriteArrayList<CancelHandle> cancellables = new CopyOnWriteArrayList<>();
    public boolean enabled;

    public abstract void handleOnBackPressed();

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }
}
