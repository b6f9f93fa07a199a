package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the Play in-app review service's callback Binder stub
 * (IInAppReviewServiceCallback.Stub), which InAppReviewCallback extends.
 */
public abstract class ReviewServiceCallbackStub extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
