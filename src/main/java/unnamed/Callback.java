package unnamed;

/**
 * Told when a task has completed.
 */
public interface Callback {
    void onComplete(Task task);
}
