/*
 * Holds the state of one fragment transaction: an ordered list of per-fragment operations plus its
 * back-stack flag, transition, name, bread-crumb titles, shared-element name lists and reordering
 * flag. Each FragmentOp records a command number, the fragment it acts on, a removed flag, four
 * animation ids and an old and new state enum. The class is abstract and declares no methods of
 * its own.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * A fragment transaction: its ops and the settings a BackStackState saves.
 */
public abstract class TransactionBase {
    public final ArrayList<FragmentOp> ops = new ArrayList<>();
    public boolean addToBackStack;
    public int transition;
    public String name;
    public int breadCrumbTitleRes;
    public CharSequence breadCrumbTitleText;
    public int breadCrumbShortTitleRes;
    public CharSequence breadCrumbShortTitleText;
    public ArrayList<String> sharedElementSourceNames;
    public ArrayList<String> sharedElementTargetNames;
    public boolean reorderingAllowed;

    /**
     * One operation of a transaction on one fragment.
     */
    public static final class FragmentOp {
        public int cmd;
        public Fragment fragment;
        public boolean removed;
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        public Enum<?> oldState;
        public Enum<?> newState;
    }
}
