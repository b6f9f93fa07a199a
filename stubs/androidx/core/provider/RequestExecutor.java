package androidx.core.provider;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for androidx.core's RequestExecutor, which the library keeps package-private.
 */
public final class RequestExecutor {

    /**
     * Stand-in for androidx.core's RequestExecutor.DefaultThreadFactory: background-priority threads
     * for font loading.
     */
    public static final class DefaultThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "fonts");
        }
    }
}
