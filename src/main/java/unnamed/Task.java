package unnamed;

/**
 * The task a TaskCompletionSource completes: once completed it holds a result or an exception.
 */
public final class Task {
    public final Object lock = new Object();
    public boolean completed;
    public Exception exception;
    public TaskResult result;
    public final Object drainer = new CallbackQueueDrainer();
}
