/*
 * Creates one application/octet-stream document per file under the root document of treeUri and
 * copies the file into it through copyFileToUri. Successes are recorded by canonical path and
 * failures by file name, and a failing file does not stop the remaining ones. Once the loop ends,
 * a Runnable posted with runOnUiThread refreshes the last-opened section and the reload button,
 * then shows a summary alert.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Creates one document per file under treeUri and passes each new uri and file path to
 * copyFileToUri. Afterwards, the UI thread is given a summary.
 */
public final class CreateDocumentsTask implements Runnable {

    public final Uri treeUri;
    public final ArrayList<File> files;
    public final JSInterface owner;

    public CreateDocumentsTask(JSInterface owner, Uri treeUri, ArrayList<File> files) {
        this.treeUri = treeUri;
        this.files = files;
        this.owner = owner;
    }

    @Override
    public final void run() {
        HashMap<String, Uri> written = new HashMap<String, Uri>();   // target path to new uri
        ArrayList<String> failed = new ArrayList<String>();
        ContentResolver cr = owner.activity.getContentResolver();
        // Stays null when the tree uri cannot be resolved, because the exception below is ignored.
        Uri docuri = null;
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            docuri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        } catch (Throwable th) {}       // ignore invalid tree uri
        for (File file : files) {
            try {
                Uri newuri = DocumentsContract.createDocument(cr, docuri, "application/octet-stream", file.getName());
                if (newuri == null) {
                    throw new IOException("createDocument");
                }
                owner.copyFileToUri(newuri, file.getPath());
                // Uses the canonical path when it can be resolved and falls back to the raw path
                // otherwise; for example, "dir/../a.kbb" becomes an absolute path ending in
                // "/a.kbb".
                String canpath = file.getPath();
                try {
                    canpath = new File(canpath).getCanonicalPath();
                } catch (Throwable th) {}   // ignore
                // Recorded only after the copy returns without throwing, so written.size() counts
                // completed copies.
                written.put(canpath, newuri);
            } catch (Throwable th) {           // independent of cause
                // Any exception from creating or copying lands here, and only the bare file name
                // is kept for the message.
                failed.add(file.getName());
            }
        }
        // update list of files
        owner.activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                owner.updateLastOpenedFilesSection();
                owner.updateReloadBtn();
                // Example: with four files, of which "x.kbb" fails, {0} is 3 and the second
                // paragraph lists "x.kbb"; when all succeed, only the first paragraph is shown.
                String msg = new MessageFormat(owner.activity.getString(R.string.shortallwritten)).
                        format(new Object[] {written.size()});
                if (!failed.isEmpty()) {
                    msg = msg + "\n\n" + new MessageFormat(owner.activity.getString(R.string.shortnotallwritten)).
                            format(new Object[]{TextUtils.join(", ", failed)});
                }
                AlertDialog dlg = new AlertDialog.Builder(owner.activity).setTitle(R.string.allexported).
                        setMessage(msg).setPositiveButton(R.string.ok, null).create();
                dlg.show();
            }
        });
    }
}
