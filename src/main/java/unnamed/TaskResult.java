package unnamed;

/**
 * The result a review task completes with.
 */
public final class TaskResult {
}
