/*
 * Fallback step of a ResultCallback: when the earlier step reports false, it opens the stored file
 * through a file uri via loadDatabaseFromUri, and a true result does nothing.
 */
package de.fendador.knowledgebasebuilder.android;

import android.net.Uri;

import java.io.File;

public final class FileUriCallback implements JSInterface.ResultCallback {

    public final File file;
    public final JSInterface owner;

    public FileUriCallback(JSInterface owner, File file) {
        this.file = file;
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean result) {
        if (!result) {
            // open by file uri
            Uri uri = Uri.fromFile(file);
            owner.loadDatabaseFromUri(uri, true, false);
        }
    }
}
