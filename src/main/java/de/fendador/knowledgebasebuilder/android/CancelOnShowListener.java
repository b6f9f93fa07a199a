/*
 * Wires the import progress dialog's negative button, once the dialog is shown, to request
 * cancellation. A click sets the cancelled flag that the background import polls, disables the
 * button so it cannot fire twice, and shows a cancelling message.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public final class CancelOnShowListener implements DialogInterface.OnShowListener {

    public final DatabaseImporter.ImportProgress progress;

    public CancelOnShowListener(DatabaseImporter.ImportProgress progress) {
        this.progress = progress;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // getButton returns the button only after show, which is why this runs in the show
        // listener. Setting its click listener replaces the dialog's default dismiss-on-click, so
        // the dialog stays up until the import actually stops.
        progress.dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        progress.cancelled = true;
                        view.setEnabled(false);
                        progress.messageView.setText(R.string.import_cancelling);
                    }
                });
    }
}
