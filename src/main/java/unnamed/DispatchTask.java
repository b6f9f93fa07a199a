package unnamed;

/**
 * Hands a completed task to the dispatcher's callback, on the dispatcher's executor.
 */
public final class DispatchTask implements Runnable {
    public final ExecutorDispatcher dispatcher;
    public final Task task;

    public DispatchTask(ExecutorDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (dispatcher.lock) {
            if (dispatcher.callback != null) {
                dispatcher.callback.onComplete(task);
            }
        }
    }
}
