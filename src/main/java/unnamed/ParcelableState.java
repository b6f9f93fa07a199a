/*
 * Carries string lists, back stack entries, a version number, a title, details and pending
 * launches across a Parcel. writeToParcel and CREATOR.createFromParcel handle the fields in one
 * fixed order, because a Parcel is read back in sequence with no field names.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public final class ParcelableState implements Parcelable {
    public ArrayList<String> labels;
    public ArrayList<String> notes;
    public BackStackState[] entries;
    public int version;
    public String title;
    public ArrayList<String> tags;
    public ArrayList<Detail> details;
    public ArrayList<FragmentManager.PendingLaunch> children;
    public static final Parcelable.Creator<ParcelableState> CREATOR = new Parcelable.Creator<ParcelableState>() {
        @Override
        public ParcelableState createFromParcel(Parcel parcel) {
            // The defaults set right after this are overwritten by the reads that follow.
            ParcelableState state = new ParcelableState(0);
            state.title = null;
            state.tags = new ArrayList<>();
            state.details = new ArrayList<>();
            state.labels = parcel.createStringArrayList();
            state.notes = parcel.createStringArrayList();
            // Reading through BackStackState.CREATOR matches the writeTypedArray call in
            // writeToParcel.
            state.entries = parcel.createTypedArray(BackStackState.CREATOR);
            state.version = parcel.readInt();
            state.title = parcel.readString();
            state.tags = parcel.createStringArrayList();
            state.details = parcel.createTypedArrayList(Detail.CREATOR);
            state.children = parcel.createTypedArrayList(FragmentManager.PendingLaunch.CREATOR);
            return state;
        }

        @Override
        public ParcelableState[] newArray(int n) {
            return new ParcelableState[n];
        }
    };

    /**
     * Starts with empty tags and details lists; the other fields stay null or zero.
     */
    public ParcelableState() {
        title = null;
        tags = new ArrayList<>();
        details = new ArrayList<>();
    }

    // Leaves every field unset; the caller fills them in.
    public ParcelableState(int ignored) {
    }

    @Override
    public final int describeContents() {
        // Zero means the contents hold no file descriptors or other special objects.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // A new field must go in at the same position in createFromParcel.
        parcel.writeStringList(labels);
        parcel.writeStringList(notes);
        parcel.writeTypedArray(entries, flags);
        parcel.writeInt(version);
        parcel.writeString(title);
        parcel.writeStringList(tags);
        parcel.writeTypedList(details);
        parcel.writeTypedList(children);
    }
}
