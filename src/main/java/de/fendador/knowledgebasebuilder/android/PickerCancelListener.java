package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

/**
 * Cancel button of a FileSelectDialog: reports null directory and name to onFileSelected.
 */
public final class PickerCancelListener implements DialogInterface.OnClickListener {

    public final FileSelectDialog dialog;

    public PickerCancelListener(FileSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.callback.onFileSelected(this.dialog.tag, null, null);
    }
}
