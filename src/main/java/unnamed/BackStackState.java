/*
 * Flattens a back stack record into int arrays, strings and char sequences so it can be written to
 * and read back from a Parcel. The record constructor packs each op into six ints of opData,
 * records each op's fragment by its mWho string, and stores lifecycle states as enum ordinals. The
 * Parcel constructor and writeToParcel must handle fields in exactly the same order, and CREATOR
 * routes unparceling through the Parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * State for a single BackStackRecord. This state is all raw data; no live
 * objects that it points to must be kept aside from strings.
 */
public final class BackStackState implements Parcelable {

    /**
     * Six ints per op, in order: cmd, removed flag (1 or 0), enterAnim, exitAnim, popEnterAnim,
     * popExitAnim; op n starts at index 6n.
     */
    public final int[] opData;

    /**
     * Parallel to the ops: entry n holds the mWho of op n's fragment, or null when that op has no
     * fragment.
     */
    public final ArrayList<String> fragmentWhos;

    public final int[] oldStates;

    public final int[] newStates;

    public final int transition;

    public final String name;

    public final int index;

    public final int breadCrumbTitleRes;

    public final CharSequence breadCrumbTitleText;

    public final int breadCrumbShortTitleRes;

    public final CharSequence breadCrumbShortTitleText;

    public final ArrayList<String> sharedElementSourceNames;

    public final ArrayList<String> sharedElementTargetNames;

    public final boolean reorderingAllowed;

    public BackStackState(BackStackRecord bse) {
        final int numOps = bse.ops.size();
        opData = new int[numOps * 6];

        // Only records added to the back stack may be saved; if Assertions.fail returns instead of
        // throwing, the throw null still stops construction with a NullPointerException.
        if (!bse.addToBackStack) {
            Assertions.fail("Not on back stack");
            throw null;
        }

        fragmentWhos = new ArrayList<String>(numOps);
        oldStates = new int[numOps];
        newStates = new int[numOps];

        int pos = 0;
        for (int opNum = 0; opNum < numOps; opNum++) {
            TransactionBase.FragmentOp op = bse.ops.get(opNum);

            // Example: op 2 starts at pos 12 and fills opData[12] through opData[17].
            int dataPos = pos;
            opData[dataPos++] = op.cmd;
            Fragment f = op.fragment;
            fragmentWhos.add(f != null ? f.mWho : null);
            opData[dataPos++] = op.removed ? 1 : 0;
            opData[dataPos++] = op.enterAnim;
            opData[dataPos++] = op.exitAnim;
            opData[dataPos++] = op.popEnterAnim;
            opData[dataPos++] = op.popExitAnim;
            // Enum ordinals are stored, so the enum order must not change between saving and
            // restoring.
            oldStates[opNum] = op.oldState.ordinal();
            newStates[opNum] = op.newState.ordinal();
            pos += 6;
        }

        transition = bse.transition;
        name = bse.name;
        index = bse.index;
        breadCrumbTitleRes = bse.breadCrumbTitleRes;
        breadCrumbTitleText = bse.breadCrumbTitleText;
        breadCrumbShortTitleRes = bse.breadCrumbShortTitleRes;
        breadCrumbShortTitleText = bse.breadCrumbShortTitleText;
        // The name lists are assigned by reference, so this state and the record share the same
        // list objects.
        sharedElementSourceNames = bse.sharedElementSourceNames;
        sharedElementTargetNames = bse.sharedElementTargetNames;
        reorderingAllowed = bse.reorderingAllowed;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    public BackStackState(Parcel in) {
        opData = in.createIntArray();
        fragmentWhos = in.createStringArrayList();
        oldStates = in.createIntArray();
        newStates = in.createIntArray();
        transition = in.readInt();
        name = in.readString();
        index = in.readInt();
        breadCrumbTitleRes = in.readInt();
        breadCrumbTitleText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        breadCrumbShortTitleRes = in.readInt();
        breadCrumbShortTitleText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        sharedElementSourceNames = in.createStringArrayList();
        sharedElementTargetNames = in.createStringArrayList();
        // The boolean travels as an int, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        reorderingAllowed = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(opData);
        dest.writeStringList(fragmentWhos);
        dest.writeIntArray(oldStates);
        dest.writeIntArray(newStates);
        dest.writeInt(transition);
        dest.writeString(name);
        dest.writeInt(index);
        dest.writeInt(breadCrumbTitleRes);
        // Char sequences go through TextUtils so styled text keeps its spans where possible;
        // reading pairs this with CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(breadCrumbTitleText, dest, 0);
        dest.writeInt(breadCrumbShortTitleRes);
        TextUtils.writeToParcel(breadCrumbShortTitleText, dest, 0);
        dest.writeStringList(sharedElementSourceNames);
        dest.writeStringList(sharedElementTargetNames);
        dest.writeInt(reorderingAllowed ? 1 : 0);
    }

    public static final Parcelable.Creator<BackStackState> CREATOR =
            new Parcelable.Creator<BackStackState>() {
                @Override
                public BackStackState createFromParcel(Parcel in) {
                    return new BackStackState(in);
                }

                @Override
                public BackStackState[] newArray(int size) {
                    return new BackStackState[size];
                }
            };
}
