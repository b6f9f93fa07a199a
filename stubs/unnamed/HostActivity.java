package unnamed;

import android.app.Activity;

/**
 * Stands in for androidx.fragment.app.FragmentActivity: the activity that hosts the dialogs
 * (BaseDialogFragment). The activity itself serves as the fragment manager the dialogs are shown
 * with.
 */
public class HostActivity extends Activity {

    public HostActivity getSupportFragmentManager() {
        return this;
    }
}
