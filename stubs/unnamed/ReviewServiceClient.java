package unnamed;

/**
 * Stand-in for the Play store's in-app review service. It never binds to the store and always
 * declines: the review task fails.
 */
public final class ReviewServiceClient {
    public void requestInAppReview(TaskCompletionSource<?> task) {
        task.setException(new IllegalStateException("In-app review is not available"));
    }
}
