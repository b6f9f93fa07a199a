/*
 * When the preceding step reports false, this posts to the UI thread a request for the system
 * folder picker, started with request code 8 so the activity can recognise its result; a true
 * result does nothing.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

public final class OpenDocumentTreeAction implements JSInterface.ResultCallback {

    public final JSInterface owner;

    public OpenDocumentTreeAction(JSInterface owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean result) {
        if (!result) {
            this.owner.activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // EXTRA_INITIAL_URI exists only from API level 26 (O), so older devices open
                    // the picker at its default location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // start in the Documents folder of the primary storage
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments"));
                    }
                    try {
                        owner.activity.startActivityForResult(intent, 8);
                    } catch (ActivityNotFoundException e) {
                        // A device with no app able to pick a folder shows a message instead of a
                        // picker.
                        owner.showMessage(owner.activity.getString(R.string.no_folder_picker));
                    }
                }
            });
        }
    }
}
