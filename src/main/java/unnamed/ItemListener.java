package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * Called once for each entry added and once for each entry removed.
 */
public interface ItemListener {
    void onItemAdded(FragmentManager.b entry);
    void onItemRemoved(FragmentManager.b entry);
}
