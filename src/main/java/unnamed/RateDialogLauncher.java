/*
 * Shows a three-button dialog over the activity: the positive button opens the store page for this
 * package, the neutral one only closes the dialog, and the negative one stops future prompts.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.fendador.knowledgebasebuilder.android.MainActivity;
import de.fendador.knowledgebasebuilder.android.R;

/**
 * Asks for a rating in the store: rate opens the app's store page, later asks again after the next
 * interval, never turns the prompt off for good (prefs "ratedialog" key "disabled").
 */
public final class RateDialogLauncher implements Runnable {
    public final MainActivity activity;

    public RateDialogLauncher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        new AlertDialog.Builder(activity).setTitle(R.string.title).setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A device with no app for market: links throws
                            // ActivityNotFoundException, which is caught so the tap just closes
                            // the dialog.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store app
                        }
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The static flag stops prompts in the running process, and the commit
                        // writes the same flag to the "ratedialog" preferences synchronously so it
                        // is stored.
                        RatePromptState.disabled = true;
                        activity.getSharedPreferences("ratedialog", 0).edit().putBoolean("disabled", true).commit();
                    }
                }).show();
    }
}
