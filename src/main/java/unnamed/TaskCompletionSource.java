package unnamed;

public final class TaskCompletionSource<TResult> {
    public final Task task = new Task();

    /**
     * Only the first setException or setResult call completes the task. Later calls return with no
     * effect.
     */
    public final void setException(Exception exception) {
        Task task = this.task;
        Task task2 = task;
        // The flag is checked and set under the lock, and callbacks are drained only after the
        // lock is released.
        synchronized (task2.lock) {
            if (task2.completed) {
                return;
            }
            task2.completed = true;
            task2.exception = exception;
        }
        ((CallbackQueueDrainer) task.drainer).drainCallbacks(task);
    }

    public final void setResult(TaskResult taskResult) {
        Task task = this.task;
        Task task2 = task;
        synchronized (task2.lock) {
            if (task2.completed) {
                return;
            }
            task2.completed = true;
            task2.result = taskResult;
        }
        ((CallbackQueueDrainer) task.drainer).drainCallbacks(task);
    }
}
