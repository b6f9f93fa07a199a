package androidx.fragment.app;

import android.content.Intent;

/**
 * Stand-in for androidx.fragment.app.Fragment (the fragment-state copies read its internal who and
 * parent manager): only the members they use.
 */
public class Fragment {
    public String mWho = java.util.UUID.randomUUID().toString();
    public FragmentManager mFragmentManager;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public final FragmentManager getParentFragmentManager() {
        return mFragmentManager;
    }
}
