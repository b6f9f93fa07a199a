/*
 * Completes its Task only once, with either an exception or a result. The first call marks the
 * task completed under its lock, and later calls return without effect. Callbacks are drained
 * after the lock is released, once the state is set.
 */
package unnamed;

public final class TaskCompletionSource<TResult> {
    public final Task task = new Task();

    public final void setException(Exception exception) {
        synchronized (task.lock) {
            if (task.completed) {
                return;
            }
            task.completed = true;
            task.exception = exception;
        }
        ((CallbackQueueDrainer) task.drainer).drainCallbacks(task);
    }

    public final void setResult(TaskResult taskResult) {
        synchronized (task.lock) {
            if (task.completed) {
                return;
            }
            task.completed = true;
            task.result = taskResult;
        }
        ((CallbackQueueDrainer) task.drainer).drainCallbacks(task);
    }
}
