package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved back stack entry of a ParcelableState; it carries no data of its own.
 */
public final class Detail implements Parcelable {
    public static final Parcelable.Creator<Detail> CREATOR = new Parcelable.Creator<Detail>() {
        @Override
        public Detail createFromParcel(Parcel parcel) {
            return new Detail();
        }

        @Override
        public Detail[] newArray(int n) {
            return new Detail[n];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
    }
}
