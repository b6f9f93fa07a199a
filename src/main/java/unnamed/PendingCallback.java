package unnamed;

/**
 * A callback waiting in a CallbackQueueDrainer for its task to complete.
 */
public interface PendingCallback {
    void dispatch(Task task);
}
