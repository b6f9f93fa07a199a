package androidx.fragment.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stands in for androidx.fragment.app.DialogFragment, with the members the app's dialogs use:
 * show attaches the fragment to the activity, creates the dialog, shows it and calls onStart; every
 * dismissal reaches onDismiss. The real class needs the fragment, lifecycle and activity AARs, and
 * its dialogs are built and shown through a FragmentManager.
 */
public abstract class DialogFragment implements DialogInterface.OnDismissListener {
    public Bundle arguments;
    public String tag;
    public Dialog dialog;
    public boolean called;
    public FragmentActivity host;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public FragmentActivity getActivity() {
        return host;
    }

    public Context requireContext() {
        return host;
    }

    public void onAttach(Activity activity) {
        called = true;
    }

    public abstract Dialog onCreateDialog();

    public void onStart() {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    public void show(final FragmentActivity manager, String tag) {
        this.tag = tag;
        this.host = manager;
        manager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onAttach(manager);
                dialog = onCreateDialog();
                dialog.setOnDismissListener(DialogFragment.this);
                dialog.show();
                onStart();
            }
        });
    }

    public void dismissInternal(boolean allowStateLoss, boolean fromOnDismiss) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
