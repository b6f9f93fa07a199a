/*
 * Shows a confirmation alert for a preset directory and file name taken from the fragment
 * arguments, and reports that pair to a FileChooserCallback host when confirmed. onAttach must
 * fill the fields before onCreateDialog formats the message with file name, directory and a
 * tooltip string as {0}, {1} and {2}. onStart makes the links in the message tappable and replaces
 * the OK button's handler on the button view, so the alert no longer closes by itself. If the file
 * already exists, a second alert asks before overwriting. Cancel is handled by SaveCancelListener,
 * and each dismissal calls onDismissed.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.Format;
import java.text.MessageFormat;

import unnamed.Assertions;

public class SaveConfirmDialog extends DialogFragment {

    public int titleRes;
    public int messageRes;
    public int iconRes;
    public int cancelCaption;
    public int okCaption;

    public String dirPath;
    public String fileName;

    public FileChooserDialog.FileChooserCallback callback;

    @Override
    public final void onAttach(Activity activity) {
        called = true;

        // Only a host implementing FileChooserCallback is accepted; otherwise Assertions.fail is
        // called. A missing int argument reads as 0, and a missing string as null.
        if (activity instanceof FileChooserDialog.FileChooserCallback) {
            this.callback = (FileChooserDialog.FileChooserCallback) activity;
            Bundle args = this.arguments;

            this.okCaption = args.getInt("captionOK");
            this.cancelCaption = args.getInt("captionCancel");
            this.titleRes = args.getInt("popupTitle");
            this.messageRes = args.getInt("messageText");
            this.iconRes = args.getInt("iconPopup");
            this.dirPath = args.getString("fileDir");
            this.fileName = args.getString("fileName");
            return;
        }
        Assertions.fail("Activity must implement fragment's callbacks.");
    }

    @Override
    public final Dialog onCreateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        builder.setIcon(this.iconRes);
        builder.setTitle(this.titleRes);
        Format formatter = new MessageFormat(
                this.getActivity().getString(this.messageRes));
        // Example: a template "Save {0} in {1}. {2}" with fileName "a.kbb" and dirPath "/x" gives
        // "Save a.kbb in /x. " followed by the tooltip text; Linkify then needs this Spannable to
        // add the links.
        SpannableString message = new SpannableString(formatter.format(new Object[]{fileName,dirPath,this.getActivity().getString(R.string.cloudtooltip)}));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        builder.setMessage(message);
        // Placeholder only; onStart installs the handler that checks for an existing file.
        builder.setPositiveButton(this.okCaption, new NoOpClickListener());
        builder.setNegativeButton(this.cancelCaption, new SaveCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);

        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // With no dialog, neither link handling nor the OK handler is set up.
        final AlertDialog dialog = (AlertDialog)this.dialog;

        if (dialog != null) {
            TextView msg = dialog.findViewById(android.R.id.message);
            // Without LinkMovementMethod, the links added by Linkify are shown but cannot be
            // tapped.
            if (msg != null){
                msg.setMovementMethod(LinkMovementMethod.getInstance());
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remember which savefile has been picked
                    final String dirPath = SaveConfirmDialog.this.dirPath;
                    final String fileName = SaveConfirmDialog.this.fileName;
                    // Both values come unchanged from the arguments, so a null fileName or dirPath
                    // reaches this File constructor as given.
                    File file = new File(dirPath, fileName);
                    if (file.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaveConfirmDialog.this.getActivity());
                        String message = new MessageFormat(
                                SaveConfirmDialog.this.getActivity().getString(R.string.fileexistsmessagetemplate))
                                .format(new Object[]{fileName});
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.overwritefilecaption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Overwrite confirmed: this dialog closes and the preset pair is
                                // reported with cancelled false.
                                SaveConfirmDialog.this.dismissInternal(false, false);
                                SaveConfirmDialog.this.callback.onPathChosen(SaveConfirmDialog.this.tag, dirPath, fileName, false);
                            }
                        });
                        builder.setNegativeButton(R.string.cancelfilecaption, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining reports empty strings with cancelled false and leaves
                                // this dialog open, so OK can be pressed again or the dialog
                                // cancelled.
                                SaveConfirmDialog.this.callback.onPathChosen(SaveConfirmDialog.this.tag, "", "", false);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // file does not exist; do not ask for confirmation
                        SaveConfirmDialog.this.dismissInternal(false, false);
                        // Reported only after the explicit dismissal, which is needed because the
                        // replaced listener no longer closes the alert.
                        SaveConfirmDialog.this.callback.onPathChosen(SaveConfirmDialog.this.tag, dirPath, fileName, false);
                    }
                }
            });
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after a confirm, a cancel or any other close, so the host hears of every dismissal
        // through onDismissed.
        this.callback.onDismissed();
    }
}
