/*
 * Undo button for a merge import. It moves the pre-import backup back over the app database,
 * reloads it, and restores the unsaved-changes flag captured before the import. It does nothing if
 * the backup is already gone. If the move fails, it reopens the stored database and shows the
 * error.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.DialogInterface;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public final class RestoreBackupListener implements DialogInterface.OnClickListener {

    public final File backupFile;
    public final boolean wasModified;
    public final DatabaseImporter importer;

    public RestoreBackupListener(DatabaseImporter importer, File backupFile, boolean wasModified) {
        this.backupFile = backupFile;
        this.wasModified = wasModified;
        this.importer = importer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity context = importer.activity;
        JSInterface jsInterface = importer.jsInterface;
        if (!backupFile.exists()) {
            return;
        }
        File restoreTarget = new File(
                jsInterface.activity.getApplicationContext().getFilesDir(),
                "knowledgebase.kdbx");
        // The open database is closed before its file is replaced, the same order the import swap
        // uses.
        JSInterface.closeDatabase();
        try {
            DatabaseImporter.moveFile(backupFile, restoreTarget);
        } catch (IOException e) {
            jsInterface.reopenStoredDatabase();
            jsInterface.showMessage(new MessageFormat(
                    context.getString(R.string.import_failed))
                    .format(new Object[]{e.getMessage()}));
            return;
        }
        jsInterface.loadLocalDatabase(false, false, true);
        // Undoes the setModified(true) applied after the import by restoring the state captured
        // before it.
        jsInterface.setModified(wasModified);
        jsInterface.updateSaveBtn();
        jsInterface.showMessage(context.getString(R.string.import_undone));
    }
}
