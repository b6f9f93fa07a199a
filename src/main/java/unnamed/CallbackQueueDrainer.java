/*
 * Drains a deque of pending callbacks, passing the same task to each one, while a flag guarded by
 * the lock stops a second caller from draining at the same time. Each entry is polled in its own
 * locked step and dispatched after the lock is released, so no callback runs while the lock is
 * held.
 */
package unnamed;

import androidx.activity.ComponentActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.AbstractCollection;
import java.util.ArrayDeque;

public final class CallbackQueueDrainer {

    public AbstractCollection pendingCallbacks;

    public boolean draining;

    public final Object lock = new Object();

    /**
     * Neither argument is stored; the constructor only creates the empty queue.
     */
    public CallbackQueueDrainer(ComponentActivity.ReportFullyDrawnExecutor activityPart, Function0<Unit> owner) {
        pendingCallbacks = new ArrayDeque<>();
    }

    public final void drainCallbacks(Task task) {
        synchronized (lock) {
            // A null queue or a drain already in progress makes the call return at once without
            // dispatching anything.
            if (pendingCallbacks == null || draining) {
                return; // Bereits in Verarbeitung
            }
            draining = true;
        }

        // Verarbeite alle Callbacks in der Warteschlange
        while (true) {
            PendingCallback callback;
            synchronized (lock) {
                callback = (PendingCallback) ((ArrayDeque) pendingCallbacks).poll();
                // An empty deque yields null; clearing the flag here, still under the lock, lets a
                // later call drain again.
                if (callback == null) {
                    draining = false;
                    return;
                }
            }

            // Rufe Callback auf (außerhalb der Synchronisation)
            callback.dispatch(task);
        }
    }

    /**
     * The no-argument constructor leaves pendingCallbacks null, so drainCallbacks returns
     * immediately for such an instance.
     */
    public CallbackQueueDrainer() {}

}
