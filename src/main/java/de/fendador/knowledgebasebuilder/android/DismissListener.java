/*
 * Dialog button listener that does nothing, so a click only closes the dialog.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
