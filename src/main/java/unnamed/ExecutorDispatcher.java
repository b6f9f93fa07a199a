/*
 * Wraps each dispatched task together with this dispatcher in a DispatchTask and runs it on the
 * given executor; the callback may be null.
 */
package unnamed;

import javax.annotation.Nullable;

public final class ExecutorDispatcher implements PendingCallback {
    public final Object lock = new Object();

    public final TaskExecutor executor;
    @Nullable
    public final Callback callback;

    public ExecutorDispatcher(final TaskExecutor executor, @Nullable final Callback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    @Override
    public final void dispatch(final Task task) {
        synchronized (lock) {
        }
        executor.execute(new DispatchTask(this, task));
    }

}
