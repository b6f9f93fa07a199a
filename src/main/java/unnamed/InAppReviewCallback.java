/*
 * Binder callback for the in-app review service that keeps the service client, the task to
 * complete and a logger tagged for install requests.
 */
package unnamed;

public final class InAppReviewCallback extends ReviewServiceCallbackStub {
    public final PlayCoreLogger installCallback;
    public final TaskCompletionSource reviewTask;
    public final ReviewServiceClient reviewService;

    public InAppReviewCallback(ReviewServiceClient reviewService, TaskCompletionSource reviewTask) {
        this.installCallback = new PlayCoreLogger("OnRequestInstallCallback");
        this.reviewService = reviewService;
        // attachInterface makes this object the local implementation returned for that interface
        // descriptor.
        this.attachInterface(this, "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback");
        this.reviewTask = reviewTask;
    }
}
