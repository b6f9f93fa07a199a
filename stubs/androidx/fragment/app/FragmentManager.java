package androidx.fragment.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.HashMap;

import unnamed.FragmentBackHandler;

/**
 * Stand-in for androidx.fragment.app.FragmentManager (the copies use its internals): parent
 * fragment, host context, lifecycle dispatcher, pending IntentSender launches and the active
 * fragments by who.
 */
public class FragmentManager {
    public Fragment parent;
    public FragmentHost fragmentHost;
    public final FragmentBackHandler dispatcher = new FragmentBackHandler(this);
    public final ArrayDeque<PendingLaunch> pendingFragmentResult = new ArrayDeque<>();
    public final FragmentStore fragmentStore = new FragmentStore();

    /** The back-stack entry type that ItemListener receives. */
    public interface BackStackEntry {
    }

    /** The host the fragments live in. */
    public static class FragmentHost {
        public Context context;
    }

    /** The active fragments, by who. */
    public static final class FragmentStore {
        public final HashMap<String, Fragment> active = new HashMap<>();

        public Fragment findFragmentByWho(String who) {
            return active.get(who);
        }
    }

    /** A fragment that started an IntentSender for a result, with its request code. */
    public static final class PendingLaunch implements Parcelable {
        public final String mWho;
        public final int mRequestCode;

        public PendingLaunch(String who, int requestCode) {
            mWho = who;
            mRequestCode = requestCode;
        }

        public static final Parcelable.Creator<PendingLaunch> CREATOR = new Parcelable.Creator<PendingLaunch>() {
            @Override
            public PendingLaunch createFromParcel(Parcel in) {
                return new PendingLaunch(in.readString(), in.readInt());
            }

            @Override
            public PendingLaunch[] newArray(int size) {
                return new PendingLaunch[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mWho);
            dest.writeInt(mRequestCode);
        }
    }
}
