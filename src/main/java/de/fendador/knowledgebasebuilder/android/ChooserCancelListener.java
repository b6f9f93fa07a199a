/*
 * Negative-button handler for a FileChooserDialog that reports cancellation to the chooser's
 * callback with the chooser's tag, an empty directory and name, and cancelled set to true.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

public final class ChooserCancelListener implements DialogInterface.OnClickListener {

    public final FileChooserDialog chooser;

    public ChooserCancelListener(FileChooserDialog chooser) {
        this.chooser = chooser;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.chooser.callback.onPathChosen(this.chooser.tag, "", "", true);
    }
}
