package unnamed;

/**
 * Runs the tasks an ExecutorDispatcher posts.
 */
public interface TaskExecutor {
    void execute(Runnable task);
}
