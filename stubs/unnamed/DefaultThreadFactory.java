package unnamed;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for androidx.core's RequestExecutor.DefaultThreadFactory: background-priority threads
 * for font loading.
 */
public final class DefaultThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, "fonts");
    }
}
