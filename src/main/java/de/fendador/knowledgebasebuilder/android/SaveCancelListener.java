package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

public final class SaveCancelListener implements DialogInterface.OnClickListener {

    public final SaveConfirmDialog host;

    public SaveCancelListener(SaveConfirmDialog host) {
        this.host = host;
    }

    /**
     * Ignores which button fired and always reports the host's tag with two empty strings
     * and true.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        host.callback.onPathChosen(host.tag, "", "", true);
    }
}
