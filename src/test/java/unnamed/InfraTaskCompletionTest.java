/*
 * Checks TaskCompletionSource and CallbackQueueDrainer. After a task completes, further setResult
 * or setException calls change nothing. Draining hands the task to each queued dispatcher and
 * empties the queue, so a second drain delivers nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The Play Core task pieces: the first completion wins; queued callbacks get the task once. */
public class InfraTaskCompletionTest {

    @Test
    public void firstResultWinsOverLaterResultOrException() {
        TaskCompletionSource<TaskResult> source = new TaskCompletionSource<>();
        TaskResult first = new TaskResult();
        source.setResult(first);
        // Both late calls are ignored because the task already holds its first result.
        source.setException(new IllegalStateException("late"));
        source.setResult(new TaskResult());
        assertTrue(source.task.completed);
        assertSame(first, source.task.result);
        assertNull(source.task.exception);

        TaskCompletionSource<TaskResult> failed = new TaskCompletionSource<>();
        Exception declined = new IllegalStateException("declined");
        failed.setException(declined);
        // The same holds for an exception set first: a later result does not replace it.
        failed.setResult(new TaskResult());
        assertSame(declined, failed.task.exception);
        assertNull(failed.task.result);
    }

    @Test
    public void drainerHandsTheTaskToEachQueuedCallbackOnce() {
        ArrayList<Task> completed = new ArrayList<>();
        CallbackQueueDrainer drainer = new CallbackQueueDrainer(null, null);
        // Runnable::run executes the callback inline, so completions are recorded synchronously
        // during the drain.
        drainer.pendingCallbacks.add(new ExecutorDispatcher(Runnable::run, completed::add));
        drainer.pendingCallbacks.add(new ExecutorDispatcher(Runnable::run, completed::add));
        Task task = new Task();
        drainer.drainCallbacks(task);
        drainer.drainCallbacks(task);
        // The count is 2, not 4, because the second drain finds the queue empty.
        assertEquals(2, completed.size());
        assertSame(task, completed.get(0));
        assertTrue(drainer.pendingCallbacks.isEmpty());
    }
}
