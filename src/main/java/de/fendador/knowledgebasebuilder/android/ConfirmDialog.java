/*
 * Builds a top-aligned alert from values that onAttach copies out of the fragment arguments, so
 * onAttach must run before onCreateDialog reads those fields. The message template gets file name,
 * directory and a tooltip string as arguments {0}, {1} and {2}, and web addresses in it are made
 * into links. The OK button gets a no-op listener at build time, and onStart replaces it on the
 * button view. Because of that replacement the alert no longer closes by itself, so the handler
 * dismisses it explicitly before reporting the pair. Cancel reports nulls through
 * ConfirmCancelListener, and each dismissal calls onSelectionDismissed.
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

import java.text.Format;
import java.text.MessageFormat;

import unnamed.Assertions;

/**
 * Shows a formatted message about a fixed directory and file name, and reports that pair through
 * FileSelectDialog.ChooserCallback when confirmed.
 */
public class ConfirmDialog extends DialogFragment {

    public FileSelectDialog.ChooserCallback callback;

    public int titleRes;
    public int messageRes;
    public int iconRes;
    public int cancelCaption;
    public int okCaption;

    public String dirPath;
    public String fileName;


    @Override
    public final void onAttach(Activity activity) {
        called = true;

        // Only a host implementing ChooserCallback is accepted; otherwise Assertions.fail is
        // called. The keys read below must match the ones the creator puts in the Bundle, and a
        // missing int key reads as 0.
        if (activity instanceof FileSelectDialog.ChooserCallback) {
            this.callback = (FileSelectDialog.ChooserCallback) activity;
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
        // Example: a template "Save {0} to {1}. {2}" with fileName "a.kbb" and dirPath "/x" gives
        // "Save a.kbb to /x. " followed by the tooltip text.
        SpannableString message = new SpannableString(formatter.format(new Object[]{fileName,dirPath,this.getActivity().getString(R.string.cloudtooltip)}));
        // Linkify needs a Spannable, hence the SpannableString; the links become tappable only
        // after onStart sets LinkMovementMethod on the message view.
        Linkify.addLinks(message, Linkify.WEB_URLS);
        builder.setMessage(message);
        // Placeholder only; the working OK handler is installed in onStart, once the button view
        // exists.
        builder.setPositiveButton(this.okCaption, new NoOpClickListener());
        builder.setNegativeButton(this.cancelCaption, new ConfirmCancelListener(this));

        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);

        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // With no dialog, no handlers are installed.
        final AlertDialog dialog = (AlertDialog)this.dialog;

        if (dialog != null) {
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) {
                msg.setMovementMethod(LinkMovementMethod.getInstance());
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // remember which savefile has been picked
                    final String dirPath = ConfirmDialog.this.dirPath;
                    final String fileName = ConfirmDialog.this.fileName;
                    // everything confirmed
                    ConfirmDialog.this.dismissInternal(false, false);
                    ConfirmDialog.this.callback.onFileSelected(ConfirmDialog.this.tag, dirPath, fileName);
                }
            });
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on confirm, cancel and any other close, so the host hears of every dismissal,
        // including one after onFileSelected.
        this.callback.onSelectionDismissed();
    }
}
