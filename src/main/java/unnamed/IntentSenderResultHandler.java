/*
 * Delivers an activity result to the fragment that started the matching IntentSender: onResult
 * takes the oldest pending launch from the fragment manager's queue, finds the fragment by its
 * mWho, and calls its onActivityResult with the stored request code. Results pair with launches
 * strictly first in, first out; an empty queue or a fragment no longer found is logged and the
 * result dropped.
 */
package unnamed;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Handler for IntentSender results
 */
public final class IntentSenderResultHandler implements ResultListener<ActivityResult> {
    public IntentSenderResultHandler(final FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public final FragmentManager mFragmentManager;

    @Override
    public final void onResult(ActivityResult result) {
        final FragmentManager fragmentManager = this.mFragmentManager;
        final FragmentManager.PendingLaunch pendingResult =
                fragmentManager.pendingFragmentResult.pollFirst();
        if (pendingResult == null) {
            Log.w(TAG, "No IntentSenders were started for " + this);
            return;
        }
        final String who = pendingResult.mWho;
        final int requestCode = pendingResult.mRequestCode;
        final Fragment fragment = fragmentManager.fragmentStore.findFragmentByWho(who);
        if (fragment == null) {
            Log.w(TAG, "Intent Sender result delivered for unknown Fragment "
                    + who);
            return;
        }
        fragment.onActivityResult(requestCode, result.resultCode, result.data);
    }

    private static final String TAG = "FragmentManager";
}
