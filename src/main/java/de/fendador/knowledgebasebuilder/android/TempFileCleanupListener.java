/*
 * Deletes a temporary database file and its journal, WAL and shared-memory companions when the
 * dialog it is attached to is dismissed, whichever button closed it.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

import java.io.File;

public final class TempFileCleanupListener implements DialogInterface.OnDismissListener {

    public final File tempFile;

    public TempFileCleanupListener(File tempFile) {
        this.tempFile = tempFile;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Missing files are skipped, so this is harmless after Undo has already moved the backup
        // away.
        DatabaseImporter.deleteDatabaseFiles(tempFile);
    }
}
