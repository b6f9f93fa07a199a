package unnamed;

/**
 * Stand-in for the task androidx.core's ResourcesCompat.FontCallback posts to the main thread; as
 * ResourceCache creates it, it carries nothing and does nothing.
 */
public final class MainThreadTask implements Runnable {
    @Override
    public void run() {
    }
}
