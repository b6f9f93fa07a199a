/*
 * Callbacks for a back stack entry being added or removed.
 */
package unnamed;

import androidx.fragment.app.FragmentManager;

public interface ItemListener {
    void onItemAdded(FragmentManager.BackStackEntry entry);
    void onItemRemoved(FragmentManager.BackStackEntry entry);
}
