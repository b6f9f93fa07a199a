/*
 * Imports an archive, either Anki or note-graph, into a fresh SQLite file in the cache directory
 * on a worker thread, then swaps that file in for the app database on the UI thread.
 * showImportOptions lets the user choose a replacing or a merging import. importFile builds the
 * matching importer, shows a progress dialog fed through ImportProgress, and runs the import on a
 * thread named kbb-import. On success the current database is moved to a backup, the new file is
 * moved in and reloaded, and a summary dialog offers Undo for merges. On failure the partial file
 * is deleted and a message is built from the throwable's type. The importing flag blocks a second
 * import until the UI-thread result callback clears it.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;

import unnamed.AnkiImporter;
import unnamed.ImportException;
import unnamed.ImportSource;
import unnamed.Importer;
import unnamed.ListDialogBuilder;
import unnamed.NoteGraphImporter;
import unnamed.ProgressSink;
import unnamed.SqliteItemStore;
import unnamed.StorageFullException;
import unnamed.VisitException;

public final class DatabaseImporter {

    /**
     * Links the importer to the dialog from the worker thread. reportProgress posts view updates
     * to the UI thread, and checkCancelled lets the worker abort. cancelled is volatile because it
     * is written on the UI thread by CancelOnShowListener and read on the worker.
     */
    public final class ImportProgress implements ProgressSink {

        public AlertDialog dialog;
        public ProgressBar progressBar;
        public TextView messageView;
        public volatile boolean cancelled = false;
        /**
         * Written only inside reportProgress, on the thread that reports progress.
         */
        public long lastUpdateMillis = 0;

        public ImportProgress(ImportSource importSource) {
        }

        @Override
        public final void reportProgress(int step, int total) {
            long now = SystemClock.uptimeMillis();
            // Throttles UI posts to one per 200 ms, but the final step always posts. Example: a
            // post at 1000 ms makes a call at 1150 ms skip (150 < 200), while 1210 ms posts again.
            if (now - lastUpdateMillis >= 200L || step >= total) {
                lastUpdateMillis = now;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // After cancellation the cancelling text set by the listener is left in
                        // place instead of being overwritten.
                        if (cancelled) {
                            return;
                        }
                        // A total of zero or less means the size is unknown, so the bar spins and
                        // the text is cleared.
                        if (total <= 0) {
                            progressBar.setIndeterminate(true);
                            messageView.setText("");
                            return;
                        }
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(total);
                        progressBar.setProgress(step);
                        // MessageFormat fills {0} and {1} with step and total, formatting them as
                        // locale-aware numbers, e.g. 1234 may appear as 1,234.
                        messageView.setText(
                                new MessageFormat(activity.getString(R.string.import_progress))
                                        .format(new Object[]{step, total}));
                    }
                });
            }
        }

        @Override
        public final void checkCancelled() throws VisitException {
            if (cancelled) {
                // The UI callback treats VisitException as a user cancellation rather than an
                // error.
                throw new VisitException("cancelled");
            }
        }
    }

    public final MainActivity activity;
    /**
     * Set on the UI thread when an import starts. It is cleared only in the UI-thread result
     * callback, on both the success and the failure path.
     */
    public boolean importing = false;
    public final JSInterface jsInterface;
    /** The shared archive, set by ActivityTask before it calls start(). */
    public ImportSource pendingSource;

    public DatabaseImporter(MainActivity activity, JSInterface jsInterface) {
        this.activity = activity;
        this.jsInterface = jsInterface;
    }

    /**
     * Removes a SQLite database file along with its journal, WAL and shared-memory companions.
     * Missing files and any throwable are skipped, so it can be called on paths that were never
     * created.
     */
    public static void deleteDatabaseFiles(File dbFile) {
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            try {
                File file = new File(dbFile.getPath() + suffix);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Either path leaves target holding the data and, unless copyFile throws, source gone.
     */
    public static void moveFile(File source, File target) throws IOException {
        // Try a rename first; fall back to copy + delete.
        if (source.renameTo(target)) {
            return;
        }
        // An IOException from the copy propagates before the delete, so the source file is left in
        // place.
        JSInterface.copyFile(source.getPath(), target.getPath());
        source.delete();
    }

    /**
     * Shows a closable dialog whose message has its web URLs turned into clickable links.
     */
    public final void showLinkedMessage() {
        String template = activity.getString(R.string.linked_file_missing);
        String param = activity.getString(R.string.linked_file_missing_param);
        String formatted = new MessageFormat(template).format(new Object[]{param});

        SpannableString spannable = new SpannableString(formatted);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(spannable)
                .setPositiveButton(R.string.close, null)
                .show();

        // Linkify only adds spans; the links react to taps only once the message TextView has
        // LinkMovementMethod. That view can be found only after show(), so the lookup must follow
        // it.
        View dialogMessage = dialog.findViewById(android.R.id.message);
        if (dialogMessage instanceof TextView) {
            ((TextView) dialogMessage).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /** Offers the import of the shared archive. */
    public final void start() {
        // showImportOptions reads importSource.name, so pendingSource must already be non-null
        // here.
        showImportOptions(pendingSource);
    }

    /**
     * Does nothing while an import runs. Otherwise it lists two options: a fresh import that
     * replaces the database, or a merge into the existing one.
     */
    public final void showImportOptions(ImportSource importSource) {
        if (importing) {
            return;
        }
        ListDialogBuilder listDialogBuilder = new ListDialogBuilder(activity, importSource.name);
        listDialogBuilder.addItem(
                R.drawable.create_new_document,
                activity.getString(R.string.import_option_new),
                activity.getString(R.string.import_option_new_desc),
                new Runnable() {
                    @Override
                    public final void run() {
                        // A replacing import first asks about unsaved changes. The answer is
                        // posted to the UI thread before importFile runs, because importFile
                        // builds views and dialogs.
                        jsInterface.confirmUnsaved(new JSInterface.ResultCallback() {
                            @Override
                            public final void onResult(boolean cancelled) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (!cancelled) {
                                            importFile(importSource, false, false);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
        listDialogBuilder.addItem(
                R.drawable.add_document,
                activity.getString(R.string.import_option_existing),
                activity.getString(R.string.import_option_existing_desc),
                new Runnable() {
                    @Override
                    public final void run() {
                        // Merging goes straight to importFile without the unsaved-changes prompt.
                        importFile(importSource, true, false);
                    }
                });
        listDialogBuilder.builder.setNegativeButton(R.string.cancel, null);
        listDialogBuilder.show();
    }

    /**
     * When mergeWithExisting is true, the import starts from a copy of the stored database instead
     * of the empty template. titleAsInstruction reaches only the note-graph settings, and both
     * menu options pass false.
     */
    public final void importFile(ImportSource importSource, boolean mergeWithExisting, boolean titleAsInstruction) {
        if (importing) {
            return;
        }
        // Set before any work so a repeated tap cannot start a second import.
        importing = true;

        final Context context = activity;
        String systemLocale = context.getString(R.string.system_default_locale);

        // Build importer
        final Importer importer;
        if (importSource.type == ImportSource.ImportSourceType.ANKI) {
            AnkiImporter.ImportSettings ankiSettings = new AnkiImporter.ImportSettings();
            String lang = "en";
            // Picks the language from the prefix of a localized string: a value starting with de
            // gives de, es gives es, anything else gives en.
            if (systemLocale.toLowerCase(Locale.ROOT).startsWith("de")) lang = "de";
            else if (systemLocale.toLowerCase(Locale.ROOT).startsWith("es")) lang = "es";
            ankiSettings.rootDeckName = context.getString(R.string.anki_default_deck);
            ankiSettings.groupNameFormat = context.getString(R.string.anki_part_format);
            ankiSettings.language = lang;
            importer = new AnkiImporter(context.getApplicationContext(), importSource, ankiSettings);
        } else {
            NoteGraphImporter.ImportSettings noteSettings = new NoteGraphImporter.ImportSettings();
            noteSettings.folderLabel = context.getString(R.string.default_folder_name);
            noteSettings.noteLabel = context.getString(R.string.default_note_name);
            noteSettings.linksLabel = context.getString(R.string.links_label);
            noteSettings.embedsLabel = context.getString(R.string.embeds_label);
            noteSettings.containsLabel = context.getString(R.string.contains_label);
            noteSettings.titleAsInstruction = titleAsInstruction;
            importer = new NoteGraphImporter(context.getApplicationContext(), importSource, noteSettings);
        }

        // Build progress dialog
        final ImportProgress progress = new ImportProgress(importSource);
        // 20 dp converted to pixels, e.g. 60 px at a display density of 3.0. The padding is
        // applied on every side except the bottom.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20f,
                context.getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        progress.progressBar = new ProgressBar(context, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.progressBar.setIndeterminate(true);
        layout.addView(progress.progressBar);
        progress.messageView = new TextView(context);
        layout.addView(progress.messageView);
        int titleRes = importSource.type == ImportSource.ImportSourceType.ANKI
                        ? R.string.import_dialog_title_anki
                        : R.string.import_dialog_title_knf;
        String dialogTitle = new MessageFormat(
                context.getString(titleRes))
                .format(new Object[]{importSource.name});
        // setCancelable(false) stops back presses and outside touches from closing the dialog.
        // Only the negative button, rewired by CancelOnShowListener, can stop the import.
        progress.dialog = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .create();
        progress.dialog.setOnShowListener(new CancelOnShowListener(progress));
        progress.dialog.show();

        // Run import on background thread
        new Thread(new Runnable() {
            @Override
            public final void run() {
                File cacheDirFile = new File(
                        activity.getApplicationContext().getCacheDir(), "import");
                cacheDirFile.mkdirs();
                File target = new File(cacheDirFile, "target.kdb");

                // Clears leftovers from an earlier run so the copy and the open below start from a
                // clean target.
                deleteDatabaseFiles(target);
                deleteDatabaseFiles(new File(cacheDirFile, "backup.kdb"));

                Throwable failure = null;
                SqliteItemStore stats = null;
                try {
                    File source = new File(jsInterface.activity.getApplicationContext().getFilesDir(),
                            "knowledgebase.kdbx");
                    // Require 20 MB of free space, plus the size of the current database when merging.
                    {
                        // Example: a merge with a 30 MB database needs 30 + 10 + 10 = 50 MB usable
                        // in the cache directory, while a fresh import needs 20 MB.
                        long sourceBytes = mergeWithExisting && source.exists() ? source.length() : 0L;
                        long needed = sourceBytes + (10L * 1024 * 1024) + (10L * 1024 * 1024);
                        if (cacheDirFile.getUsableSpace() < needed) {
                            // The UI callback shows an ImportException message as it stands.
                            throw new ImportException(
                                    activity.getString(R.string.import_out_of_memory));
                        }
                    }
                    if (mergeWithExisting) {
                        JSInterface.copyFile(source.getPath(), target.getPath());
                    } else {
                        // A fresh import starts from the empty database shipped as an app asset.
                        jsInterface.copyAssetToFile("db" + File.separator + "empty.kdb", target.getPath());
                    }
                    SqliteItemStore store = new SqliteItemStore(
                            SQLiteDatabase.openDatabase(target.getPath(), null,
                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS));
                    // Stored outside the inner try so that the cleanup below can still close the
                    // database if the import fails.
                    stats = store;
                    try {
                        store.createSchema();
                        importer.runImport(stats, !mergeWithExisting, progress);
                        // Checked again after runImport, so a cancel that arrives near the end
                        // still aborts before finishSession.
                        progress.checkCancelled();
                        stats.finishSession();
                    } catch (Throwable e) {
                        failure = e;
                    }
                } catch (Throwable e) {
                    failure = e;
                }
                // Both catches store into failure, so every Throwable, errors such as
                // OutOfMemoryError included, leads to this cleanup.
                if (failure != null) {
                    // Close and discard the partially imported database
                    try {
                        if (stats != null) {
                            SQLiteDatabase db = stats.database;
                            stats.closeStatements();
                            try {
                                // Ending a transaction that was never marked successful rolls it
                                // back. Closing the connection releases the file before it is
                                // deleted.
                                if (db.inTransaction()) db.endTransaction();
                            } catch (Throwable ignored) {
                            }
                            try {
                                db.close();
                            } catch (Throwable ignored) {
                            }
                        }
                        deleteDatabaseFiles(target);
                    } catch (Throwable e) {
                        // If the cleanup itself throws, the importer is still closed before the
                        // throwable leaves run.
                        importer.close();
                        throw e;
                    }
                }
                // The importer is closed on both outcomes before the result is posted.
                importer.close();

                final Throwable finalFailure = failure;
                final SqliteItemStore finalStore = stats;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (finalFailure == null) {
                            // --- Success path: close DB, swap files, reload ---
                            File filesDir = jsInterface.activity.getApplicationContext().getFilesDir();
                            File kdbxFile = new File(filesDir, "knowledgebase.kdbx");
                            File cacheDirFile = new File(
                                    activity.getApplicationContext().getCacheDir(), "import");
                            cacheDirFile.mkdirs();
                            File backupFile = new File(cacheDirFile, "backup.kdb");

                            // Captured before the swap so that Undo can put the unsaved-changes
                            // state back as it was.
                            boolean wasModified = jsInterface.isModified();

                            // Close DB before replacing file on disk
                            JSInterface.closeDatabase();

                            boolean swapOk = false;
                            try {
                                // The current database moves out first and the imported one moves
                                // in second. The catch below repairs the case where only the first
                                // move succeeded.
                                moveFile(kdbxFile, backupFile);  // back up the current db
                                moveFile(target, kdbxFile);      // place imported db
                                swapOk = true;
                            } catch (IOException e) {
                                // Try to restore if partial swap happened
                                if (!kdbxFile.exists() && backupFile.exists()) {
                                    backupFile.renameTo(kdbxFile);
                                }
                            }

                            // Stays false when the swap failed, which routes to the failure branch
                            // below.
                            boolean reloaded = false;
                            if (swapOk) {
                                reloaded = jsInterface.loadLocalDatabase(false, !mergeWithExisting, true);
                            }

                            // Dismiss progress dialog before any further dialogs.
                            try {
                                if (progress.dialog != null && progress.dialog.isShowing()) {
                                    progress.dialog.dismiss();
                                }
                            } catch (Throwable ignored) {
                            }

                            // Cleared before any further dialog appears, so a new import can start
                            // from here on.
                            importing = false;

                            // If the swap succeeded but the reload failed, the backup is renamed
                            // back and reopened. Otherwise the stored database is reopened. Either
                            // way the failure message gets an empty detail.
                            if (!reloaded) {
                                // Swap failed or reload failed
                                if (swapOk && backupFile.exists()) {
                                    backupFile.renameTo(kdbxFile);
                                    jsInterface.loadLocalDatabase(false, false, true);  // reopen old db
                                } else {
                                    jsInterface.reopenStoredDatabase();
                                }
                                jsInterface.showMessage(new MessageFormat(
                                        activity.getString(R.string.import_failed))
                                        .format(new Object[]{""}));
                            } else {
                                // Only a fresh import clears the remembered last-file URI and
                                // refreshes the recent-files section and the reload button; a
                                // merge leaves them as they were.
                                if (!mergeWithExisting) {
                                    // Clear last-file URI
                                    SharedPreferences prefs = jsInterface.activity.getSettings();
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lastfileuri", "");
                                    editor.commit();
                                    jsInterface.updateLastOpenedFilesSection();
                                    jsInterface.updateReloadBtn();
                                }
                                // Mark as modified so the user is prompted to save
                                jsInterface.setModified(true);
                                jsInterface.updateSaveBtn();

                                // Import summary dialog — optionally offer Undo
                                AlertDialog.Builder summaryBuilder = new AlertDialog.Builder(activity)
                                        .setMessage(new MessageFormat(
                                                activity.getString(R.string.import_summary))
                                                .format(new Object[]{
                                                        finalStore.itemCount,
                                                        finalStore.relationCount,
                                                        finalStore.attachmentCount,
                                                        finalStore.tagCount}))
                                        .setPositiveButton(R.string.close, null);
                                // Undo is offered only for merges, even though a backup file
                                // exists after any successful swap.
                                if (mergeWithExisting) {
                                    summaryBuilder.setNeutralButton(
                                            R.string.import_undo,
                                            new RestoreBackupListener(DatabaseImporter.this,
                                                    backupFile, wasModified));
                                }
                                AlertDialog summary = summaryBuilder.create();
                                // Clean up backup temp file when summary is dismissed
                                summary.setOnDismissListener(new TempFileCleanupListener(backupFile));
                                summary.show();
                            }

                        } else {
                            // --- Failure path: dismiss progress, report the error ---
                            try {
                                if (progress.dialog != null && progress.dialog.isShowing()) {
                                    progress.dialog.dismiss();
                                }
                            } catch (Throwable ignored) {
                            }
                            importing = false;

                            // Cancelled by the user
                            if (finalFailure instanceof VisitException) {
                                jsInterface.showMessage(
                                        activity.getString(R.string.import_cancelled));
                            } else {
                                String errorDesc;
                                if (finalFailure instanceof ImportException) {
                                    errorDesc = finalFailure.getMessage();
                                } else if (finalFailure instanceof StorageFullException) {
                                    StorageFullException sfe = (StorageFullException) finalFailure;
                                    // A bytesNeeded of -1 means no size is known, and the case is
                                    // reported like running out of memory.
                                    if (sfe.bytesNeeded == -1L) {
                                        errorDesc = activity.getString(R.string.import_out_of_memory);
                                    } else {
                                        // The amount is shown in whole MB by integer division,
                                        // e.g. 15,728,640 bytes shows as 15 and anything under 1
                                        // MB as 0.
                                        errorDesc = new MessageFormat(
                                                activity.getString(R.string.import_storage_full))
                                                .format(new Object[]{sfe.path, sfe.bytesNeeded / (1024 * 1024)});
                                    }
                                } else if (finalFailure instanceof OutOfMemoryError) {
                                    errorDesc = activity.getString(R.string.import_out_of_memory);
                                } else {
                                    // The fallback shows the simple class name, followed by ":
                                    // message" when a message exists.
                                    String className = finalFailure.getClass().getSimpleName();
                                    errorDesc = finalFailure.getMessage() != null
                                            ? className + ": " + finalFailure.getMessage()
                                            : className;
                                }

                                jsInterface.showMessage(new MessageFormat(
                                        activity.getString(R.string.import_failed))
                                        .format(new Object[]{errorDesc}));
                            }
                        }
                    }
                });
            }
        }, "kbb-import").start();
    }
}
