/*
 * Callback with one no-argument method, onProgress.
 */
package unnamed;

public interface ProgressCallback<T> {
    void onProgress();
}
