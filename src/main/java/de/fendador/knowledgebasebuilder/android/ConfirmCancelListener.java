/*
 * Negative-button handler for a ConfirmDialog that passes the dialog's tag, a null directory and a
 * null file name to onFileSelected, so the host gets no choice.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

public final class ConfirmCancelListener implements DialogInterface.OnClickListener {

    public final ConfirmDialog dialog;

    public ConfirmCancelListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.callback.onFileSelected(this.dialog.tag, null, null);
    }
}
