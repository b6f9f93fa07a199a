/*
 * Shuts an executor down and blocks until it terminates. On the first interrupt it escalates to
 * shutdownNow, and it restores the thread's interrupt flag afterwards.
 */
package unnamed;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtils {
    public static void shutdownAndAwait(ExecutorService pool) {
        // On newer API levels the common ForkJoinPool is left alone, since it ignores shutdown.
        if (Build.VERSION.SDK_INT > 23 && pool == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = pool.isTerminated();
        if (!terminated) {
            pool.shutdown();
            boolean interrupted = false;
            // Waits in one-day slices. Later interrupts are absorbed, and only the first one
            // triggers shutdownNow.
            while (!terminated) {
                try {
                    terminated = pool.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        pool.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
