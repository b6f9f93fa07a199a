package androidx.fragment.app;

import android.app.Activity;

/**
 * Stands in for androidx.fragment.app.FragmentActivity: the activity that hosts the dialogs
 * (DialogFragment). The activity itself serves as the fragment manager the dialogs are shown
 * with. The real class needs the fragment, lifecycle and activity AARs.
 */
public class FragmentActivity extends Activity {

    public FragmentActivity getSupportFragmentManager() {
        return this;
    }
}
