package unnamed;

/**
 * Receives the result of an activity launched for a result.
 */
public interface ResultListener<T> {
    void onResult(T result);
}
