/*
 * Hosts the app's web page and links it to the native side. onCreate ties a new JSInterface to
 * this activity, installs the PDF and image helpers in DocumentTextUtils, updates the rate-prompt
 * counters and sets up the WebView, then records the launching intent before the page loads. The
 * pending uri, text, subject and URL fields are shared state: takeIntent fills them and the bridge
 * reads them, and onNewIntent refills them and asks the bridge to handle them at once. Results
 * from system pickers, the camera and both file dialogs arrive through onActivityResult and the
 * two callback interfaces and are forwarded to JSInterface.
 */
package de.fendador.knowledgebasebuilder.android;

import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Patterns;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;

import unnamed.CameraSupport;
import unnamed.DocumentTextUtils;
import unnamed.KnowledgeWebViewClient;
import unnamed.MimeTypes;
import unnamed.RatePromptState;

/**
 * The app's only activity: a KbbWebView showing file:///android_asset/index.html with the bridge
 * JSInterface as "Android". It keeps what the bridge reads (files opened with or shared to the app,
 * settings, the camera file), routes activity results and dialog choices to the bridge, and hands
 * Back to the page.
 */
public class MainActivity extends FragmentActivity implements FileSelectDialog.ChooserCallback, FileChooserDialog.FileChooserCallback {
    public JSInterface jsInterface;
    public WebView webView;
    public CameraSupport cameraSupport;
    /**
     * One future for the activity's lifetime; the camera branch of onActivityResult completes it
     * with the photo's uri, or null when the capture was not accepted.
     */
    public CompletableFuture<Uri> cameraResult = new CompletableFuture<Uri>();
    public long backPressTime;
    public Uri pendingUri;
    public ArrayList<Uri> pendingUris;
    public boolean hasPendingFiles;
    public String pendingText = "";
    public String pendingSubject = "";
    public String pendingUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge's fields are set before the page is loaded, because the page can reach them
        // as soon as it runs.
        JSInterface js = jsInterface = new JSInterface();
        js.activity = this;
        js.dataDir = getFilesDir().getPath();
        js.tempFilePath = "";
        js.pendingMimeType = "";
        js.importHandler = new DatabaseImporter(this, js);
        cameraSupport = new CameraSupport(this);
        // These helpers live in static fields, so each onCreate replaces them with ones tied to
        // the newest activity.
        DocumentTextUtils.pdfTextExtractor = new JSInterface.PdfTextExtractor();
        DocumentTextUtils.pdfTextExtractor.activity = this;
        DocumentTextUtils.pdfPreviewRenderer = new JSInterface.PdfPreviewRenderer();
        DocumentTextUtils.pdfPreviewRenderer.activity = this;
        DocumentTextUtils.imageThumbnailer = new JSInterface.ImageThumbnailer();
        // rate prompt: install date and launches counted since then
        SharedPreferences rate = getSharedPreferences("ratedialog", MODE_PRIVATE);
        // On the first launch no installdate is stored, so the current time becomes the install
        // date; each onCreate adds one to launchtimes (a stored 4 is written back as 5), and
        // commit writes both values before the method goes on.
        RatePromptState.installDate = new Date(rate.getLong("installdate", System.currentTimeMillis()));
        RatePromptState.launchCount = rate.getInt("launchtimes", 0) + 1;
        RatePromptState.disabled = rate.getBoolean("disabled", false);
        rate.edit().putLong("installdate", RatePromptState.installDate.getTime()).putInt("launchtimes", RatePromptState.launchCount).commit();

        webView = new KbbWebView(this, null);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new KnowledgeWebViewClient());
        // Page scripts reach the bridge through the global object named "Android".
        webView.addJavascriptInterface(js, "Android");
        setContentView(webView);
        // takeIntent runs before loadUrl, so the pending fields are already filled when the page
        // starts.
        takeIntent(getIntent());
        webView.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takeIntent(intent);
        // The page is already loaded when a new intent arrives, so the bridge is asked to take the
        // shared data right away.
        jsInterface.handleSharedFiles();
    }

    /**
     * A file opened with the app (VIEW) or files and text shared to it (SEND, SEND_MULTIPLE), kept
     * for JSInterface.handleSharedFiles.
     */
    public void takeIntent(Intent intent) {
        String action = intent.getAction();
        // VIEW sets hasPendingFiles for any data uri, whatever its type; actions other than VIEW,
        // SEND and SEND_MULTIPLE leave every pending field as it was.
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            pendingUris = new ArrayList<Uri>();
            pendingUris.add(intent.getData());
            hasPendingFiles = true;
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            pendingUris = new ArrayList<Uri>();
            if (Intent.ACTION_SEND.equals(action)) {
                Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    pendingUris.add(stream);
                }
            } else if (intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
                ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                pendingUris.addAll(streams);
            }
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            pendingText = text != null ? text : "";
            pendingSubject = subject != null ? subject : "";
            // pendingUrl is the first part of the shared text that matches Patterns.WEB_URL, or ""
            // when nothing matches.
            Matcher url = Patterns.WEB_URL.matcher(pendingText);
            pendingUrl = url.find() ? url.group() : "";
            // Streams count as pending files only when there is at least one and the intent type
            // is set and not an image type. For example, one stream typed image/png gives false
            // and one typed application/pdf gives true; the image uris stay in pendingUris either
            // way.
            hasPendingFiles = !pendingUris.isEmpty() && intent.getType() != null && !intent.getType().startsWith("image/");
        }
    }

    public SharedPreferences getSettings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public String getDisplayName(Uri uri) {
        String name = null;
        // The provider's DISPLAY_NAME is tried first; try-with-resources closes the cursor, and a
        // failing query falls back to the last path segment, then to "".
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // no provider for the uri
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name != null ? name : "";
    }

    public String getMimeType(Uri uri, String lowerName) {
        String type = getContentResolver().getType(uri);
        if (type == null) {
            // Without a content type, the text after the last dot is used as the extension; with
            // no dot, lastIndexOf gives -1 and the whole name is passed. For example,
            // "notes.tar.gz" gives "gz" and "readme" gives "readme".
            type = MimeTypes.fromExtension(lowerName.substring(lowerName.lastIndexOf('.') + 1));
        }
        return type;
    }

    public long getLastModified(Uri uri) {
        // For file uris the date comes from the file system; for other uris from the provider's
        // last_modified column, and 0 when the column is missing, null or the query fails.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).lastModified();
        }
        try (Cursor cursor = getContentResolver().query(uri, new String[]{"last_modified"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // the provider has no such column
        }
        return 0;
    }

    /**
     * Request codes: 1 camera, 2 knowledge base file, 3 and 4 files for the page (images,
     * attachments, text formats), 5 target of a generated file, 7 file picked by another app in
     * FileSelectDialog, 8 folder to export the private knowledge bases to.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JSInterface js = jsInterface;
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (requestCode == 1) {
            // A camera result is handled apart from the others: a non-OK result completes the
            // future with null and sends nothing to the page.
            Uri picture = resultCode == RESULT_OK ? Uri.fromFile(cameraSupport.captureFile) : null;
            cameraResult.complete(picture);
            if (picture != null) {
                uris.add(picture);
                js.sendImages("", uris, true);
            }
            return;
        }
        // For code 5 a cancelled pick drops pendingBytes, so the bytes are not kept for a later
        // save; other codes just stop.
        if (resultCode != RESULT_OK || data == null) {
            if (requestCode == 5) {
                js.pendingBytes = null;
            }
            return;
        }
        // A multi-selection arrives as ClipData and a single pick as getData; when both are
        // present only the ClipData items are used.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            return;
        }
        // Codes 2, 5 and 8 use only this first uri; codes 3, 4 and 7 pass the whole list to the
        // page.
        Uri uri = uris.get(0);
        switch (requestCode) {
            case 2:
                try {
                    // Only the read and write grant bits the result actually carries are asked to
                    // persist, so the base can be reopened later; providers that refuse are
                    // ignored.
                    getContentResolver().takePersistableUriPermission(uri, data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                } catch (Exception e) {
                    // the provider grants no persistable permission
                }
                // Opening the chosen base waits for confirmUnsaved, so unsaved changes are dealt
                // with before the handler loads it.
                js.confirmUnsaved(new UriCallbackOpenHandler(js, uri));
                break;
            case 3:
            case 4:
            case 7:
                js.sendImages("", uris, true);
                break;
            case 5:
                js.saveBytesToUri(uri);
                break;
            case 8:
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The export of every private base runs on its own thread so the UI thread is not
                // blocked while documents are written.
                new Thread(new CreateDocumentsTask(js, uri, js.listPrivateDatabases())).start();
                break;
        }
    }

    @Override
    public void onFileSelected(String tag, String dirPath, String fileName) {
        // A null directory means the dialog was cancelled (see ChooserCallback), so there is
        // nothing to load.
        if (dirPath == null) {
            return;
        }
        Uri uri = Uri.fromFile(new File(dirPath, fileName));
        // Only the tag "openkdb" loads a knowledge base; a file picked under any other tag goes to
        // the page like attachment picks.
        if ("openkdb".equals(tag)) {
            jsInterface.loadDatabaseFromUri(uri, true, false);
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            uris.add(uri);
            jsInterface.sendImages("", uris, true);
        }
    }

    @Override
    public void onSelectionDismissed() {
        jsInterface.endBusy();
    }

    @Override
    public void onPathChosen(String tag, String dirPath, String fileName, boolean cancelled) {
        JSInterface js = jsInterface;
        if (!cancelled && dirPath.isEmpty()) {
            return; // overwrite declined, the dialog stays open
        }
        if ("savekdb".equals(tag)) {
            // A cancel counts as not saved; pendingAction receives !saved, so it gets true when
            // the save was cancelled or failed and false when it succeeded, and the save button is
            // refreshed in both cases.
            boolean saved = !cancelled && js.saveDatabaseToUri(Uri.fromFile(new File(dirPath, fileName)), true);
            js.updateSaveBtn();
            if (js.pendingAction != null) {
                js.pendingAction.onResult(!saved);
            }
        } else if (!cancelled) {
            // Other tags write to the chosen file through saveBytesToUri, the same path request
            // code 5 uses for a document picked in the system UI.
            js.saveBytesToUri(Uri.fromFile(new File(dirPath, fileName)));
        }
    }

    @Override
    public void onDismissed() {
        jsInterface.endBusy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity here; the page's androidBackPressed function decides
        // what it does.
        webView.loadUrl("javascript:androidBackPressed ();");
    }
}
