/*
 * Wraps a Runnable as a Choreographer frame callback, running it on each posted frame and ignoring
 * the frame time.
 */
package unnamed;

import android.view.Choreographer;

public final class FrameCallbackRunner implements Choreographer.FrameCallback {

    public final Runnable task;

    public FrameCallbackRunner(Runnable task) {
        this.task = task;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.task.run();
    }
}
