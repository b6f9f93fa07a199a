/*
 * Connects the page in the app's WebView to the knowledge-base database, files, dialogs,
 * clipboard, sharing and printing. The page calls the @JavascriptInterface methods, chiefly
 * processAction, which parses a JSON request, dispatches on its "action" key to the static
 * dataAccess and connection pair and returns a string; other results reach the page through
 * javascript: URLs posted to the WebView. The open database is a working copy, knowledgebase.kdbx
 * in the app files directory: opening paths close the connection and overwrite it, and saving
 * paths close it and copy it out. Settings hold the modified flag and the last and recent file
 * URIs, and busyCount blocks overlapping operations.
 */
package de.fendador.knowledgebasebuilder.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.reflect.TypeToken;

import de.fendador.knowledgebasebuilder.dataaccess.sqlite.SQLiteDataAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import unnamed.AbstractDataAccess;
import unnamed.ActivityTask;
import unnamed.ArrayValue;
import unnamed.Assertions;
import unnamed.Attachment;
import unnamed.AttachmentResolver;
import unnamed.Base64Codec;
import unnamed.BucketKeyComparator;
import unnamed.CameraSupport;
import unnamed.ConnectionSettings;
import unnamed.ContentRecord;
import unnamed.DataAccess;
import unnamed.DatabaseIdProvider;
import unnamed.DatabaseStats;
import unnamed.FileNames;
import unnamed.ImportRunnable;
import unnamed.Item;
import unnamed.ItemTemplate;
import unnamed.JsMessageTask;
import unnamed.JsonCodec;
import unnamed.JsonObject;
import unnamed.KnowledgeBaseApi;
import unnamed.ListDialogBuilder;
import unnamed.ListFileFilter;
import unnamed.MemoryStore;
import unnamed.MimeTypes;
import unnamed.NoteTreeBuilder;
import unnamed.OpenDatabaseRunnable;
import unnamed.OracleStore;
import unnamed.QueryHelper;
import unnamed.RateDialogLauncher;
import unnamed.RatePromptState;
import unnamed.RelationRecord;
import unnamed.RelationTemplate;
import unnamed.RepositoryRecord;
import unnamed.RepositoryResult;
import unnamed.SearchSuggestions;
import unnamed.SuggestionJson;

/**
 * One instance serves the page, while the database handle is kept in static fields shared by all
 * instances. The instance fields carry state between a request from the page and its later
 * completion, such as bytes waiting for the user to pick a save location.
 */
public final class JSInterface {
    /**
     * The single open connection to the working copy. closeDatabase sets it and dataAccess to null
     * together, and processAction answers "0" to every request while it is null.
     */
    public static Connection connection;
    /**
     * Set by openDatabase before the connection is opened, so it can be non-null while connection
     * is null after a failed open.
     */
    public static DataAccess dataAccess;
    /**
     * Lowercase suffixes checked by handleSharedFiles. A single shared file whose name ends with
     * one of these, and which matched no import format, is passed on to the image import flow
     * instead of being rejected with a message.
     */
    public static final String[] fileExtensions = new String[]{".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".rtf", ".odt", ".ods", ".odp", ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".heic", ".heif", ".svg", ".tif", ".tiff"};
    public MainActivity activity;
    /**
     * Count of operations in progress, changed only through the synchronized beginBusy and
     * endBusy. Entry points called by the page return without doing anything unless isIdle reports
     * zero, which keeps two open or save flows from overlapping.
     */
    public int busyCount;
    /**
     * Path of the temporary file most recently written by the "repository" action; that action
     * deletes the previous file before recording the new path. It is read with isEmpty, so it must
     * hold a non-null value, the empty string when there is no file, before that action runs.
     */
    public String tempFilePath;
    /**
     * Directory passed as "fileDir" to the save and open dialogs, and the target directory used by
     * resolveDataPath.
     */
    public String dataDir;
    /**
     * Callback handed to showSaveDialog and kept for the save dialog flow; it is null when saving
     * was started by saveFile or saveFileAs.
     */
    public ResultCallback pendingAction;
    /**
     * Decoded bytes waiting to be written, set by saveBytesAs and consumed by saveBytesToUri,
     * which clears it only after a successful write.
     */
    public byte[] pendingBytes;
    /**
     * MIME type of pendingBytes; used for the create-document request and for the viewer intent
     * after writing, then reset to the empty string.
     */
    public String pendingMimeType;
    /**
     * Must be assigned before any of the import entry points run, since they call it without a
     * null check.
     */
    public DatabaseImporter importHandler;
    /**
     * URI picked by openMRUFile, held here so the confirmation callback that runs later can still
     * read it.
     */
    public Uri pendingUri;

    /**
     * 未保存更改确认后的结果回调，参数为true表示已取消
     */
    public interface ResultCallback {
        /**
         * Implementations should treat false as "go on with the requested operation";
         * confirmUnsaved passes false straight away when nothing is modified.
         */
        void onResult(boolean result);
    }

    /**
     * 从文件名判断格式
     */
    public static String formatFromFileName(String name) {
        // Matching uses case-sensitive endsWith, so callers lowercase the name first: "Notes.MD"
        // gives null, "notes.md" gives "markdown". Names ending in ".kdb" also give null, which
        // lets handleSharedFiles treat them separately.
        if (name == null) return null;
        if (name.endsWith(".json")) return "json";
        if (name.endsWith(".csv")) return "csv";
        if (name.endsWith(".xml")) return "xml";
        if (name.endsWith(".md") || name.endsWith(".markdown")) return "markdown";
        if (name.endsWith(".txt")) return "text";
        if (name.endsWith(".opml")) return "opml";
        if (name.endsWith(".mm")) return "freemind";
        if (name.endsWith(".apkg") || name.endsWith(".colpkg")) return "anki";
        if (name.endsWith(".zip")) return "zip";
        return null;
    }

    /**
     * 关闭数据库连接，释放资源
     */
    public static void closeDatabase() {
        // The fields are cleared only after close returns normally; if close throws, the exception
        // is dropped and both fields keep their old values.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
                dataAccess = null;
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    /**
     * 复制文件
     */
    public static void copyFile(String sourcePath, String targetPath) throws IOException {
        // FileOutputStream creates or truncates the target, so an existing file at targetPath is
        // replaced. sendFile uses this to make the copy it shares.
        InputStream in = new FileInputStream(sourcePath);
        OutputStream out = new FileOutputStream(targetPath);
        copyStream(in, out);
        out.flush();
        out.close();
        in.close();
    }

    /**
     * 复制输入流到输出流
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns zero or -1. The streams stay open; callers
        // flush and close them.
        byte[] buffer = new byte[65536];
        int count = in.read(buffer);
        while (count > 0) {
            out.write(buffer, 0, count);
            count = in.read(buffer);
        }
    }

    /**
     * 转义字符串中的特殊字符，用于JavaScript
     */
    public static String escapeJs(String str) {
        // Makes a value usable inside a double- or single-quoted JavaScript string in a
        // javascript: URL; percent signs are encoded so the URL decoding step gives them back
        // unchanged. For example, 50% "off" plus a line break becomes 50%25 \"off\" followed by
        // the two characters \n.
        return str.replace("%", "%25").replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * 保存字节数组到URI
     */
    public final boolean saveBytesToUri(Uri uri) {
        // Returns false without doing anything when no bytes are pending, so a second call after a
        // successful save does nothing.
        MainActivity mainActivity = this.activity;
        if (this.pendingBytes != null && this.pendingBytes.length > 0) {
            try {
                OutputStream output;
                try {
                    // Mode "wt" truncates an existing document so a shorter file leaves no old
                    // bytes at the end; providers that reject it get the default write mode
                    // instead.
                    output = mainActivity.getContentResolver().openOutputStream(uri, "wt");
                } catch (Exception e) {
                    output = mainActivity.getContentResolver().openOutputStream(uri);
                }
                output.write(this.pendingBytes);
                output.close();
                // After writing, the saved document is offered to a viewer through a chooser; the
                // read-grant flag lets the chosen app open the URI.
                Intent sendIntent = new Intent("android.intent.action.VIEW");
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.setDataAndType(uri, this.pendingMimeType);
                Intent chooser = Intent.createChooser(sendIntent, mainActivity.getString(R.string.opendocument));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.getApplication().startActivity(chooser);
                // Cleared only on success; if writing fails, the bytes and MIME type stay pending
                // and the method returns false after showing the write error.
                this.pendingBytes = null;
                this.pendingMimeType = "";
                return true;
            } catch (Throwable th) {
                showMessage(new MessageFormat(mainActivity.getString(R.string.exceptionfilewrite)).format(new Object[]{uri.toString()}));
                return false;
            }
        }
        return false;
    }

    /**
     * 将本地数据库写入URI并重新打开
     */
    public final boolean saveDatabaseToUri(Uri uri, boolean updateRecent) {
        // The connection is closed first so the working copy on disk is complete and unchanged
        // while it is copied out.
        closeDatabase();
        Context context = this.activity;
        String filesPath = context.getApplicationContext().getFilesDir().getPath();
        boolean result = false;
        try {
            // Copies the working copy to the document; the file name "knowledgebase.kdbx" must
            // match the one openDatabase connects to.
            copyFileToUri(uri, filesPath + File.separator + "knowledgebase.kdbx");
            // Reopening with resetModified true clears the modified flag, because the document now
            // matches the working copy.
            result = openDatabase(filesPath, true);
            // saveToLastFile passes false here, since the URI is already the last file; saving to
            // a newly chosen location passes true to record it.
            if (result && updateRecent) {
                addToRecentFiles(uri);
                updateLastOpenedFilesSection();
                updateReloadBtn();
            }
        } catch (Throwable th) {
            showMessage(new MessageFormat(context.getString(R.string.exceptionfilewrite)).format(new Object[]{uri.toString()}));
            // After a failed copy the connection is still closed, so the working copy is reopened
            // without touching the modified flag, leaving unsaved edits marked as unsaved.
            reopenStoredDatabase();
            return result;
        }
        return result;
    }

    /**
     * 显示保存文件对话框
     */
    public final void showSaveDialog(ResultCallback resultCallback) {
        // Raises the busy count with no matching endBusy in this method; the count stays raised
        // after the dialog is shown.
        beginBusy();
        this.pendingAction = resultCallback;
        MainActivity mainActivity = this.activity;
        String fileDir = this.dataDir;
        SaveConfirmDialog saveDialog = new SaveConfirmDialog();
        Bundle args = new Bundle();
        args.putString("fileDir", fileDir);
        // The suggested file name is fixed; the dialog receives it together with dataDir and the
        // caption and icon resource ids.
        args.putString("fileName", "knowledgebase.kdb");
        args.putInt("captionOK", R.string.yes);
        args.putInt("captionCancel", R.string.no);
        args.putInt("popupTitle", R.string.saveas);
        args.putInt("messageText", R.string.savemessage);
        args.putInt("iconPopup", R.mipmap.ic_launcher);
        saveDialog.setArguments(args);
        saveDialog.show(mainActivity.getSupportFragmentManager(), "savekdb");
    }

    /**
     * 保存到上次打开的文件
     */
    public final boolean saveToLastFile() {
        // An empty "lastfileuri" means no document is linked, for example after openAppDatabase
        // cleared it, and the result false sends callers to the save-as dialog.
        SharedPreferences prefs = this.activity.getSettings();
        String lastUri = prefs.getString("lastfileuri", "");
        if (!lastUri.isEmpty()) {
            return saveDatabaseToUri(Uri.parse(lastUri), false);
        }
        return false;
    }

    /**
     * 确认是否有未保存的更改
     */
    public final void confirmUnsaved(final ResultCallback resultCallback) {
        // When modified, asks whether to save first. Yes saves to the last file and reports false,
        // or opens the save-as dialog with the same callback when no last file exists or saving
        // fails. No and Cancel are handled by the two listener classes. The busy count is raised
        // while the dialog is up and lowered on dismiss, whichever button closed it.
        if (isModified()) {
            beginBusy();
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setMessage(R.string.saveallmodifications);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    JSInterface jsInterface = JSInterface.this;
                    if (jsInterface.saveToLastFile()) {
                        resultCallback.onResult(false);
                    } else {
                        jsInterface.showSaveDialog(resultCallback);
                    }
                }
            });
            builder.setNeutralButton(R.string.no, new CallbackProceedListener(resultCallback));
            builder.setNegativeButton(R.string.cancel, new CallbackCancelledListener(resultCallback));
            Dialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    JSInterface.this.endBusy();
                }
            });
            dialog.show();
            return;
        }
        // Nothing to save, so the callback runs synchronously before this method returns.
        resultCallback.onResult(false);
    }

    /**
     * 分享生成的文件
     */
    public final void shareGeneratedFile(String base64Data, String extension, String mimeType) {
        // Writes the decoded data to the public Downloads directory under a name of the form
        // KnowledgeBase-yyMMdd-HHmmss.<extension> and offers it through a send chooser. Empty
        // input, or input that decodes to no bytes, does nothing.
        MainActivity mainActivity = this.activity;
        if (!base64Data.isEmpty()) {
            byte[] fileData = Base64Codec.decode(base64Data);
            if (fileData.length > 0) {
                DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss");
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "KnowledgeBase-" + dateFormat.format(new Date()) + "." + extension;
                Context appContext = mainActivity.getApplicationContext();
                try {
                    FileOutputStream fos = new FileOutputStream(filePath);
                    fos.write(fileData);
                    fos.close();
                    File sharedFile = new File(filePath);
                    Intent sendIntent = new Intent("android.intent.action.SEND");
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The file is shared as a content URI from the app's FileProvider authority,
                    // with a read grant, rather than as a raw path.
                    sendIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(appContext, "de.fendador.knowledgebasebuilder.free.android.fileprovider", sharedFile));
                    sendIntent.setType(mimeType);
                    Intent chooser = Intent.createChooser(sendIntent, mainActivity.getString(R.string.externalimport));
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainActivity.getApplication().startActivity(chooser);
                } catch (Exception e) {
                    showMessage(new MessageFormat(mainActivity.getString(R.string.exceptionfilewrite)).format(new Object[]{filePath}));
                }
            }
        }
    }

    /**
     * 把图片数据分段传给网页
     */
    public final void sendImages(String callbackId, ArrayList uris, boolean includeName) {
        // Sends each readable URI to the page as a data URL split into pieces. URIs that yield
        // null or no bytes are skipped without a message; other failures show the read error for
        // that URI and move on to the next one.
        MainActivity mainActivity = this.activity;
        int size = uris.size();
        int i = 0;
        while (i < size) {
            Object item = uris.get(i);
            i++;
            Uri uri = (Uri) item;
            try {
                byte[] inputBuffer = readUriBytes(uri);
                if (inputBuffer != null && inputBuffer.length != 0) {
                    String displayName = mainActivity.getDisplayName(uri);
                    String mimeType = mainActivity.getMimeType(uri, displayName.toLowerCase());
                    // The name and modification time are sent only when includeName is true;
                    // otherwise the name is empty and the time is 0.
                    long lastModified = includeName ? mainActivity.getLastModified(uri) : 0L;
                    String escapedName = includeName ? escapeJs(displayName) : "";
                    String data = "data:" + mimeType + ";base64," + Base64Codec.encode(inputBuffer);
                    boolean isFirst = true;
                    int offset = 0;
                    // Splits the data URL into 50,000-character pieces. For 120,000 characters the
                    // pieces start at 0, 50,000 and 100,000, with lengths 50,000, 50,000 and
                    // 20,000; isFirst is true only for the first, and isLast only for the third
                    // because its end, 150,000, reaches the length. For exactly 100,000 characters
                    // the second piece already has isLast true and the loop stops.
                    while (offset < data.length()) {
                        int end = offset + 50000;
                        String segment = data.substring(offset, Math.min(end, data.length()));
                        boolean isLast = end >= data.length();
                        // The page must join the pieces belonging to one callbackId in order,
                        // starting a new image on isFirst and finishing it on isLast.
                        mainActivity.webView.loadUrl("javascript:loadimagecallback (\"" + escapedName + "\",\"" + segment + "\",\"" + callbackId + "\"," + (isFirst ? "true" : "false") + "," + (isLast ? "true" : "false") + "," + lastModified + ");");
                        offset = end;
                        isFirst = false;
                    }
                }
            } catch (Throwable th) {
                showMessage(new MessageFormat(mainActivity.getString(R.string.exceptionfileread)).format(new Object[]{uri.getPath()}));
            }
        }
    }

    /**
     * 设置是否已修改标志
     */
    public final void setModified(boolean modified) {
        // commit writes synchronously, so an isModified call right after this sees the new value.
        SharedPreferences prefs = this.activity.getSettings();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("modified", modified);
        editor.commit();
    }

    /**
     * 显示消息对话框
     */
    public final void showMessage(String message) {
        // The busy count is raised while the message is visible and lowered when it is dismissed,
        // so page requests that check isIdle are refused until the user closes it.
        beginBusy();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(message).setCancelable(true).setPositiveButton(R.string.ok, new DismissListener());
        Dialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                JSInterface.this.endBusy();
            }
        });
        dialog.show();
    }

    /**
     * 添加到最近打开的文件列表
     */
    public final void addToRecentFiles(Uri uri) {
        // Keeps the recent-files list as JSON, a list of maps with "u" for the URI string and "n"
        // for the display name, oldest first. The new URI is removed from its old place, entries
        // that can no longer be found or whose name lacks ".kdb" are dropped, and the list is
        // trimmed before the new entry is appended. The URI also becomes "lastfileuri".
        MainActivity mainActivity = this.activity;
        SharedPreferences prefs = mainActivity.getSettings();
        String mruData = prefs.getString("mrufileuris", "");
        Stack mruList = new Stack();
        JsonCodec jsonCodec = new JsonCodec();
        String uriString = uri.toString();
        mainActivity.getDisplayName(uri);
        if (!mruData.isEmpty()) {
            List items = jsonCodec.fromJson(mruData, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            mruList.addAll(items);
        }
        Iterator itr = mruList.iterator();
        while (itr.hasNext()) {
            Map item = (Map) itr.next();
            // An exact string match removes the old entry for the same URI, so reopening a file
            // moves it to the end instead of duplicating it.
            if (uriString.compareTo((String) item.get("u")) == 0) {
                itr.remove();
            } else {
                Uri itemUri = Uri.parse((String) item.get("u"));
                boolean exists = false;
                try {
                    // A content URI counts as present when a query returns a cursor with at least
                    // one row; the cursor is closed on both paths.
                    if (itemUri.getScheme().equals("content")) {
                        Cursor cursor = mainActivity.getContentResolver().query(itemUri, null, null, null, null);
                        if (cursor != null) {
                            boolean moved;
                            try {
                                moved = cursor.moveToFirst();
                            } catch (Throwable th) {
                                cursor.close();
                                throw th;
                            }
                            if (moved) {
                                exists = true;
                            }
                            cursor.close();
                        }
                    }
                    // Otherwise the URI's path is checked as a file path. A URI with no scheme or
                    // no path throws here, the exception is caught, exists stays false and the
                    // entry is dropped.
                    if (!exists) {
                        String path = itemUri.getPath();
                        if (!path.isEmpty() && new File(path).exists()) {
                            exists = true;
                        }
                    }
                } catch (Throwable th) {
                    // 出错时保留已确定的结果
                }
                if (!exists) {
                    itr.remove();
                } else {
                    String displayName = mainActivity.getDisplayName(itemUri);
                    // contains(".kdb") also accepts names such as "notes.kdbx"; entries whose
                    // display name has neither are dropped.
                    if (!displayName.toLowerCase().contains(".kdb")) {
                        itr.remove();
                    }
                }
            }
        }
        // Removes the oldest entries from index 0 until at most 19 remain, so the list holds at
        // most 20 after the push. With 20 entries one is removed, then the new one is appended.
        while (mruList.size() >= 20) {
            mruList.remove(0);
        }
        HashMap newItem = new HashMap();
        newItem.put("u", uri.toString());
        newItem.put("n", mainActivity.getDisplayName(uri));
        mruList.push(newItem);
        // Copied into an ArrayList so the serializer sees a plain list rather than the Stack.
        String newMruData = jsonCodec.toJson(new ArrayList(mruList));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mrufileuris", newMruData);
        editor.putString("lastfileuri", uriString);
        editor.commit();
    }

    /**
     * 自动保存 (JavaScript调用)
     */
    @JavascriptInterface
    public void autoSave() {
        MainActivity mainActivity = this.activity;
        // Saves only when auto-save is enabled, no other operation is busy and there are unsaved
        // changes; otherwise returns without doing anything.
        if (getAutoSave() && isIdle() && isModified()) {
            SharedPreferences prefs = mainActivity.getSettings();
            String lastUriStr = prefs.getString("lastfileuri", "");
            if (!lastUriStr.isEmpty()) {
                Uri lastUri = Uri.parse(lastUriStr);
                boolean canWrite;
                try {
                    // A file URI is saved only when the path is writable. Any other URI needs a
                    // persisted write grant whose URI string is a prefix of the last file's URI,
                    // which also covers a grant on an enclosing document tree. Any exception while
                    // checking counts as not writable.
                    if ("file".equals(lastUri.getScheme())) {
                        if (lastUri.getPath() != null && new File(lastUri.getPath()).canWrite()) {
                            canWrite = true;
                        } else {
                            canWrite = false;
                        }
                        if (!canWrite) {
                            return;
                        }
                    } else {
                        String lastUriPath = lastUri.toString();
                        Iterator permissions = mainActivity.getContentResolver().getPersistedUriPermissions().iterator();
                        boolean hasPermission = false;
                        while (permissions.hasNext()) {
                            UriPermission permission = (UriPermission) permissions.next();
                            if (permission.isWritePermission() && lastUriPath.startsWith(permission.getUri().toString())) {
                                hasPermission = true;
                            }
                        }
                        canWrite = hasPermission;
                    }
                } catch (Throwable th) {
                    canWrite = false;
                }
                if (canWrite) {
                    // The save is surrounded by beginBusy and endBusy so requests from the page
                    // arriving during it see the bridge as busy.
                    beginBusy();
                    if (saveToLastFile()) {
                        // The save button is refreshed only after a successful save, because the
                        // modified flag is cleared only then.
                        updateSaveBtn();
                    }
                    endBusy();
                }
            }
        }
    }

    /**
     * 将文件内容写入URI
     */
    public final void copyFileToUri(Uri uri, String sourcePath) throws IOException {
        // Same truncate-then-fallback opening as saveBytesToUri. The finally block closes both
        // streams, including when the copy throws.
        Context context = this.activity;
        InputStream in = new FileInputStream(sourcePath);
        OutputStream out = null;
        try {
            try {
                out = context.getContentResolver().openOutputStream(uri, "wt");
            } catch (Exception e) {
                out = context.getContentResolver().openOutputStream(uri);
            }
            copyStream(in, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            in.close();
        }
    }

    /**
     * 打开应用数据库 (JavaScript调用)
     */
    @JavascriptInterface
    public void doOpenAppDatabase(final String fileName) {
        // The busy count is raised only around the call to confirmUnsaved. If a dialog is shown it
        // holds its own count, and the callback runs later and loads the named database from the
        // bundled assets.
        if (isIdle()) {
            beginBusy();
            confirmUnsaved(new ResultCallback() {
                @Override
                public final void onResult(boolean result) {
                    if (!result) {
                        JSInterface jsInterface = JSInterface.this;
                        // Shows the read error with the asset name if loading fails; nothing is
                        // loaded when the callback reports a cancel.
                        if (!jsInterface.openAppDatabase(fileName)) {
                            jsInterface.showMessage(new MessageFormat(jsInterface.activity.getString(R.string.exceptionfileread)).format(new Object[]{fileName}));
                        }
                    }
                }
            });
            endBusy();
        }
    }

    /**
     * 复制资源文件到文件系统
     */
    public final void copyAssetToFile(String assetPath, String targetPath) throws IOException {
        // Reads from the APK's asset directory; the target is created or truncated by
        // FileOutputStream.
        InputStream in = this.activity.getApplicationContext().getAssets().open(assetPath);
        OutputStream out = new FileOutputStream(targetPath);
        copyStream(in, out);
        out.flush();
        out.close();
        in.close();
    }

    /**
     * 导出图片或视频 (JavaScript调用)
     */
    @JavascriptInterface
    public void exportImage(String base64Data, boolean asWebm, String extension) {
        // The extension "webm" selects the video branch; any other extension is saved as an image.
        boolean isVideo;
        MainActivity mainActivity = this.activity;
        if (extension.equals("webm")) {
            isVideo = true;
        } else {
            isVideo = false;
        }
        DateFormat dateFormat = new SimpleDateFormat("yyMMdd-HHmmss", Locale.ROOT);
        // The file name has the form KnowledgeBaseImage-yyMMdd-HHmmss.<extension>, or the Video
        // prefix for webm, formatted with Locale.ROOT so the digits do not depend on the device
        // language.
        String fileName = (isVideo ? "KnowledgeBaseVideo-" : "KnowledgeBaseImage-") + dateFormat.format(new Date()) + "." + extension;
        // The MIME type is built from the extension, for example "png" gives "image/png" and
        // "webm" gives "video/webm".
        String mimeType = (isVideo ? "video/" : "image/") + extension;
        Context appContext = mainActivity.getApplicationContext();
        try {
            byte[] data = Base64Codec.decode(base64Data);
            Uri savedUri;
            String dir = isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            // The MediaStore columns relative_path and is_pending exist only from Android 10 (API
            // 29), so older systems, and every asWebm request, write to the shared cache directory
            // and use a FileProvider URI.
            if (asWebm || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File cacheDir = getSharedCacheDir();
                File targetFile = new File(cacheDir, fileName);
                FileOutputStream targetOut = new FileOutputStream(targetFile);
                targetOut.write(data);
                targetOut.close();
                savedUri = FileProvider.getUriForFile(appContext, "de.fendador.knowledgebasebuilder.free.android.fileprovider", targetFile);
            } else {
                ContentResolver resolver = appContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", mimeType);
                values.put("relative_path", dir);
                // is_pending 1 hides the new entry from other apps while it is written; it is set
                // back to 0 after the data is complete.
                values.put("is_pending", 1);
                Uri targetUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                savedUri = resolver.insert(targetUri, values);
                // insert and openOutputStream can return null; turning that into an IOException
                // sends both cases to the error message below.
                if (savedUri == null) {
                    throw new IOException("MediaStore insert");
                }
                OutputStream output = resolver.openOutputStream(savedUri);
                if (output == null) {
                    throw new IOException("MediaStore output");
                }
                output.write(data);
                output.close();
                values.clear();
                values.put("is_pending", 0);
                resolver.update(savedUri, values, null, null);
            }
            // asWebm sends the file with a send chooser, whereas other exports open it in a viewer
            // through a view chooser.
            String intentAction = asWebm ? "android.intent.action.SEND" : "android.intent.action.VIEW";
            Intent intent = new Intent(intentAction);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            int titleResId;
            if (asWebm) {
                intent.putExtra("android.intent.extra.STREAM", savedUri);
                intent.setType(mimeType);
                titleResId = R.string.externalimport;
            } else {
                intent.setDataAndType(savedUri, mimeType);
                titleResId = R.string.opendefaultapp;
            }
            Intent chooser = Intent.createChooser(intent, mainActivity.getString(titleResId));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.getApplication().startActivity(chooser);
        } catch (Exception e) {
            // Any failure, from decoding to starting the chooser, posts a message task with the
            // file name to the UI thread.
            mainActivity.runOnUiThread(new JsMessageTask(JSInterface.this, fileName, (byte) 0));
        }
    }

    /**
     * 创建相机文件
     */
    public final File createCameraFile() throws IOException {
        MainActivity mainActivity = this.activity;
        // Uses a "camera" subdirectory of the cache and deletes every file already in it, so at
        // most one capture file is kept there.
        File cacheDir = new File(mainActivity.getCacheDir(), "camera");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("cannot create " + cacheDir.getAbsolutePath());
        }
        File[] oldFiles = cacheDir.listFiles();
        if (oldFiles != null) {
            for (File oldFile : oldFiles) {
                oldFile.delete();
            }
        }
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File captureFile = new File(cacheDir, FileNames.concat("KBB_", timestamp, ".jpg"));
        // createNewFile returns false when the file already exists; that is accepted as long as
        // the path is a regular file.
        if (!captureFile.createNewFile() && !captureFile.isFile()) {
            throw new IOException("cannot create " + captureFile.getAbsolutePath());
        }
        // Registers the file with the activity's camera support before returning it to the caller.
        mainActivity.cameraSupport.setCaptureFile(captureFile);
        return captureFile;
    }

    /**
     * 获取自动保存状态 (JavaScript调用)
     */
    @JavascriptInterface
    public boolean getAutoSave() {
        SharedPreferences prefs = this.activity.getSettings();
        // The default false means auto-save is off until the page turns it on through setAutoSave.
        return prefs.getBoolean("autosave", false);
    }

    /**
     * 获取剪贴板HTML内容 (JavaScript调用)
     */
    @JavascriptInterface
    public String getClipboardHtml() {
        // Returns the empty string, never null, when there is no clipboard service, no clip, no
        // first item or no HTML on it.
        ClipData.Item item = getClipboardItem();
        if (item == null) {
            return "";
        }
        String html = item.getHtmlText();
        if (html != null) {
            return html;
        }
        return "";
    }

    /**
     * 获取剪贴板文本内容 (JavaScript调用)
     */
    @JavascriptInterface
    public String getClipboardText() {
        ClipData.Item item = getClipboardItem();
        if (item != null) {
            // coerceToText also turns URI and intent items into text, so a non-text clip still
            // yields a string.
            CharSequence text = item.coerceToText(this.activity);
            if (text != null) {
                return text.toString();
            }
        }
        return "";
    }

    /**
     * 获取资源字符串 (JavaScript调用)
     */
    @JavascriptInterface
    public String getResourceString(String resourceName) {
        Context context = this.activity;
        // getIdentifier returns 0 for a name that does not exist, and getString(0) then throws
        // Resources.NotFoundException back to the calling page.
        int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        return context.getResources().getString(resourceId);
    }

    /**
     * 结束忙状态
     */
    public final synchronized void endBusy() {
        // Synchronized because the page calls in on a WebView binder thread while dialogs lower
        // the count on the UI thread. Nothing stops the count from going below zero.
        this.busyCount--;
    }

    /**
     * 导入Anki卡包 (JavaScript调用)
     */
    @JavascriptInterface
    public void importAnkiDeck() {
        // Posted to the UI thread because methods called from the page do not run on it and the
        // handler shows UI.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                JSInterface.this.importHandler.showLinkedMessage();
            }
        });
    }

    /**
     * 导入Obsidian笔记库 (JavaScript调用)
     */
    @JavascriptInterface
    public void importObsidianVault() {
        // Same handler call as importAnkiDeck, also posted to the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                JSInterface.this.importHandler.showLinkedMessage();
            }
        });
    }

    /**
     * 检查相机是否可用 (JavaScript调用)
     */
    @JavascriptInterface
    public boolean isCameraAvailable() {
        // Available only when the device reports a camera feature and an app answers the image
        // capture action. Any exception while checking returns true, so the option stays offered.
        CameraSupport cs = this.activity.cameraSupport;
        try {
            PackageManager pm = cs.context.getPackageManager();
            return pm.hasSystemFeature("android.hardware.camera.any") && new Intent("android.media.action.IMAGE_CAPTURE").resolveActivity(pm) != null;
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * 检查外部导入是否可用 (JavaScript调用)
     */
    @JavascriptInterface
    public boolean isExternalImportAvailable() {
        return true;
    }

    /**
     * Shared by both clipboard getters; only the first item of the primary clip is read.
     */
    public final ClipData.Item getClipboardItem() {
        ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService("clipboard");
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        return clip.getItemAt(0);
    }

    /**
     * 把应用文件目录下的路径换算到数据目录
     */
    public final String resolveDataPath(String path) {
        // Maps a path under the app files directory to the same relative path under dataDir, when
        // the two directories differ and the mapped file exists. With files directory /f, dataDir
        // /d and path /f/sub/a.png, the result is /d/sub/a.png if that file exists, otherwise
        // /f/sub/a.png unchanged.
        String filesPath = this.activity.getApplicationContext().getFilesDir().getPath();
        if (!filesPath.equals(this.dataDir) && path.startsWith(filesPath)) {
            String localPath = this.dataDir + path.substring(filesPath.length());
            if (new File(localPath).exists()) {
                return localPath;
            }
        }
        return path;
    }

    /**
     * 获取共享缓存目录，并删除一小时前的旧文件
     */
    public final File getSharedCacheDir() {
        // Files in the "shared" cache subdirectory are deleted once their modification time is
        // older than 3,600,000 ms, so files shared within the last hour stay readable by the
        // receiving apps.
        File cacheDir = new File(this.activity.getApplicationContext().getCacheDir(), "shared");
        long oneHourAgo = System.currentTimeMillis() - 3600000L;
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.lastModified() < oneHourAgo) {
                    file.delete();
                }
            }
        }
        // Created after the cleanup, since listFiles returns null for a missing directory and the
        // loop then does nothing.
        cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * 处理共享文件
     */
    public final void handleSharedFiles() {
        // Handles files or text shared to the app. A single file is routed by its name or MIME
        // type to opening as a database, archive import, format import, or a rejection message; in
        // each of those cases the pending share is cleared and the method returns. Everything
        // else, including several files or shared text, goes to the page's import dialogs.
        MainActivity mainActivity = this.activity;
        final ArrayList uris = mainActivity.pendingUris;
        if (uris != null && !uris.isEmpty()) {
            if (mainActivity.hasPendingFiles && uris.size() == 1) {
                Uri uri = (Uri) uris.get(0);
                String displayName = mainActivity.getDisplayName(uri);
                // A null display name is treated as empty, so the suffix checks below run on "".
                if (displayName == null) {
                    displayName = "";
                }
                String lowerName = displayName.toLowerCase(Locale.ROOT);
                String format = formatFromFileName(lowerName);
                // The MIME type is consulted only when the name has no dot at all. A file called
                // "export" of type text/csv becomes "csv", whereas "export.dat" skips this lookup
                // and later gets the unsupported-file message.
                if (format == null && lowerName.lastIndexOf('.') < 0) {
                    String mimeType;
                    try {
                        mimeType = mainActivity.getContentResolver().getType(uri);
                    } catch (Throwable th) {
                        mimeType = null;
                    }
                    if (mimeType != null) {
                        String lower = mimeType.toLowerCase(Locale.ROOT);
                        if (lower.equals("application/json") || lower.equals("text/json")) {
                            format = "json";
                        } else if (lower.equals("text/csv") || lower.equals("text/comma-separated-values") || lower.equals("application/csv")) {
                            format = "csv";
                        } else if (lower.equals("text/xml") || lower.equals("application/xml")) {
                            format = "xml";
                        } else if (lower.equals("text/markdown") || lower.equals("text/x-markdown")) {
                            format = "markdown";
                        } else if (lower.equals("text/plain")) {
                            format = "text";
                        } else if (lower.equals("text/x-opml") || lower.equals("application/opml+xml")) {
                            format = "opml";
                        } else if (lower.equals("application/x-freemind")) {
                            format = "freemind";
                        } else if (lower.equals("application/zip") || lower.equals("application/x-zip-compressed")) {
                            format = "zip";
                        } else {
                            format = null;
                        }
                    } else {
                        format = null;
                    }
                }

                // Checked before the format results because formatFromFileName gives null for
                // ".kdb"; such files are opened as a database on the UI thread.
                if (lowerName.endsWith(".kdb")) {
                    mainActivity.runOnUiThread(new OpenDatabaseRunnable(JSInterface.this, uri, (byte) 0));
                    mainActivity.pendingUris = null;
                    mainActivity.hasPendingFiles = false;
                    return;
                }

                boolean isArchive = false;
                // The two archive formats take a separate task; other recognised formats go to
                // ImportRunnable with the display name and format.
                if ("anki".equals(format) || "zip".equals(format)) {
                    isArchive = true;
                }
                if (isArchive) {
                    mainActivity.runOnUiThread(new ActivityTask(JSInterface.this, uri, displayName, format));
                    mainActivity.pendingUris = null;
                    mainActivity.hasPendingFiles = false;
                    return;
                }
                if (format != null) {
                    mainActivity.runOnUiThread(new ImportRunnable(JSInterface.this, uri, displayName, format));
                    mainActivity.pendingUris = null;
                    mainActivity.hasPendingFiles = false;
                    return;
                }
                boolean hasKnownExtension = false;
                // Only reached when no format matched. A name like "photo.jpg" has a known suffix
                // and falls through to the image flow; "data.xyz" has a dot but no known suffix
                // and gets a message; a name without a dot also falls through.
                for (int i = 0; i < fileExtensions.length; i++) {
                    if (lowerName.endsWith(fileExtensions[i])) {
                        hasKnownExtension = true;
                        break;
                    }
                }
                if (!hasKnownExtension && lowerName.lastIndexOf('.') >= 0) {
                    mainActivity.runOnUiThread(new JsMessageTask(JSInterface.this, displayName, (byte) 1));
                    mainActivity.pendingUris = null;
                    mainActivity.hasPendingFiles = false;
                    return;
                }
            }
            // Copied before posting because the runnable runs later on the UI thread and the
            // activity's flag may change in between.
            final boolean pendingFiles = mainActivity.hasPendingFiles;
            mainActivity.webView.post(new Runnable() {
                @Override
                public final void run() {
                    MainActivity currentActivity = JSInterface.this.activity;
                    if (pendingFiles) {
                        // The page function is called only if it exists; otherwise the script
                        // evaluates to false. evaluateJavascript delivers the result as a JSON
                        // string, so a boolean true arrives as "true".
                        currentActivity.webView.evaluateJavascript("(window[\"showimportrepositorydialog\"] ? window[\"showimportrepositorydialog\"] () : false)", new ValueCallback() {
                            @Override
                            public final void onReceiveValue(Object result) {
                                String value = (String) result;
                                if ("true".equals(value)) {
                                    // Files are sent only if the page accepted the import dialog;
                                    // the pending share is cleared either way.
                                    sendImages("", uris, true);
                                }
                                MainActivity targetActivity = JSInterface.this.activity;
                                targetActivity.pendingUris = null;
                                targetActivity.hasPendingFiles = false;
                            }
                        });
                        return;
                    }
                    // A text share opens the image import dialog with the shared text, subject and
                    // URL, each escaped. The escaped URL also becomes the callback id for any
                    // attached images, whose names are not sent.
                    String escapedText = escapeJs(currentActivity.pendingText);
                    String escapedSubject = escapeJs(currentActivity.pendingSubject);
                    String escapedUrl = escapeJs(currentActivity.pendingUrl);
                    currentActivity.webView.loadUrl("javascript:showimportimagedialog (\"" + escapedText + "\", \"" + escapedSubject + "\", \"" + escapedUrl + "\");");
                    sendImages(escapedUrl, uris, false);
                    currentActivity.pendingUris = null;
                    currentActivity.hasPendingFiles = false;
                }
            });
        }
    }

    /**
     * 开始忙状态
     */
    public final synchronized void beginBusy() {
        // Synchronized for the same reason as endBusy; both share the object's lock.
        this.busyCount++;
    }

    /**
     * 打开应用数据库 (JavaScript调用)
     */
    @JavascriptInterface
    public boolean openAppDatabase(String name) {
        // Copies the bundled asset "db/<name>" over the working copy and opens it with the
        // modified flag cleared.
        closeDatabase();
        MainActivity mainActivity = this.activity;
        String filesPath = mainActivity.getApplicationContext().getFilesDir().getPath();
        boolean result = false;
        try {
            copyAssetToFile("db" + File.separator + name, filesPath + File.separator + "knowledgebase.kdbx");
            result = loadLocalDatabase(true, true, false);
            if (result) {
                SharedPreferences prefs = mainActivity.getSettings();
                SharedPreferences.Editor editor = prefs.edit();
                // An empty "lastfileuri" detaches the database from any document, so saving then
                // asks for a location and the reload button is turned off.
                editor.putString("lastfileuri", "");
                editor.commit();
                updateLastOpenedFilesSection();
                updateReloadBtn();
            }
        } catch (Throwable th) {
            // On failure the existing working copy is reopened without changing the modified flag,
            // and false is returned.
            reopenStoredDatabase();
        }
        return result;
    }

    /**
     * 应用启动时打开数据库 (JavaScript调用)
     */
    @JavascriptInterface
    public void openDatabaseAtStartup() {
        // When the activity holds a URI to open, the user is asked about unsaved work first. A
        // cancel result loads the existing working copy, falling back to the bundled "empty.kdb"
        // if that fails; otherwise the URI is loaded and added to the recent files.
        if (this.activity.pendingUri != null) {
            confirmUnsaved(new ResultCallback() {
                @Override
                public final void onResult(boolean result) {
                    if (result) {
                        if (!loadLocalDatabase(false, false, false)) {
                            openAppDatabase("empty.kdb");
                        }
                        return;
                    }
                    loadDatabaseFromUri(activity.pendingUri, true, false);
                }
            });
        } else if (!loadLocalDatabase(false, false, false)) {
            openAppDatabase("empty.kdb");
        }
    }

    /**
     * 打开文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void openFile() {
        // Same busy handling as doOpenAppDatabase: the open dialog is shown only if the user did
        // not cancel.
        if (isIdle()) {
            beginBusy();
            confirmUnsaved(new ResultCallback() {
                @Override
                public final void onResult(boolean result) {
                    if (!result) {
                        showOpenDialog();
                    }
                }
            });
            endBusy();
        }
    }

    /**
     * 打开最近的文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void openMRUFile(int index) {
        // The index counts positions in the stored list, which addToRecentFiles keeps oldest
        // first. An index outside the list, or an empty list, does nothing.
        if (isIdle()) {
            MainActivity mainActivity = this.activity;
            SharedPreferences prefs = mainActivity.getSettings();
            String urisData = prefs.getString("mrufileuris", "");
            JsonCodec jsonCodec = new JsonCodec();
            if (!urisData.isEmpty()) {
                List recentFiles = jsonCodec.fromJson(urisData, new TypeToken<List<Map<String, String>>>() {
                }.getType());
                if (index >= 0 && index < recentFiles.size()) {
                    Map item = (Map) recentFiles.get(index);
                    this.pendingUri = Uri.parse((String) item.get("u"));
                    beginBusy();
                    confirmUnsaved(new ResultCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (!result) {
                                loadDatabaseFromUri(pendingUri, true, false);
                            }
                        }
                    });
                    endBusy();
                }
            }
        }
    }

    /**
     * 检查是否空闲状态
     */
    public final synchronized boolean isIdle() {
        // Synchronized so the check reads the latest count written by beginBusy and endBusy from
        // other threads.
        return this.busyCount == 0;
    }

    /**
     * 打印HTML内容 (JavaScript调用)
     */
    @JavascriptInterface
    public void printHtml(final String html, final String jobTitle) {
        // Builds an off-screen WebView on the UI thread, loads the HTML with the app assets as
        // base so relative resources resolve, and starts a print job once loading finishes. A null
        // or empty title falls back to the app's title string.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Context context = JSInterface.this.activity;
                String printJobName;
                if (jobTitle != null && !jobTitle.isEmpty()) {
                    printJobName = jobTitle;
                } else {
                    printJobName = context.getString(R.string.title);
                }
                WebView printWebView = new WebView(context);
                final String jobName = printJobName;
                printWebView.setWebViewClient(new WebViewClient() {
                    public boolean printed = false;

                    @Override
                    public final void onPageFinished(WebView view, String url) {
                        JSInterface jsInterface = JSInterface.this;
                        // 页面可能多次加载完成，只打印一次
                        if (this.printed) {
                            return;
                        }
                        this.printed = true;
                        try {
                            ((PrintManager) jsInterface.activity.getSystemService("print")).print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
                        } catch (Throwable th) {
                            // Print failures are shown as a long toast with the exception's
                            // message.
                            Toast.makeText(jsInterface.activity, th.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true blocks navigation away from the loaded HTML, so the
                        // printed page stays the content passed in.
                        return true;
                    }
                });
                printWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * 处理JavaScript调用的API
     */
    @JavascriptInterface
    public String processAction(String requestJson) {
        // Central handler for data requests from the page. The JSON must carry an "action" string;
        // each case reads its fields with defaults, calls the data layer and returns a string,
        // usually JSON. Cases that change data call setModified(true), and many wrap the change in
        // a transaction that also records an undo step.
        MainActivity mainActivity = this.activity;
        // Two boxed constants used as JSON values: 0 for success or "no" flags, and -1 for "no
        // id".
        Integer fileResult = 0;
        Integer noSelection = -1;
        JsonCodec jsonCodec = new JsonCodec();
        JsonObject json = jsonCodec.fromJson(requestJson, new TypeToken<JsonObject>() {
        });
        // Without an open connection, or with a request that parses to null, every request gets
        // "0".
        if (connection != null && json != null) {
            String action = KnowledgeBaseApi.getStringOr(json, "action", "");
            switch (action) {
                case "getalldata":
                    return AbstractDataAccess.getAllData(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "jsonfilter", ""));
                case "setuserinterfacescalefact": {
                    // Stored as a float in settings; setUserInterfaceScaleFact reads it back as a
                    // float.
                    double scale = KnowledgeBaseApi.getScaleFactor(json);
                    SharedPreferences prefs = mainActivity.getSettings();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putFloat("userinterfacescalefact", (float) scale);
                    editor.commit();
                    return "0";
                }
                case "selectfile": {
                    // Raises the busy count and shows the built-in file dialog starting in
                    // Downloads; the method itself does not lower the count.
                    beginBusy();
                    String initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    FileSelectDialog chooserDialog = FileSelectDialog.newInstance(initialDir, R.string.selectfile, R.string.opensuccess, R.drawable.ic_file, "*/*", 7);
                    chooserDialog.show(this.activity.getSupportFragmentManager(), "selectfile");
                    return "0";
                }
                case "attachrecord": {
                    String res = AbstractDataAccess.attachRecord(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getIntOr(json, "itemid", -1), KnowledgeBaseApi.getIntOr(json, "isrelation", 0) != 0, KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return res;
                }
                case "deleteattachment":
                    AbstractDataAccess.deleteAttachment(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return "1";
                case "deleteitemtemplate": {
                    int itemTemplateId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String undoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String undoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    // A missing or negative id skips the deletion, but the modified flag is still
                    // set and "1" is returned.
                    if (itemTemplateId >= 0) {
                        // If the transaction cannot be started, nothing is deleted and no undo
                        // step is written. Otherwise the undo step id is taken before the change
                        // and stored after it, so the undo step covers the deletion.
                        if (dataAccess.beginTransaction(connection)) {
                            int undoRecord = dataAccess.nextUndoStepId(connection);
                            dataAccess.deleteItemTemplate(connection, itemTemplateId);
                            dataAccess.addUndoStep(connection, undoRecord, undoTitle, undoDescription);
                            dataAccess.commitTransaction(connection);
                        }
                    }
                    setModified(true);
                    return "1";
                }
                case "deleteitem": {
                    int itemId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String itemUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String itemUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    if (itemId >= 0) {
                        if (dataAccess.beginTransaction(connection)) {
                            int itemUndoRecord = dataAccess.nextUndoStepId(connection);
                            dataAccess.deleteItem(connection, itemId);
                            dataAccess.addUndoStep(connection, itemUndoRecord, itemUndoTitle, itemUndoDescription);
                            dataAccess.commitTransaction(connection);
                        }
                    }
                    setModified(true);
                    return "1";
                }
                case "tooltip":
                    return KnowledgeBaseApi.getDocumentJson(KnowledgeBaseApi.getIntOr(json, "id", -1), dataAccess, connection);
                case "deleterelation": {
                    int relationId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String relationUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String relationUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    if (relationId >= 0) {
                        if (dataAccess.beginTransaction(connection)) {
                            int relationUndoRecord = dataAccess.nextUndoStepId(connection);
                            dataAccess.deleteRelation(connection, relationId);
                            dataAccess.addUndoStep(connection, relationUndoRecord, relationUndoTitle, relationUndoDescription);
                            dataAccess.commitTransaction(connection);
                        }
                    }
                    setModified(true);
                    return "1";
                }
                case "reltip":
                    return KnowledgeBaseApi.getPageJson(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getIntOr(json, "idfrom", -1), KnowledgeBaseApi.getIntOr(json, "idto", -1));
                // Fetches the database id, creating a new one when "resetdatabaseid" is non-zero.
                // The modified flag is set only when the id actually changed and the page passed
                // "updatemodifiedflag".
                case "getdatabaseid": {
                    DatabaseIdProvider.Result databaseIdResult = DatabaseIdProvider.getDatabaseId(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "resetdatabaseid", 0) != 0);
                    String databaseIdJson = jsonCodec.toJson(databaseIdResult.value);
                    boolean databaseModified = databaseIdResult.changed;
                    if (databaseModified) {
                        boolean updateModifiedFlag = KnowledgeBaseApi.getIntOr(json, "updatemodifiedflag", 0) != 0;
                        if (updateModifiedFlag) {
                            setModified(true);
                        }
                    }
                    return databaseIdJson;
                }
                case "newrelationtemplate": {
                    String relationTemplateResult = KnowledgeBaseApi.createRelationTemplate(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "relationtemplatename", ""), KnowledgeBaseApi.getStringOr(json, "name", ""), KnowledgeBaseApi.getStringOr(json, "backrelname", ""), KnowledgeBaseApi.getStringOr(json, "description", ""), KnowledgeBaseApi.getStringOr(json, "properties", ""), KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return relationTemplateResult;
                }
                case "updaterelationtemplate": {
                    String updatedRelationTemplateResult = KnowledgeBaseApi.renameRelationTemplate(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getStringOr(json, "relationtemplatename", null), KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return updatedRelationTemplateResult;
                }
                case "queryitems":
                    // Defaults: filter, sort, group and fields empty, ascending, at most 1000
                    // results, no "after" value and after-id -1.
                    return QueryHelper.runQuery(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "filter", ""), KnowledgeBaseApi.getStringOr(json, "sort", ""), KnowledgeBaseApi.getIntOr(json, "descending", 0) != 0, KnowledgeBaseApi.getIntOr(json, "maxresults", 1000), KnowledgeBaseApi.getStringOr(json, "aftervalue", ""), KnowledgeBaseApi.getIntOr(json, "afterid", -1), KnowledgeBaseApi.getStringOr(json, "groupby", ""), KnowledgeBaseApi.getStringOr(json, "fields", ""));
                // Collects the view parameters for the tree view. Item and level limits default to
                // 100, flags to 0, and the five id sets come from integer lists in the request.
                case "map": {
                    int mapItemId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String mapSearch = KnowledgeBaseApi.getStringOr(json, "search", "");
                    int mapMaxItems = KnowledgeBaseApi.getIntOr(json, "maxitems", 100);
                    int mapMaxLevel = KnowledgeBaseApi.getIntOr(json, "maxlevel", 100);
                    int mapMaxChildlevel1 = KnowledgeBaseApi.getIntOr(json, "maxchildslevel1", 100);
                    int mapMaxChildlevel2 = KnowledgeBaseApi.getIntOr(json, "maxchildslevel2", 100);
                    int mapMaxChildlevel3 = KnowledgeBaseApi.getIntOr(json, "maxchildslevel3", 100);
                    int mapMaxChildlevel4 = KnowledgeBaseApi.getIntOr(json, "maxchildslevel4", 100);
                    int mapCrosslinks = KnowledgeBaseApi.getIntOr(json, "crosslinks", 0);
                    int mapTablerelations = KnowledgeBaseApi.getIntOr(json, "tablerelations", 0);
                    boolean mapHierarchical = KnowledgeBaseApi.getIntOr(json, "hierarchical", 0) != 0;
                    boolean mapBookmarks = KnowledgeBaseApi.getIntOr(json, "bookmarks", 0) != 0;
                    int mapExpanded = KnowledgeBaseApi.getIntOr(json, "expanded", 0);
                    int mapDisplaymode = KnowledgeBaseApi.getIntOr(json, "displaymode", 0);
                    HashMap imageCacheMap = KnowledgeBaseApi.getIntSet(json, "imagecache");
                    HashMap excludeItemidsMap = KnowledgeBaseApi.getIntSet(json, "excludeitemids");
                    HashMap excludeItemtemplateidsMap = KnowledgeBaseApi.getIntSet(json, "excludeitemtemplateids");
                    HashMap excludeRelationidsMap = KnowledgeBaseApi.getIntSet(json, "excluderelationids");
                    HashMap excludeRelationtemplateidsMap = KnowledgeBaseApi.getIntSet(json, "excluderelationtemplateids");
                    int mapFiltermode = KnowledgeBaseApi.getIntOr(json, "filtermode", 0);
                    int mapTextnoterecordid = KnowledgeBaseApi.getIntOr(json, "textnoterecordid", -1);
                    boolean mapUpdatetextnote = KnowledgeBaseApi.getIntOr(json, "updatetextnote", 1) != 0;
                    ArrayList mapHiddenrelations = new ArrayList();
                    String mapHiddenrelstring = KnowledgeBaseApi.getStringOr(json, "hiddenrelations", "");
                    // "hiddenrelations" is a JSON array whose elements are read as strings and
                    // parsed as integers; entries that are not numbers are skipped, so
                    // ["3","x","7"] gives [3, 7].
                    if (!mapHiddenrelstring.isEmpty()) {
                        JsonCodec hiddenrelDeserializer = new JsonCodec();
                        ArrayValue hiddenRelationsList = hiddenrelDeserializer.fromJson(mapHiddenrelstring, new TypeToken<ArrayValue>() {
                        });
                        if (hiddenRelationsList != null) {
                            int i = 0;
                            while (i < hiddenRelationsList.elements.size()) {
                                String hiddenId = hiddenRelationsList.get(i).getAsString();
                                try {
                                    mapHiddenrelations.add(Integer.valueOf(Integer.parseInt(hiddenId)));
                                } catch (NumberFormatException e) {
                                }
                                i++;
                            }
                        }
                    }
                    return NoteTreeBuilder.buildTree(dataAccess, connection, mapItemId, mapSearch, mapMaxItems, mapMaxLevel, mapMaxChildlevel1, mapMaxChildlevel2, mapMaxChildlevel3, mapMaxChildlevel4, mapCrosslinks, mapTablerelations, mapHierarchical, mapBookmarks, mapExpanded, mapDisplaymode, imageCacheMap, excludeItemidsMap, excludeItemtemplateidsMap, excludeRelationidsMap, excludeRelationtemplateidsMap, mapFiltermode, mapTextnoterecordid, mapUpdatetextnote, mapHiddenrelations, 0);
                }
                case "searchtemplate":
                    return SuggestionJson.buildSuggestions(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "search", ""), KnowledgeBaseApi.getIntOr(json, "maxsearchresults", 1000), KnowledgeBaseApi.getIntOr(json, "templatetype", 0));
                case "search":
                    return SearchSuggestions.querySuggestions(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "search", ""), KnowledgeBaseApi.getIntOr(json, "maxsearchresults", 1000));
                case "searchdata":
                    return KnowledgeBaseApi.searchPagesJson(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "startitemid", -1), KnowledgeBaseApi.getIntOr(json, "itemcount", 100), KnowledgeBaseApi.getStringList(json, "searchterms"));
                // Creates an item and, optionally, a relation from a parent and a text note, all
                // in one transaction with one undo step. The result JSON holds the new item id in
                // "i", relation id in "r" and note record id in "a", each -1 when not created.
                case "newitem": {
                    int newItemRootLinkId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    int newItemRootLinkSequence = KnowledgeBaseApi.getIntOr(json, "sequencefrom", -1);
                    String newItemName = KnowledgeBaseApi.getStringOr(json, "itemname", "");
                    String newItemDescription = KnowledgeBaseApi.getStringOr(json, "itemdescription", "");
                    String newItemLinkUrl = KnowledgeBaseApi.getStringOr(json, "itemdirectlinkurl", "");
                    String newItemTemplateName = KnowledgeBaseApi.getStringOr(json, "itemtemplatename", "");
                    int newItemTemplateId = KnowledgeBaseApi.getIntOr(json, "itemtemplateid", -1);
                    String newItemProperties = KnowledgeBaseApi.getStringOr(json, "itemproperties", "");
                    String newItemTags = KnowledgeBaseApi.getStringOr(json, "itemtags", null);
                    int newItemTextNoteRecordId = KnowledgeBaseApi.getIntOr(json, "textnoterecordid", -1);
                    String newItemTextNoteHtml = KnowledgeBaseApi.getStringOr(json, "textnotehtml", "");
                    String newItemTextNoteText = KnowledgeBaseApi.getStringOr(json, "textnotetext", "");
                    String newItemTextNoteName = KnowledgeBaseApi.getStringOr(json, "textnotename", "");
                    String newItemTextNoteDesc = KnowledgeBaseApi.getStringOr(json, "textnotedescription", "");
                    String newItemLinkName = KnowledgeBaseApi.getStringOr(json, "relationname", "");
                    String newItemLinkBackrel = KnowledgeBaseApi.getStringOr(json, "relationbackrelname", "");
                    String newItemLinkDesc = KnowledgeBaseApi.getStringOr(json, "relationdescription", "");
                    String newItemLinkTemplateName = KnowledgeBaseApi.getStringOr(json, "relationtemplatename", "");
                    int newItemLinkTemplateId = KnowledgeBaseApi.getIntOr(json, "relationtemplateid", -1);
                    String newItemLinkProperties = KnowledgeBaseApi.getStringOr(json, "relationproperties", "");
                    String newItemLinkTags = KnowledgeBaseApi.getStringOr(json, "relationtags", null);
                    String newItemUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String newItemUndoDesc = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    JsonCodec newItemSer = new JsonCodec();
                    JsonObject newItemResultObj = new JsonObject();
                    newItemResultObj.addNumber("i", noSelection);
                    newItemResultObj.addNumber("r", noSelection);
                    newItemResultObj.addNumber("a", noSelection);
                    if (dataAccess.beginTransaction(connection)) {
                        int newItemUndoCount = dataAccess.nextUndoStepId(connection);
                        Item newItem = new Item();
                        newItem.name = newItemName;
                        newItem.description = newItemDescription;
                        newItem.directLinkUrl = newItemLinkUrl;
                        // An empty template name leaves the item without a template. With a
                        // template id the template is looked up by id; without one it is looked up
                        // by name.
                        if (!newItemTemplateName.isEmpty()) {
                            ItemTemplate itemTemplate;
                            int itemTemplateId = newItemTemplateId;
                            if (itemTemplateId >= 0) {
                                itemTemplate = dataAccess.findItemTemplate(connection, itemTemplateId);
                            } else {
                                itemTemplateId = dataAccess.findItemTemplateId(connection, newItemTemplateName);
                                itemTemplate = null;
                            }
                            // A new template with just this name is inserted only when neither
                            // lookup found anything. If an id was given but not found, that id is
                            // kept as is.
                            if (itemTemplate == null && itemTemplateId < 0) {
                                ItemTemplate newTemplate = new ItemTemplate();
                                newTemplate.templateName = newItemTemplateName;
                                itemTemplateId = dataAccess.insertItemTemplate(connection, newTemplate);
                            }
                            newItem.templateId = itemTemplateId;
                        }
                        newItem.properties = newItemProperties;
                        // A null tag string leaves the item's tags unset; a JSON array, even an
                        // empty one, is resolved to tag ids, creating missing tags.
                        if (newItemTags != null) {
                            newItem.tagIds = dataAccess.findOrCreateTagIds(connection, KnowledgeBaseApi.parseJsonArray(newItemTags), false);
                        }
                        int insertedItemId = dataAccess.insertEntryRecord(connection, newItem);
                        int insertedLinkId;
                        // A negative id from the insert means no item was created, so no relation
                        // or note is added and "r" stays -1.
                        if (insertedItemId >= 0) {
                            if (newItemRootLinkId >= 0) {
                                RelationRecord newLink = new RelationRecord();
                                newLink.idFrom = newItemRootLinkId;
                                newLink.idTo = insertedItemId;
                                int linkSequence = newItemRootLinkSequence;
                                // A negative "sequencefrom" places the new relation at the next
                                // sequence number of the parent.
                                if (linkSequence < 0) {
                                    linkSequence = dataAccess.nextRelationSequence(connection, newItemRootLinkId);
                                }
                                newLink.sequenceFrom = linkSequence;
                                newLink.name = newItemLinkName;
                                newLink.backRelName = newItemLinkBackrel;
                                newLink.description = newItemLinkDesc;
                                // Relation template resolution follows the same
                                // id-then-name-then-create rules as the item template above.
                                if (!newItemLinkTemplateName.isEmpty()) {
                                    RelationTemplate linkTemplate;
                                    int linkTemplateId = newItemLinkTemplateId;
                                    if (linkTemplateId >= 0) {
                                        linkTemplate = dataAccess.findRelationTemplate(connection, linkTemplateId);
                                    } else {
                                        linkTemplateId = dataAccess.findRelationTemplateId(connection, newItemLinkTemplateName);
                                        linkTemplate = null;
                                    }
                                    if (linkTemplate == null && linkTemplateId < 0) {
                                        RelationTemplate newLinkTemplate = new RelationTemplate();
                                        newLinkTemplate.templateName = newItemLinkTemplateName;
                                        linkTemplateId = dataAccess.insertRelationTemplate(connection, newLinkTemplate);
                                    }
                                    newLink.templateId = linkTemplateId;
                                }
                                newLink.properties = newItemLinkProperties;
                                if (newItemLinkTags != null) {
                                    newLink.tagIds = dataAccess.findOrCreateTagIds(connection, KnowledgeBaseApi.parseJsonArray(newItemLinkTags), true);
                                }
                                insertedLinkId = dataAccess.insertEntry(connection, newLink);
                                // Both ends are renumbered after the insert so their relation
                                // sequences stay consecutive.
                                dataAccess.renumberRelations(connection, newItemRootLinkId);
                                dataAccess.renumberRelations(connection, insertedItemId);
                            } else {
                                insertedLinkId = -1;
                            }
                            Attachment newItemAttachment = new Attachment();
                            newItemAttachment.itemId = insertedItemId;
                            // An existing note record id is attached as given; otherwise a new
                            // HTML record is created from "textnotehtml" when that is non-empty.
                            // With neither, no note is attached and "a" stays -1.
                            if (newItemTextNoteRecordId >= 0) {
                                newItemAttachment.recordId = newItemTextNoteRecordId;
                                dataAccess.insertLink(connection, newItemAttachment);
                                newItemResultObj.addNumber("a", newItemTextNoteRecordId);
                            } else if (!newItemTextNoteHtml.isEmpty()) {
                                ContentRecord newItemTextNote = new ContentRecord();
                                try {
                                    // UTF-8 is supported on every Java platform, so the catch is
                                    // not expected to run.
                                    newItemTextNote.data = newItemTextNoteHtml.getBytes("UTF-8");
                                } catch (UnsupportedEncodingException ignored) {
                                }
                                newItemTextNote.dataType = "html";
                                newItemTextNote.mimeType = "text/html";
                                newItemTextNote.text = newItemTextNoteText;
                                newItemTextNote.name = newItemTextNoteName;
                                newItemTextNote.description = newItemTextNoteDesc;
                                int insertedTextNoteId = dataAccess.insertRecord(connection, newItemTextNote);
                                newItemAttachment.recordId = insertedTextNoteId;
                                dataAccess.insertLink(connection, newItemAttachment);
                                newItemResultObj.addNumber("a", insertedTextNoteId);
                            }
                        } else {
                            insertedLinkId = -1;
                        }
                        newItemResultObj.addNumber("i", insertedItemId);
                        newItemResultObj.addNumber("r", insertedLinkId);
                        // The undo step is added last, after every insert, and the transaction is
                        // committed.
                        dataAccess.addUndoStep(connection, newItemUndoCount, newItemUndoTitle, newItemUndoDesc);
                        dataAccess.commitTransaction(connection);
                    }
                    String newItemJson = newItemSer.toJson(newItemResultObj);
                    setModified(true);
                    return newItemJson;
                }
                case "importdata": {
                    String importJsonData = KnowledgeBaseApi.getStringOr(json, "jsondata", "");
                    String importUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String importUndoDesc = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    // Parsing, inserting and the undo step are done by
                    // AbstractDataAccess.importData; the flag is set whatever it returns.
                    String importJsonResult = AbstractDataAccess.importData(dataAccess, connection, importJsonData, importUndoTitle, importUndoDesc);
                    setModified(true);
                    return importJsonResult;
                }
                case "updateattachments": {
                    ArrayList attachmentIds = KnowledgeBaseApi.getIntList(json, "sortedids");
                    String attachmentsUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String attachmentsUndoDesc = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    // An empty id list skips the transaction entirely; the flag is still set and
                    // "1" returned.
                    if (attachmentIds.size() > 0 && dataAccess.beginTransaction(connection)) {
                        int attachmentsUndoRecord = dataAccess.nextUndoStepId(connection);
                        dataAccess.setAttachmentOrder(connection, attachmentIds);
                        dataAccess.addUndoStep(connection, attachmentsUndoRecord, attachmentsUndoTitle, attachmentsUndoDesc);
                        dataAccess.commitTransaction(connection);
                    }
                    setModified(true);
                    return "1";
                }
                case "getnextundopos":
                    // Read-only request, so the modified flag is not touched.
                    return jsonCodec.toJson(dataAccess.nextUndoPosition(connection));
                // Returns the id of the template with the given name, inserting it with its fields
                // and an undo step only when no template of that name exists. An empty name gives
                // "i" -1.
                case "newitemtemplate": {
                    String templateToInsertName = KnowledgeBaseApi.getStringOr(json, "itemtemplatename", "");
                    String templateToInsertTitle = KnowledgeBaseApi.getStringOr(json, "name", "");
                    String templateToInsertDesc = KnowledgeBaseApi.getStringOr(json, "description", "");
                    String templateToInsertUrl = KnowledgeBaseApi.getStringOr(json, "directlinkurl", "");
                    String templateToInsertProps = KnowledgeBaseApi.getStringOr(json, "properties", "");
                    String templateUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String templateUndoDesc = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    JsonCodec newItemTemplateSer = new JsonCodec();
                    JsonObject newItemTemplateResult = new JsonObject();
                    newItemTemplateResult.addNumber("i", noSelection);
                    if (!templateToInsertName.isEmpty()) {
                        int templateId = dataAccess.findItemTemplateId(connection, templateToInsertName);
                        if (templateId < 0) {
                            if (dataAccess.beginTransaction(connection)) {
                                int templateUndoRecord = dataAccess.nextUndoStepId(connection);
                                ItemTemplate template = new ItemTemplate();
                                template.templateName = templateToInsertName;
                                template.name = templateToInsertTitle;
                                template.description = templateToInsertDesc;
                                template.directLinkUrl = templateToInsertUrl;
                                template.properties = templateToInsertProps;
                                templateId = dataAccess.insertItemTemplate(connection, template);
                                dataAccess.addUndoStep(connection, templateUndoRecord, templateUndoTitle, templateUndoDesc);
                                dataAccess.commitTransaction(connection);
                            }
                        }
                        newItemTemplateResult.addNumber("i", templateId);
                    }
                    String newItemTemplateJson = newItemTemplateSer.toJson(newItemTemplateResult);
                    setModified(true);
                    return newItemTemplateJson;
                }
                case "setlearnprogress": {
                    String learnProgressJsonString = KnowledgeBaseApi.getStringOr(json, "progress", "[]");
                    String learnReviewsJson = KnowledgeBaseApi.getStringOr(json, "reviews", "[]");
                    JsonCodec setLearnProgressSer = new JsonCodec();
                    JsonObject setLearnProgressResult = new JsonObject();
                    // A negative result code counts as failure. Code 5 gives r=1 and n=5; code -1
                    // gives r=0 and n=0.
                    int setLearnProgressResultCode = dataAccess.saveLearnProgress(connection, KnowledgeBaseApi.parseDoubleArrays(learnProgressJsonString), KnowledgeBaseApi.parseDoubleArrays(learnReviewsJson));
                    setLearnProgressResult.addNumber("r", setLearnProgressResultCode >= 0 ? 1 : 0);
                    setLearnProgressResult.addNumber("n", Math.max(0, setLearnProgressResultCode));
                    String setLearnProgressJson = setLearnProgressSer.toJson(setLearnProgressResult);
                    setModified(true);
                    return setLearnProgressJson;
                }
                // Resolves a repository record to a file the page can open. Inline bytes are
                // written to a new cache file and its path returned; otherwise an existing path is
                // returned. "r" is 0 on success and -1 otherwise, and any exception leaves f empty
                // and r at -1.
                case "repository": {
                    JsonObject repositoryResult = new JsonObject();
                    repositoryResult.addString("f", "");
                    repositoryResult.addNumber("r", noSelection);
                    try {
                        RepositoryResult repositoryResultData = new RepositoryResult();
                        repositoryResultData.mimeType = "";
                        repositoryResultData.fileName = "";
                        repositoryResultData.path = "";
                        repositoryResultData.data = null;
                        AttachmentResolver.resolveAttachment(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getIntOr(json, "preview", 0) != 0, repositoryResultData);
                        byte[] repositoryData = (byte[]) repositoryResultData.data;
                        if (repositoryData != null && repositoryData.length > 0) {
                            File cacheDir = mainActivity.getApplicationContext().getCacheDir();
                            String baseName = FileChooserDialog.stripExtension((String) repositoryResultData.fileName);
                            String resultFileName = (String) repositoryResultData.fileName;
                            // The regular expression splits at the last dot only: "a.b.png" gives
                            // "png". A name without a dot gets no extension.
                            String extension = resultFileName.contains(".") ? resultFileName.split("\\.(?=[^.]+$)")[1] : "";
                            // createTempFile needs a prefix of at least three characters, so "__"
                            // pads short names and the cut keeps the full length of longer ones:
                            // "ab" becomes "ab_", "report" stays "report", and an empty base name
                            // becomes "repositorydata". A missing extension becomes ".tmp".
                            File outputFile = File.createTempFile(baseName.isEmpty() ? "repositorydata" : (baseName + "__").substring(0, Math.max(3, baseName.length())), ".".concat(extension.isEmpty() ? "tmp" : extension), cacheDir);
                            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                            fileOutputStream.write((byte[]) repositoryResultData.data);
                            fileOutputStream.close();
                            repositoryResult.addString("f", outputFile.getCanonicalPath());
                            repositoryResult.addNumber("r", fileResult);
                            // "ft" is "f" for image MIME types and "i" for all others.
                            repositoryResult.addString("ft", ((String) repositoryResultData.mimeType).startsWith("image/") ? "f" : "i");
                            // Only the latest repository file is kept: the previous one is deleted
                            // before the new path is recorded.
                            if (!this.tempFilePath.isEmpty()) {
                                new File(this.tempFilePath).delete();
                            }
                            this.tempFilePath = KnowledgeBaseApi.getStringOr(repositoryResult, "f", "");
                        } else if (!((String) repositoryResultData.path).isEmpty()) {
                            repositoryResult.addString("f", (String) repositoryResultData.path);
                            repositoryResult.addNumber("r", fileResult);
                        }
                    } catch (Throwable throwable) {
                    }
                    return jsonCodec.toJson(repositoryResult);
                }
                case "getlearnprogress": {
                    // The "since" value defaults to "" here but to "0" for the reviews request
                    // below.
                    String learningProgressSinceStr = KnowledgeBaseApi.getStringOr(json, "since", "");
                    return KnowledgeBaseApi.listWithScale(dataAccess, connection, learningProgressSinceStr);
                }
                case "getlearnreviews": {
                    return KnowledgeBaseApi.serializeListResult(dataAccess, connection, KnowledgeBaseApi.getStringOr(json, "since", "0"));
                }
                case "deleterelationtemplate":
                    AbstractDataAccess.deleteRelationTemplate(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return "1";
                case "updaterelation": {
                    int relationId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    int idFrom = KnowledgeBaseApi.getIntOr(json, "idfrom", -1);
                    int sequenceFrom = KnowledgeBaseApi.getIntOr(json, "sequencefrom", -1);
                    int idTo = KnowledgeBaseApi.getIntOr(json, "idto", -1);
                    int sequenceTo = KnowledgeBaseApi.getIntOr(json, "sequenceto", -1);
                    int visibleUpToLevel = KnowledgeBaseApi.getIntOr(json, "visibleuptolevel", -1);
                    // Absent string fields default to null rather than the empty string, and ids
                    // to -1, before being handed to KnowledgeBaseApi.updateRelation.
                    String relationName = KnowledgeBaseApi.getStringOr(json, "relationname", null);
                    String relationBackrelname = KnowledgeBaseApi.getStringOr(json, "relationbackrelname", null);
                    String relationDescription = KnowledgeBaseApi.getStringOr(json, "relationdescription", null);
                    String relationTemplateName = KnowledgeBaseApi.getStringOr(json, "relationtemplatename", null);
                    int relationTemplateId = KnowledgeBaseApi.getIntOr(json, "relationtemplateid", -1);
                    String relationProperties = KnowledgeBaseApi.getStringOr(json, "relationproperties", null);
                    String relationTemplateProperties = KnowledgeBaseApi.getStringOr(json, "relationtemplateproperties", null);
                    String relationTags = KnowledgeBaseApi.getStringOr(json, "relationtags", null);
                    String undoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String undoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    String updateRelationResult = KnowledgeBaseApi.updateRelation(dataAccess, connection, relationId, idFrom, sequenceFrom, idTo, sequenceTo, visibleUpToLevel, relationName, relationBackrelname, relationDescription, relationTemplateName, relationTemplateId, relationProperties, relationTemplateProperties, relationTags, undoTitle, undoDescription);
                    setModified(true);
                    return updateRelationResult;
                }
                case "getitemsincategory": {
                    return AbstractDataAccess.getItemsInCategory(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getIntOr(json, "maxresults", 1000));
                }
                case "getitem": {
                    return AbstractDataAccess.getItem(KnowledgeBaseApi.getIntOr(json, "id", -1), dataAccess, connection);
                }
                // Lists every repository record with its id, name, description, type, open mode,
                // HTML flag, small preview as base64 (empty when none) and the items or relations
                // it is attached to.
                case "listrepository": {
                    JsonCodec listRepositorySer = new JsonCodec();
                    JsonObject listRepositoryResult = new JsonObject();
                    listRepositoryResult.add("e", new ArrayValue());
                    listRepositoryResult.addNumber("r", fileResult);
                    ArrayValue listRepositoryFiles = listRepositoryResult.getArray("e");
                    ArrayList entries = dataAccess.listRepository(connection);
                    int size = entries.size();
                    int i = 0;
                    while (i < size) {
                        Object item = entries.get(i);
                        i++;
                        RepositoryRecord rec = (RepositoryRecord) item;
                        String entryMimeType = rec.mimeType;
                        String command;
                        // The length test comes before substring(0, 6) so short or null types do
                        // not throw. "image/png" with dataId 4 gives "f"; "image" or a negative
                        // dataId gives "i".
                        if (entryMimeType != null && entryMimeType.length() >= 6 && rec.mimeType.substring(0, 6).equals("image/") && rec.dataId >= 0) {
                            command = "f";
                        } else {
                            command = "i";
                        }
                        int entryId = rec.recordId;
                        String entryName = rec.name;
                        String entryDescription = rec.description;
                        String entryType = rec.dataType;
                        int isHtml = rec.html ? 1 : 0;
                        byte[] previewData = rec.smallPreviewImage;
                        String previewBase64 = previewData != null ? Base64Codec.encode(previewData) : "";
                        JsonObject record = new JsonObject();
                        record.addNumber("id", entryId);
                        record.addString("n", entryName);
                        record.addString("d", entryDescription);
                        record.addString("t", entryType);
                        record.addString("f", command);
                        record.addNumber("nt", isHtml);
                        record.addString("p", previewBase64);
                        record.add("a", new ArrayValue());
                        ArrayValue attachmentList = record.getArray("a");
                        ArrayList attachments = rec.attachments;
                        int attachmentCount = attachments.size();
                        int k = 0;
                        while (k < attachmentCount) {
                            Object attachmentItem = attachments.get(k);
                            k++;
                            Attachment attachment = (Attachment) attachmentItem;
                            int attachmentId = attachment.attachmentId;
                            int attachmentItemId = attachment.targetId;
                            // "ir" is 1 when the attachment target is a relation and 0 when it is
                            // an item.
                            int isRelation = attachment.forRelation ? 1 : 0;
                            String attachmentName = attachment.targetName;
                            JsonObject attachmentObject = new JsonObject();
                            attachmentObject.addNumber("a", attachmentId);
                            attachmentObject.addNumber("i", attachmentItemId);
                            attachmentObject.addNumber("ir", isRelation);
                            attachmentObject.addString("n", attachmentName);
                            attachmentList.add(attachmentObject);
                        }
                        listRepositoryFiles.add(record);
                    }
                    return listRepositorySer.toJson(listRepositoryResult);
                }
                case "updateitemtemplate": {
                    int updateItemTemplateId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String updateItemTemplateName = KnowledgeBaseApi.getStringOr(json, "itemtemplatename", null);
                    String updateItemTemplateUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String updateItemTemplateUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    String updateItemTemplateResult = KnowledgeBaseApi.renameItemTemplate(dataAccess, connection, updateItemTemplateId, updateItemTemplateName, updateItemTemplateUndoTitle, updateItemTemplateUndoDescription);
                    setModified(true);
                    return updateItemTemplateResult;
                }
                // Starts from a result with every field empty or -1 and "r" 0, and fills it only
                // when the relation exists, setting "r" to 1.
                case "getrelation": {
                    int relationIdToLoad = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    JsonCodec getRelationSer = new JsonCodec();
                    JsonObject getRelationResult = new JsonObject();
                    getRelationResult.addNumber("fr", noSelection);
                    getRelationResult.addNumber("to", noSelection);
                    getRelationResult.addString("n", "");
                    getRelationResult.addNumber("nt", fileResult);
                    getRelationResult.addString("b", "");
                    getRelationResult.addNumber("bt", fileResult);
                    getRelationResult.addString("t", "");
                    getRelationResult.addNumber("ti", noSelection);
                    getRelationResult.addString("tn", "");
                    getRelationResult.add("tg", new ArrayValue());
                    getRelationResult.addString("o", "");
                    getRelationResult.addNumber("r", fileResult);
                    if (relationIdToLoad >= 0) {
                        RelationRecord linkRecord = dataAccess.findRecord(connection, relationIdToLoad);
                        if (linkRecord != null) {
                            // 以"T:"开头的名称需要翻译，去掉前缀并记录标志
                            String linkName = linkRecord.name;
                            // Math.min keeps substring from failing on names shorter than two
                            // characters. "T:parent" becomes "parent" with flag 1; "T" stays "T"
                            // with flag 0.
                            boolean linkNameT = "T:".equals(linkName.substring(0, Math.min(linkName.length(), 2)));
                            if (linkNameT) {
                                linkName = linkName.substring(2);
                            }
                            String linkBackrel = linkRecord.backRelName;
                            boolean linkBackrelT = "T:".equals(linkBackrel.substring(0, Math.min(linkBackrel.length(), 2)));
                            if (linkBackrelT) {
                                linkBackrel = linkBackrel.substring(2);
                            }
                            getRelationResult.addNumber("fr", linkRecord.idFrom);
                            getRelationResult.addNumber("to", linkRecord.idTo);
                            getRelationResult.addString("n", linkName);
                            getRelationResult.addNumber("nt", linkNameT ? 1 : 0);
                            getRelationResult.addString("b", linkBackrel);
                            getRelationResult.addNumber("bt", linkBackrelT ? 1 : 0);
                            getRelationResult.addString("t", linkRecord.description);
                            getRelationResult.addNumber("ti", linkRecord.templateId);
                            int linkTemplateId = linkRecord.templateId;
                            // The template name is looked up only for a non-negative template id
                            // and is otherwise left empty.
                            if (linkTemplateId >= 0) {
                                getRelationResult.addString("tn", dataAccess.findRelationTemplate(connection, linkTemplateId).templateName);
                            }
                            if (linkRecord.tagIds != null) {
                                ArrayValue tagList = getRelationResult.getArray("tg");
                                // Each tag id is resolved through the relation templates; ids
                                // without a template are left out of "tg".
                                for (Integer tagId : linkRecord.tagIds) {
                                    RelationTemplate tagTemplate = dataAccess.findRelationTemplate(connection, tagId);
                                    if (tagTemplate != null) {
                                        JsonObject tagObject = new JsonObject();
                                        tagObject.addNumber("i", tagId);
                                        tagObject.addString("n", tagTemplate.templateName);
                                        tagList.add(tagObject);
                                    }
                                }
                            }
                            getRelationResult.addString("o", linkRecord.properties);
                            getRelationResult.addNumber("r", 1);
                        }
                    }
                    return getRelationSer.toJson(getRelationResult);
                }
                case "getitemtemplate": {
                    return AbstractDataAccess.getItemTemplate(KnowledgeBaseApi.getIntOr(json, "id", -1), dataAccess, connection);
                }
                case "getrelationtemplate": {
                    return AbstractDataAccess.getRelationTemplate(KnowledgeBaseApi.getIntOr(json, "id", -1), dataAccess, connection);
                }
                case "getdatabasestatistics": {
                    return DatabaseStats.collectStats(dataAccess, connection);
                }
                case "updateitem": {
                    int itemIdToUpdate = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    String itemName = KnowledgeBaseApi.getStringOr(json, "itemname", null);
                    String itemDescription = KnowledgeBaseApi.getStringOr(json, "itemdescription", null);
                    String itemLinkUrl = KnowledgeBaseApi.getStringOr(json, "itemdirectlinkurl", null);
                    String itemTemplateName = KnowledgeBaseApi.getStringOr(json, "itemtemplatename", null);
                    int itemTemplateId = KnowledgeBaseApi.getIntOr(json, "itemtemplateid", -1);
                    String itemProperties = KnowledgeBaseApi.getStringOr(json, "itemproperties", null);
                    String itemTemplateProperties = KnowledgeBaseApi.getStringOr(json, "itemtemplateproperties", null);
                    String itemTags = KnowledgeBaseApi.getStringOr(json, "itemtags", null);
                    int itemTextNoteRecordId = KnowledgeBaseApi.getIntOr(json, "textnoterecordid", -1);
                    String itemTextNoteHtml = KnowledgeBaseApi.getStringOr(json, "textnotehtml", "");
                    String itemTextNoteText = KnowledgeBaseApi.getStringOr(json, "textnotetext", "");
                    String itemTextNoteName = KnowledgeBaseApi.getStringOr(json, "textnotename", "");
                    String itemTextNoteDescription = KnowledgeBaseApi.getStringOr(json, "textnotedescription", "");
                    String undoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String undoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    // The final argument true is passed on to KnowledgeBaseApi.updateDocument
                    // together with the text note fields.
                    String updateItemResult = KnowledgeBaseApi.updateDocument(dataAccess, connection, itemIdToUpdate, itemName, itemDescription, itemLinkUrl, itemTemplateName, itemTemplateId, itemProperties, itemTemplateProperties, itemTags, itemTextNoteRecordId, itemTextNoteHtml, itemTextNoteText, itemTextNoteName, itemTextNoteDescription, undoTitle, undoDescription, true);
                    setModified(true);
                    return updateItemResult;
                }
                case "shrinkdatabase": {
                    // When a last file exists, the compacted database is saved to it at once
                    // through saveFile, which does nothing if another operation is busy; otherwise
                    // the database is only marked modified.
                    dataAccess.shrinkDatabase(connection);
                    SharedPreferences prefs = mainActivity.getSettings();
                    String lastFileUri = prefs.getString("lastfileuri", "");
                    if (lastFileUri.isEmpty()) {
                        setModified(true);
                    } else {
                        saveFile();
                    }
                    return "1";
                }
                case "attachments": {
                    return AbstractDataAccess.getAttachments(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getIntOr(json, "isrelation", 0) != 0);
                }
                case "updateitems": {
                    ArrayList items = KnowledgeBaseApi.getIntList(json, "ids");
                    // Despite the variable name, the list read is "itemproperties", one string per
                    // id in "ids".
                    ArrayList templateNames = KnowledgeBaseApi.getStringList(json, "itemproperties");
                    String updateItemsUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String updateItemsUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    KnowledgeBaseApi.updateDocumentsBatch(dataAccess, connection, items, templateNames, updateItemsUndoTitle, updateItemsUndoDescription);
                    setModified(true);
                    return "1";
                }
                case "deleterepositoryrecord": {
                    String repositoryDeleteResult = AbstractDataAccess.deleteRepositoryRecord(dataAccess, connection, KnowledgeBaseApi.getIntOr(json, "id", -1), KnowledgeBaseApi.getStringOr(json, "undotext", ""), KnowledgeBaseApi.getStringOr(json, "undoproperties", ""));
                    setModified(true);
                    return repositoryDeleteResult;
                }
                case "newrelation": {
                    int sourceItemRecordId = KnowledgeBaseApi.getIntOr(json, "idfrom", -1);
                    int sourceItemSequence = KnowledgeBaseApi.getIntOr(json, "sequencefrom", -1);
                    int targetItemRecordId = KnowledgeBaseApi.getIntOr(json, "idto", -1);
                    String targetItemName = KnowledgeBaseApi.getStringOr(json, "nameto", "");
                    String sourceItemRelationName = KnowledgeBaseApi.getStringOr(json, "relationname", "");
                    String sourceItemRelationBackrel = KnowledgeBaseApi.getStringOr(json, "relationbackrelname", "");
                    String sourceItemRelationDescription = KnowledgeBaseApi.getStringOr(json, "relationdescription", "");
                    String sourceItemTemplateName = KnowledgeBaseApi.getStringOr(json, "relationtemplatename", "");
                    int sourceItemTemplateId = KnowledgeBaseApi.getIntOr(json, "relationtemplateid", -1);
                    String sourceItemProperties = KnowledgeBaseApi.getStringOr(json, "relationproperties", "");
                    String sourceItemTags = KnowledgeBaseApi.getStringOr(json, "relationtags", null);
                    String undoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String undoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    String newRelationResult = KnowledgeBaseApi.createRelation(dataAccess, connection, sourceItemRecordId, sourceItemSequence, targetItemRecordId, targetItemName, sourceItemRelationName, sourceItemRelationBackrel, sourceItemRelationDescription, sourceItemTemplateName, sourceItemTemplateId, sourceItemProperties, sourceItemTags, undoTitle, undoDescription);
                    setModified(true);
                    return newRelationResult;
                }
                case "importimage": {
                    String importImageUrl = KnowledgeBaseApi.getStringOr(json, "jsonimagedata", "");
                    String importImageUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String importImageUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    String importImageResult = KnowledgeBaseApi.importFile(dataAccess, connection, importImageUrl, importImageUndoTitle, importImageUndoDescription);
                    setModified(true);
                    return importImageResult;
                }
                case "setdiagramproperty": {
                    String setDiagramPropertyName = KnowledgeBaseApi.getStringOr(json, "name", "");
                    String setDiagramPropertyValue = KnowledgeBaseApi.getStringOr(json, "value", "");
                    String setDiagramPropertyUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String setDiagramPropertyUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    if (dataAccess.beginTransaction(connection)) {
                        int setDiagramPropertyUndoRecord = dataAccess.nextUndoStepId(connection);
                        dataAccess.setDiagramProperty(connection, setDiagramPropertyName, setDiagramPropertyValue);
                        dataAccess.addUndoStep(connection, setDiagramPropertyUndoRecord, setDiagramPropertyUndoTitle, setDiagramPropertyUndoDescription);
                        dataAccess.commitTransaction(connection);
                    }
                    setModified(true);
                    return "1";
                }
                case "sendfile": {
                    String sendFileExtension = KnowledgeBaseApi.getStringOr(json, "extension", "");
                    String sendFileMimeType = KnowledgeBaseApi.getStringOr(json, "mimetype", "");
                    String sendFileData = KnowledgeBaseApi.getStringOr(json, "base64data", "");
                    shareGeneratedFile(sendFileData, sendFileExtension, sendFileMimeType);
                    return "0";
                }
                case "combineundoactionsupto": {
                    int combineUndoActionStepId = KnowledgeBaseApi.getIntOr(json, "undostepid", -1);
                    String combineUndoActionDescription = KnowledgeBaseApi.getStringOr(json, "description", "");
                    // Combines undo steps up to the given id; this request does not set the
                    // modified flag.
                    dataAccess.combineUndoSteps(combineUndoActionStepId, combineUndoActionDescription, connection);
                    return "1";
                }
                case "sortrelations": {
                    int sortedRelationsFromId = KnowledgeBaseApi.getIntOr(json, "id", -1);
                    boolean sortedRelationsDescending = KnowledgeBaseApi.getIntOr(json, "descending", 0) != 0;
                    String sortedRelationsUndoTitle = KnowledgeBaseApi.getStringOr(json, "undotext", "");
                    String sortedRelationsUndoDescription = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    if (dataAccess.beginTransaction(connection)) {
                        int sortedRelationsUndoRecord = dataAccess.nextUndoStepId(connection);
                        dataAccess.sortRelationsByName(connection, sortedRelationsFromId, sortedRelationsDescending);
                        dataAccess.addUndoStep(connection, sortedRelationsUndoRecord, sortedRelationsUndoTitle, sortedRelationsUndoDescription);
                        dataAccess.commitTransaction(connection);
                    }
                    setModified(true);
                    return "1";
                }
                case "diagramready":
                    // The page reports that it has loaded, so the shared files waiting in the
                    // activity can now be handed to its import dialogs.
                    handleSharedFiles();
                    return "0";
                case "undoredo": {
                    // Defaults are one undo step; "undo" 0 redoes instead.
                    boolean undo = KnowledgeBaseApi.getIntOr(json, "undo", 1) != 0;
                    int steps = KnowledgeBaseApi.getIntOr(json, "steps", 1);
                    String undoredoUndoProperties = KnowledgeBaseApi.getStringOr(json, "undoproperties", "");
                    String undoredoResult = KnowledgeBaseApi.applyUndoRedoSteps(dataAccess, connection, undo, steps, undoredoUndoProperties);
                    setModified(true);
                    return undoredoResult;
                }
                case "onbackbtnpressedcallback": {
                    // When the page already handled the back button nothing more happens;
                    // otherwise the activity task runs on the UI thread.
                    if (KnowledgeBaseApi.getIntOr(json, "backbtnhandled", 0) != 0) {
                        return "0";
                    }
                    mainActivity.runOnUiThread(new ActivityTask(mainActivity, (byte) 3));
                    return "0";
                }
                case "savefile": {
                    String saveFileExtension = KnowledgeBaseApi.getStringOr(json, "extension", "");
                    saveBytesAs(KnowledgeBaseApi.getStringOr(json, "base64data", ""), saveFileExtension, KnowledgeBaseApi.getStringOr(json, "mimetype", ""));
                    return "0";
                }
                case "launchfile": {
                    String launchFilePath = KnowledgeBaseApi.getStringOr(json, "file", "");
                    if (!launchFilePath.isEmpty()) {
                        if (launchFilePath.regionMatches(true, 0, "file://", 0, 7)) {
                            launchFilePath = launchFilePath.substring(7);
                        }
                        File launchFile = new File(launchFilePath);
                        if (launchFile.exists()) {
                            try {
                                String launchFileExtension = (launchFilePath.contains(".") ? launchFilePath.split("\\.(?=[^.]+$)")[1] : "").toLowerCase();
                                Intent viewIntent = new Intent("android.intent.action.VIEW");
                                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // The file is opened through a FileProvider URI with its MIME type
                                // taken from the lowercased extension; FileProvider throws for
                                // paths outside its configured roots, which ends in "0".
                                viewIntent.setDataAndType(FileProvider.getUriForFile(mainActivity.getApplicationContext(), "de.fendador.knowledgebasebuilder.free.android.fileprovider", launchFile), MimeTypes.fromExtension(launchFileExtension));
                                Intent chooser = Intent.createChooser(viewIntent, mainActivity.getString(R.string.opendocument));
                                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                mainActivity.getApplication().startActivity(chooser);
                                // "1" only when the chooser was started; missing files show a
                                // short toast and return "0".
                                return "1";
                            } catch (Exception e) {
                            }
                        } else {
                            Toast.makeText(mainActivity.getApplicationContext(), R.string.launchfile_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return "0";
                }
                case "loadfile": {
                    String loadFileTag = KnowledgeBaseApi.getStringOr(json, "tag", "");
                    String loadFileExtensions = KnowledgeBaseApi.getStringOr(json, "extensions", "");
                    // "takepicture" is matched ignoring case and "openimage" exactly; both run
                    // activity tasks on the UI thread and return at once.
                    if (loadFileTag.compareToIgnoreCase("takepicture") == 0) {
                        mainActivity.runOnUiThread(new ActivityTask(this, (byte) 0));
                        return "0";
                    }
                    if (loadFileTag.equals("openimage")) {
                        mainActivity.runOnUiThread(new ActivityTask(this, (byte) 1));
                        return "0";
                    }
                    // "openimagefile" is handled as "openimage" from here on, so it goes to the
                    // system picker with image types.
                    if (loadFileTag.equals("openimagefile")) {
                        loadFileTag = "openimage";
                    }
                    String loadMimeType;
                    int loadRequestCode;
                    // Each tag selects a MIME type and request code: database and unknown tags use
                    // 2, images and attachments 3, and the text formats 4.
                    if (loadFileTag.equals("openkdb")) {
                        loadMimeType = "application/*";
                        loadRequestCode = 2;
                    } else if (loadFileTag.equals("openxml")) {
                        loadMimeType = "text/xml";
                        loadRequestCode = 4;
                    } else if (loadFileTag.equals("opencsv")) {
                        loadMimeType = "text/comma-separated-values";
                        loadRequestCode = 4;
                    } else if (loadFileTag.equals("openjson")) {
                        loadMimeType = "application/json";
                        loadRequestCode = 4;
                    } else if (loadFileTag.equals("openpseudocode") || loadFileTag.equals("openoutlinedtext") || loadFileTag.equals("openanalyzetext")) {
                        loadMimeType = "text/*";
                        loadRequestCode = 4;
                    } else if (loadFileTag.equals("openimage")) {
                        loadMimeType = "image/*";
                        loadRequestCode = 3;
                    } else if (loadFileTag.equals("openattachment")) {
                        loadMimeType = "*/*";
                        loadRequestCode = 3;
                    } else {
                        loadMimeType = "*/*";
                        loadRequestCode = 2;
                    }
                    String[] acceptedMimeTypes;
                    if (loadFileTag.equals("openjson")) {
                        acceptedMimeTypes = new String[]{"application/json", "text/json", "text/plain", "application/octet-stream"};
                    } else if (loadFileTag.equals("opencsv")) {
                        acceptedMimeTypes = new String[]{"text/csv", "text/comma-separated-values", "application/csv", "application/vnd.ms-excel", "text/plain"};
                    } else if (loadFileTag.equals("openxml")) {
                        acceptedMimeTypes = new String[]{"text/xml", "application/xml", "text/plain"};
                    } else {
                        acceptedMimeTypes = null;
                    }
                    Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
                    contentIntent.setType(acceptedMimeTypes == null ? loadMimeType : "*/*");
                    if (acceptedMimeTypes != null) {
                        contentIntent.putExtra("android.intent.extra.MIME_TYPES", acceptedMimeTypes);
                    }
                    contentIntent.addCategory("android.intent.category.OPENABLE");
                    // Request code 3, images and attachments, allows picking several files at
                    // once.
                    if (loadRequestCode == 3) {
                        contentIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                    }
                    try {
                        mainActivity.startActivityForResult(Intent.createChooser(contentIntent, mainActivity.getString(R.string.opensuccess)), loadRequestCode);
                        return "0";
                    } catch (ActivityNotFoundException e) {
                        // 没有可用的文件选择器时使用内置对话框
                        beginBusy();
                        // With no app to handle the request, the built-in file dialog is shown
                        // instead, with a title and icon chosen from the tag; the busy count is
                        // raised here and not lowered in this method.
                        int dialogTitle = loadFileTag.equals("openimage") ? R.string.title_openimage
                                : loadFileTag.equals("opencsv") ? R.string.title_opencsv
                                : loadFileTag.equals("openxml") ? R.string.title_openxml
                                : loadFileTag.equals("openjson") ? R.string.title_openjson
                                : loadFileTag.equals("openpseudocode") ? R.string.title_openpseudocode
                                : loadFileTag.equals("openoutlinedtext") ? R.string.title_openoutlinedtext
                                : loadFileTag.equals("openanalyzetext") ? R.string.title_openanalyzetext : R.string.open;
                        int dialogIcon = loadFileTag.equals("openimage") ? R.drawable.ic_image
                                : !loadFileTag.equals("opencsv") && !loadFileTag.equals("openxml") && !loadFileTag.equals("openjson")
                                && !loadFileTag.equals("openpseudocode") && !loadFileTag.equals("openoutlinedtext")
                                && !loadFileTag.equals("openanalyzetext") ? R.drawable.ic_open : R.drawable.ic_file;
                        FileSelectDialog fileDialog = FileSelectDialog.newInstance(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), -1, dialogTitle, dialogIcon, "", -1);
                        ArrayList extensionList = new ArrayList();
                        // "extensions" is a comma-separated list: "csv,txt" gives two filter
                        // entries, and an empty string gives one empty entry.
                        String[] extensions = loadFileExtensions.split(",");
                        for (int i = 0; i < extensions.length; i++) {
                            extensionList.add(extensions[i]);
                        }
                        fileDialog.fileFilter = new ListFileFilter(extensionList);
                        fileDialog.show(mainActivity.getSupportFragmentManager(), loadFileTag);
                        return "0";
                    }
                }
                default:
                    return "0";
            }
        }

        return "0";
    }

    /**
     * 检查文档是否已修改
     */
    public final boolean isModified() {
        SharedPreferences settings = this.activity.getSettings();
        // Defaults to false, so a fresh install counts as having no unsaved changes.
        return settings.getBoolean("modified", false);
    }

    /**
     * 列出应用私有目录中的数据库文件
     */
    public final ArrayList listPrivateDatabases() {
        ArrayList result = new ArrayList();
        Context appContext = this.activity.getApplicationContext();
        File filesDir = appContext.getFilesDir();
        File[] files = filesDir.listFiles();
        if (files != null) {
            int length = files.length;
            int i = 0;
            while (i < length) {
                File file = files[i];
                i++;
                // Only top-level files ending in ".kdb", in any case, are listed; the working copy
                // "knowledgebase.kdbx" ends in ".kdbx" and is left out.
                if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".kdb")) {
                    result.add(file);
                }
            }
        }
        Collections.sort(result, new BucketKeyComparator((byte) 1));
        return result;
    }

    /**
     * 从Obsidian重新导入笔记库 (JavaScript调用)
     */
    @JavascriptInterface
    public void reimportObsidianVault() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                JSInterface.this.importHandler.showLinkedMessage();
            }
        });
    }

    /**
     * 重新加载文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void reloadFile() {
        // Reloads the last file from its URI, discarding the working copy. With unsaved changes
        // the user must confirm first; Cancel does nothing.
        MainActivity activity = this.activity;
        if (isIdle()) {
            SharedPreferences settings = activity.getSettings();
            final String lastFileUri = settings.getString("lastfileuri", "");
            if (!lastFileUri.isEmpty()) {
                if (isModified()) {
                    beginBusy();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.ignoreallmodifications);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse(lastFileUri);
                            // Loads without updating the recent files and with skipConfirm true,
                            // which is passed on to the page's load call.
                            loadDatabaseFromUri(uri, false, true);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new NoOpClickListener());
                    Dialog alertDialog = builder.create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            endBusy();
                        }
                    });
                    alertDialog.show();
                } else {
                    loadDatabaseFromUri(Uri.parse(lastFileUri), false, true);
                }
            }
        }
    }

    /**
     * 从URI加载数据库
     */
    public final void loadDatabaseFromUri(Uri uri, boolean updateRecent, boolean skipConfirm) {
        // Closes the connection, replaces the working copy with the URI's content and opens it
        // again with the modified flag cleared.
        closeDatabase();
        Context context = this.activity;
        String filesPath = context.getApplicationContext().getFilesDir().getPath();
        try {
            String targetPath = filesPath + File.separator + "knowledgebase.kdbx";
            InputStream input = context.getContentResolver().openInputStream(uri);
            OutputStream output = new FileOutputStream(targetPath);
            try {
                copyStream(input, output);
                output.flush();
            } finally {
                // The finally block closes both streams even when the copy fails.
                output.close();
                input.close();
            }
            boolean success = loadLocalDatabase(true, false, skipConfirm);
            if (success && updateRecent) {
                addToRecentFiles(uri);
                updateLastOpenedFilesSection();
                updateReloadBtn();
            }
        } catch (Throwable e) {
            showMessage(new MessageFormat(context.getString(R.string.exceptionfileread)).format(new Object[]{uri.getPath()}));
            reopenStoredDatabase();
        }
    }

    /**
     * 保存文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void saveFile() {
        // Saves to the last file, or opens the save-as dialog when that fails; the busy count
        // covers the call.
        if (isIdle()) {
            beginBusy();
            if (saveToLastFile()) {
                updateSaveBtn();
                MainActivity mainActivity = this.activity;
                // After a successful save, the rating prompt may be shown. It needs the configured
                // number of launches and days since the counters were reset; with days 7 the wait
                // is 604,800,000 ms. When shown, the counters are reset and the stored values
                // removed, so the next prompt starts a new period.
                if (!RatePromptState.disabled) {
                    RatePromptState.Config promptConfig = RatePromptState.config;
                    long minInterval = promptConfig.days * 86400 * 1000L;
                    if (RatePromptState.launchCount >= promptConfig.launches) {
                        long elapsed = new Date().getTime() - RatePromptState.installDate.getTime();
                        if (elapsed >= minInterval) {
                            SharedPreferences settings = mainActivity.getSharedPreferences("ratedialog", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.remove("installdate");
                            editor.remove("launchtimes");
                            editor.commit();
                            RatePromptState.installDate = new Date();
                            RatePromptState.launchCount = 0;
                            mainActivity.runOnUiThread(new RateDialogLauncher(mainActivity));
                        }
                    }
                }
            } else {
                showSaveDialog(null);
            }
            endBusy();
        }
    }

    /**
     * 另存为文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void saveFileAs() {
        // The save button is refreshed right after the dialog is shown, reflecting the state
        // before the user has chosen a location.
        if (isIdle()) {
            beginBusy();
            showSaveDialog(null);
            updateSaveBtn();
            endBusy();
        }
    }

    /**
     * 发送文件 (JavaScript调用)
     */
    @JavascriptInterface
    public void sendFile() {
        // Shares a copy of the database through a send chooser. The connection is closed so the
        // working copy is complete, the copy goes to the shared cache directory, and the database
        // is reopened whether sharing worked or not.
        String fileName;
        MainActivity mainActivity = this.activity;
        if (isIdle()) {
            beginBusy();
            closeDatabase();
            Context appContext = mainActivity.getApplicationContext();
            String sourcePath = appContext.getFilesDir().getPath();
            String tempFilename = "";
            SharedPreferences settings = mainActivity.getSettings();
            String lastFileUri = settings.getString("lastfileuri", "");
            if (!lastFileUri.isEmpty()) {
                Uri lastUri = Uri.parse(lastFileUri);
                fileName = mainActivity.getDisplayName(lastUri);
            } else {
                fileName = "";
            }
            // The share name comes from the last file's display name; a missing or blank name
            // gives "KnowledgeBase.kdb".
            if (fileName != null && !fileName.trim().isEmpty()) {
                tempFilename = fileName;
            }
            if (tempFilename.isEmpty()) {
                tempFilename = "KnowledgeBase.kdb";
            }
            // ".kdb" is appended when missing: "Backup" becomes "Backup.kdb" and "notes.kdbx"
            // becomes "notes.kdbx.kdb".
            if (!tempFilename.toLowerCase(Locale.ROOT).endsWith(".kdb")) {
                tempFilename += ".kdb";
            }
            File tempFile = new File(getSharedCacheDir(), tempFilename);
            String targetPath = tempFile.getPath();
            try {
                copyFile(sourcePath + File.separator + "knowledgebase.kdbx", targetPath);
                File file = new File(targetPath);
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(appContext, "de.fendador.knowledgebasebuilder.free.android.fileprovider", file));
                sendIntent.setType("application/octet-stream");
                Intent chooser = Intent.createChooser(sendIntent, mainActivity.getString(R.string.externalimport));
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.getApplication().startActivity(chooser);
            } catch (Exception e) {
                String targetFileName = new File(targetPath).getName();
                mainActivity.runOnUiThread(new JsMessageTask(JSInterface.this, targetFileName, (byte) 0));
            }
            // Reopened with resetModified false, so sharing does not clear the unsaved-changes
            // flag.
            openDatabase(sourcePath, false);
            endBusy();
        }
    }

    /**
     * 设置自动保存 (JavaScript调用)
     */
    @JavascriptInterface
    public void setAutoSave(boolean enabled) {
        SharedPreferences prefs = this.activity.getSettings();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autosave", enabled);
        // commit writes at once, so the next getAutoSave or autoSave call sees the new value.
        editor.commit();
    }

    /**
     * 设置剪贴板文本和HTML内容 (JavaScript调用)
     */
    @JavascriptInterface
    public void setClipboard(final String text, final String html) {
        // Runs on the UI thread. A non-empty html puts an HTML clip with text as its plain-text
        // form; otherwise a plain-text clip. A null text becomes the empty string in both cases.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                if (clipboard == null) {
                    return;
                }
                if (html != null && !html.isEmpty()) {
                    String plainText = text != null ? text : "";
                    clipboard.setPrimaryClip(ClipData.newHtmlText("KnowledgeBase Builder", plainText, html));
                    return;
                }
                String plainText = text != null ? text : "";
                clipboard.setPrimaryClip(ClipData.newPlainText("KnowledgeBase Builder", plainText));
            }
        });
    }

    /**
     * 设置是否屏蔽编辑菜单 (JavaScript调用)
     */
    @JavascriptInterface
    public void setEditMenuSuppressed(final boolean suppressed) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                WebView webView = activity.webView;
                // Only the app's own WebView subclass supports this; any other WebView is left
                // unchanged.
                if (webView instanceof KbbWebView) {
                    ((KbbWebView) webView).setSuppressEditMenu(suppressed);
                }
            }
        });
    }

    /**
     * 设置用户界面缩放系数 (JavaScript调用)
     */
    @JavascriptInterface
    public void setUserInterfaceScaleFact() {
        // Runs on the WebView's thread: passes the stored scale factor, default 1.0, to the page,
        // then sets the initial zoom from the two values computed for it.
        this.activity.webView.post(new Runnable() {
            @Override
            public final void run() {
                MainActivity mainActivity = activity;
                SharedPreferences prefs = mainActivity.getSettings();
                double scaleFactor = prefs.getFloat("userinterfacescalefact", 1.0f);
                mainActivity.webView.loadUrl("javascript:setUserInterfaceScaleFact (" + Double.toString(scaleFactor) + ");");
                long[] result = KnowledgeBaseApi.computeScaledSize(mainActivity, scaleFactor);
                long scale = result[0];
                long zoom = result[1];
                // When both values are equal the initial scale is set to 0, which lets the WebView
                // use its default; otherwise the first value is used.
                if (scale == zoom) {
                    mainActivity.webView.setInitialScale(0);
                } else {
                    mainActivity.webView.setInitialScale((int) scale);
                }
            }
        });
    }

    /**
     * 显示私有数据库列表 (JavaScript调用)
     */
    @JavascriptInterface
    public void showPrivateDatabases() {
        // Shows the private databases as a list. With none, a short message dialog appears
        // instead. Each entry shows its modification time and size, and picking one asks about
        // unsaved work before opening it.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                MainActivity mainActivity = activity;
                ArrayList list = listPrivateDatabases();
                if (list.isEmpty()) {
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.title_browse_private_storage).setMessage(R.string.msg_no_private_databases).setPositiveButton(R.string.ok, null).create().show();
                    return;
                }
                ListDialogBuilder builder = new ListDialogBuilder(mainActivity, mainActivity.getString(R.string.title_browse_private_storage));
                int size = list.size();
                int i = 0;
                while (i < size) {
                    Object item = list.get(i);
                    i++;
                    final File file = (File) item;
                    String name = file.getName();
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                    // Sizes are shown in whole KB, with at least 1: 500 bytes shows 1 KB and 5,000
                    // bytes shows 4 KB.
                    long sizeKb = Math.max(1L, file.length() / 1024L);
                    builder.addItem(R.drawable.ic_database, name, dateFormat.format(new Date(file.lastModified())) + ", " + sizeKb + " KB", new Runnable() {
                        @Override
                        public final void run() {
                            confirmUnsaved(new FileUriCallback(JSInterface.this, file));
                        }
                    });
                }
                // The positive button also asks about unsaved work, then runs the document tree
                // action.
                builder.builder.setPositiveButton(R.string.create_browser, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        confirmUnsaved(new OpenDocumentTreeAction(JSInterface.this));
                    }
                }).setNegativeButton(R.string.close, null);
                builder.show();
            }
        });
    }

    /**
     * 打开数据库
     */
    public final boolean openDatabase(String dataDir, boolean resetModified) {
        closeDatabase();
        ConnectionSettings settings = new ConnectionSettings();
        settings.dataDir = dataDir;
        String dbPath = "sqldroid://knowledgebase.kdbx";
        DataAccess dataAccess = null;
        if ((dbPath.indexOf("sqlite://") == 0 || dbPath.indexOf("sqldroid://") == 0)) {
            // The new access object starts with no user id and with its table and feature checks
            // not yet run.
            SQLiteDataAccess sqliteDataAccess = new SQLiteDataAccess((byte) 14);
            dataAccess = sqliteDataAccess;
            sqliteDataAccess.userId = -1;
            sqliteDataAccess.tagTablesChecked = false;
            sqliteDataAccess.tagTablesFound = false;
            sqliteDataAccess.json1Supported = null;
        } else if (dbPath.indexOf("oracle://") == 0) {
            dataAccess = new OracleStore((byte) 14);
        } else if (dbPath.indexOf("memobject://") == 0) {
            dataAccess = new MemoryStore((byte) 14);
        }
        // The static field is replaced before the connection opens, so callers see the new object
        // even if opening fails.
        JSInterface.dataAccess = dataAccess;
        boolean success = false;
        if (dataAccess != null) {
            try {
                JSInterface.connection = dataAccess.openConnection(dbPath, settings);
                if (JSInterface.connection != null) {
                    success = true;
                }
            } catch (SQLException e) {
                JSInterface.connection = null;
                success = false;
            }
        }
        // The modified flag is cleared only after a successful open and only when asked; reopening
        // after a share or failed copy keeps it.
        if (success && resetModified) {
            setModified(false);
        }
        return success;
    }

    /**
     * 加载本地数据库
     */
    public final boolean loadLocalDatabase(boolean resetModified, final boolean browseToEnd, final boolean skipConfirm) {
        // Returns false without touching the connection when the working copy does not exist.
        // After a successful open the page is told to load the diagram, for example
        // "androidLoadDiagram (true,false);" for browseToEnd true and skipConfirm false.
        MainActivity activity = this.activity;
        Context appContext = activity.getApplicationContext();
        String dataDir = appContext.getFilesDir().getPath();
        File dbFile = new File(FileNames.concat(new StringBuilder().append(dataDir), File.separator, "knowledgebase.kdbx"));
        if (dbFile.exists()) {
            boolean success = openDatabase(dataDir, resetModified);
            if (success) {
                activity.webView.post(new Runnable() {
                    @Override
                    public final void run() {
                        JSInterface.this.activity.webView.loadUrl("javascript:androidLoadDiagram (" + (browseToEnd ? "true" : "false") + "," + (skipConfirm ? "true" : "false") + ");");
                    }
                });
            }
            return success;
        }
        return false;
    }

    /**
     * 更新网页中的最近打开文件列表 (JavaScript调用)
     */
    @JavascriptInterface
    public void updateLastOpenedFilesSection() {
        this.activity.webView.post(new Runnable() {
            @Override
            public final void run() {
                MainActivity mainActivity = JSInterface.this.activity;
                try {
                    SharedPreferences prefs = mainActivity.getSettings();
                    String mruData = prefs.getString("mrufileuris", "");
                    String lastFileUri = prefs.getString("lastfileuri", "");
                    // Both values are sent base64-encoded so quotes and backslashes in the JSON or
                    // URI cannot break the JavaScript string literals.
                    String encodedMru = Base64Codec.encode(mruData.getBytes("UTF-8"));
                    String encodedLast = Base64Codec.encode(lastFileUri.getBytes("UTF-8"));
                    mainActivity.webView.loadUrl("javascript:androidUpdateLastOpenedFilesSection (\"" + encodedMru + "\",\"" + encodedLast + "\");");
                } catch (UnsupportedEncodingException e) {
                }
            }
        });
    }

    /**
     * 更新重新加载按钮状态 (JavaScript调用)
     */
    @JavascriptInterface
    public void updateReloadBtn() {
        MainActivity mainActivity = this.activity;
        // The value is read on the calling thread before posting, so the page gets the state at
        // the time of the call.
        final boolean hasLastFile = !mainActivity.getSettings().getString("lastfileuri", "").isEmpty();
        mainActivity.webView.post(new Runnable() {
            @Override
            public final void run() {
                JSInterface.this.activity.webView.loadUrl("javascript:androidUpdateReloadBtn (" + (hasLastFile ? "true" : "false") + ");");
            }
        });
    }

    /**
     * 更新保存按钮状态 (JavaScript调用)
     */
    @JavascriptInterface
    public void updateSaveBtn() {
        // As in updateReloadBtn, the flag is read now and the page is updated later on the
        // WebView's thread.
        final boolean modified = isModified();
        this.activity.webView.post(new Runnable() {
            @Override
            public final void run() {
                JSInterface.this.activity.webView.loadUrl("javascript:androidUpdateSaveBtn (" + (modified ? "true" : "false") + ");");
            }
        });
    }

    /**
     * 显示打开文件对话框
     */
    public final void showOpenDialog() {
        // Shows the open dialog under the tag "openkdb", with the fixed file name and dataDir as
        // arguments; the busy count is raised and not lowered here.
        beginBusy();
        MainActivity mainActivity = this.activity;
        String fileDir = this.dataDir;
        ConfirmDialog openDialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("fileDir", fileDir);
        args.putString("fileName", "knowledgebase.kdb");
        args.putInt("captionOK", R.string.yes);
        args.putInt("captionCancel", R.string.no);
        args.putInt("popupTitle", R.string.open);
        args.putInt("messageText", R.string.filenotfound);
        args.putInt("iconPopup", R.mipmap.ic_launcher);
        openDialog.setArguments(args);
        openDialog.show(mainActivity.getSupportFragmentManager(), "openkdb");
    }

    /**
     * 读取URI字节数据
     */
    public final byte[] readUriBytes(Uri uri) {
        // Reads the whole content into memory. Any failure, including a provider that returns no
        // stream, yields null.
        try {
            InputStream input = this.activity.getApplicationContext().getContentResolver().openInputStream(uri);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                while (true) {
                    int n = input.read(buffer);
                    if (n == -1) {
                        return output.toByteArray();
                    }
                    // Zero-length reads are skipped and the loop continues; only -1 ends it.
                    if (n > 0) {
                        output.write(buffer, 0, n);
                    }
                }
            } finally {
                input.close();
            }
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * 读取URI字节数据或显示错误
     */
    public final byte[] readUriBytesOrShowError(Uri uri) {
        // Same as readUriBytes, but a failure also shows the read error with the URI's path.
        byte[] bytes = readUriBytes(uri);
        if (bytes == null) {
            showMessage(new MessageFormat(this.activity.getString(R.string.exceptionfileread)).format(new Object[]{uri.getPath()}));
        }
        return bytes;
    }

    /**
     * 重新打开已存储的数据库
     */
    public final void reopenStoredDatabase() {
        // Reopens the working copy if it exists, keeping the modified flag; if it does not exist
        // the connection stays closed.
        Context context = this.activity;
        String filesPath = context.getApplicationContext().getFilesDir().getPath();
        File dbFile = new File(FileNames.concat(new StringBuilder().append(filesPath), File.separator, "knowledgebase.kdbx"));
        if (dbFile.exists()) {
            openDatabase(filesPath, false);
        }
    }

    /**
     * 请求用户选择位置以保存生成的数据
     */
    public final void saveBytesAs(String base64Data, String extension, String mimeType) {
        // Keeps the decoded bytes pending and asks the user for a location. Empty input, or input
        // that decodes to no bytes, does nothing.
        MainActivity mainActivity = this.activity;
        if (!base64Data.isEmpty()) {
            byte[] bytes = Base64Codec.decode(base64Data);
            if (bytes.length > 0) {
                String displayName;
                beginBusy();
                this.pendingBytes = bytes;
                this.pendingMimeType = mimeType;
                SharedPreferences prefs = mainActivity.getSettings();
                String fileUri = prefs.getString("lastfileuri", "");
                if (!fileUri.isEmpty()) {
                    Uri uri = Uri.parse(fileUri);
                    displayName = mainActivity.getDisplayName(uri);
                    if (!displayName.isEmpty()) {
                        // The suggested name is the last file's name without its extension, or
                        // "KnowledgeBase" when there is none: "notes.kdb" with extension "csv"
                        // gives "notes.csv".
                        int lastDot = displayName.lastIndexOf('.');
                        if (lastDot != -1) {
                            displayName = displayName.substring(0, lastDot);
                        }
                    }
                } else {
                    displayName = "";
                }
                if (displayName.isEmpty()) {
                    displayName = "KnowledgeBase";
                }
                int titleResId;
                // Only csv, json and glb keep their own suffix; any other extension gets ".html"
                // and the HTML title, so "pdf" would give "notes.html".
                if (extension.equals("csv")) {
                    displayName = displayName + ".csv";
                    titleResId = R.string.savecsv;
                } else if (extension.equals("json")) {
                    displayName = displayName + ".json";
                    titleResId = R.string.exportjson;
                } else if (extension.equals("glb")) {
                    displayName = displayName + ".glb";
                    titleResId = R.string.export3d;
                } else {
                    displayName = displayName + ".html";
                    titleResId = R.string.saveshtml;
                }
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.setType(this.pendingMimeType);
                intent.putExtra("android.intent.extra.TITLE", displayName);
                intent.addCategory("android.intent.category.OPENABLE");
                try {
                    // Request code 5 marks the result as the save location for the pending bytes.
                    // The busy count is lowered once the picker has started.
                    mainActivity.startActivityForResult(Intent.createChooser(intent, mainActivity.getString(titleResId)), 5);
                    endBusy();
                } catch (ActivityNotFoundException e) {
                    // With no app to create documents, the built-in chooser dialog is shown in
                    // save mode, starting in Downloads; here the busy count stays raised.
                    String initialDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    String extensionList = "." + extension;
                    FileChooserDialog fileChooserDialog = new FileChooserDialog();
                    Bundle args = new Bundle();
                    args.putInt("mode", 1);
                    args.putString("extensionList", extensionList);
                    args.putString("initialDir", initialDir);
                    args.putInt("captionOK", R.string.ok);
                    args.putInt("captionCloud", -1);
                    args.putInt("captionCancel", R.string.cancel);
                    args.putInt("popupTitle", titleResId);
                    args.putInt("editHint", R.string.filename_hint);
                    args.putInt("iconPopup", R.mipmap.ic_launcher);
                    args.putInt("iconDirectory", R.drawable.ic_folder);
                    args.putInt("iconFile", R.drawable.ic_file);
                    args.putString("mimeTypeCloud", "");
                    args.putInt("requestCodeCloud", -1);
                    fileChooserDialog.setArguments(args);
                    ArrayList extensions = new ArrayList();
                    // The filter also accepts ".txt" for csv and ".htm" for html, so existing
                    // files of those kinds can be chosen to overwrite.
                    extensions.add("." + extension);
                    if (extension.equals("csv")) {
                        extensions.add(".txt");
                    } else if (extension.equals("html")) {
                        extensions.add(".htm");
                    }
                    fileChooserDialog.fileFilter = new ListFileFilter(extensions);
                    fileChooserDialog.show(mainActivity.getSupportFragmentManager(), "savecsv");
                }
            }
        }
    }

    /**
     * Turns image bytes into a PNG thumbnail whose longer side is at most 150 pixels. Empty,
     * undecodable or zero-sized images, and any failure, give null.
     */
    public static final class ImageThumbnailer {

        public final byte[] makeThumbnail(byte[] imageData) {
            Bitmap bitmap = null;
            if (imageData == null || imageData.length == 0) {
                return null;
            }
            try {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bitmap == null) {
                    if (bitmap != null) {
                        try {
                            bitmap.recycle();
                        } catch (Exception ignored) {
                        }
                    }
                    return null;
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width <= 0 || height <= 0) {
                    try {
                        bitmap.recycle();
                    } catch (Exception ignored) {
                    }
                    return null;
                }
                // Images already within 150 by 150 are kept at their size. 600x300 scales by 0.25
                // to 150x75; 1000x3 scales by 0.15 to 150 by 0.45, rounded to 0 and raised to 1.
                if (width > 150 || height > 150) {
                    double scale = 150.0d / Math.max(width, height);
                    int targetWidth = Math.max(1, (int) Math.round(width * scale));
                    int targetHeight = Math.max(1, (int) Math.round(height * scale));
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                    // createScaledBitmap can return the same bitmap when no scaling is needed; the
                    // original is recycled only when a new one was made.
                    if (scaled != bitmap) {
                        bitmap.recycle();
                        bitmap = scaled;
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG ignores the quality value; it is lossless whatever number is passed.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] result = out.toByteArray();
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
                return result;
            } catch (Throwable t) {
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
        }
    }

    /**
     * Renders the first page of a PDF as a JPEG preview 1400 pixels wide. PdfRenderer needs a
     * seekable file descriptor, so the bytes are first written to a temporary file, which is
     * deleted afterwards.
     */
    public static final class PdfPreviewRenderer {
        public MainActivity activity;

        public final byte[] renderPdfPreview(String fileExtension, byte[] fileData) {
            PdfRenderer renderer = null;
            File tempPdf = null;
            ParcelFileDescriptor fd = null;
            PdfRenderer.Page page = null;
            boolean isPdf = "pdf".equalsIgnoreCase(fileExtension);
            // Only a "pdf" extension, in any case, with non-empty data is rendered; everything
            // else returns null.
            if (isPdf && fileData != null && fileData.length != 0) {
                try {
                    File cacheDir = activity.getApplicationContext().getCacheDir();
                    tempPdf = File.createTempFile("pdfpreview", ".pdf", cacheDir);
                    FileOutputStream out = new FileOutputStream(tempPdf);
                    try {
                        out.write(fileData);
                    } finally {
                        out.close();
                    }
                    fd = ParcelFileDescriptor.open(tempPdf, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(fd);
                    if (renderer.getPageCount() > 0) {
                        page = renderer.openPage(0);
                        int width = 1400;
                        // The height keeps the page's aspect ratio: a 612x792 page gives 1400
                        // times 792/612, about 1811.8, rounded to 1812, and never less than 1.
                        int height = Math.max(1, (int) Math.round((double) page.getHeight() / page.getWidth() * width));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // The bitmap starts opaque white because rendering draws only the page
                        // content onto it.
                        bitmap.eraseColor(0xffffffff);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpegOut);
                        bitmap.recycle();
                        return jpegOut.toByteArray();
                    }
                } catch (Throwable t) {
                    return null;
                } finally {
                    // The page is closed before the renderer, since the renderer allows only one
                    // open page and its close fails while a page is open.
                    if (page != null) {
                        try { page.close(); } catch (Exception ignored) {}
                    }
                    if (renderer != null) {
                        try { renderer.close(); } catch (Exception ignored) {}
                    }
                    if (fd != null) {
                        try { fd.close(); } catch (Exception ignored) {}
                    }
                    if (tempPdf != null) {
                        tempPdf.delete();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Extracts the text of a PDF, up to 500 pages, one line per text block. Any failure gives
     * null, as does a document with no text.
     */
    public static final class PdfTextExtractor {
        public MainActivity activity;

        public final String extractPdfText(String fileExtension, byte[] fileData) {
            File tempPdf = null;
            ParcelFileDescriptor fd = null;
            PdfRenderer renderer = null;
            boolean isPdf = "pdf".equalsIgnoreCase(fileExtension);
            String result = null;
            if (isPdf && fileData != null && fileData.length != 0) {
                try {
                    File cacheDir = activity.getApplicationContext().getCacheDir();
                    tempPdf = File.createTempFile("pdftext", ".pdf", cacheDir);
                    FileOutputStream out = new FileOutputStream(tempPdf);
                    try {
                        out.write(fileData);
                    } finally {
                        out.close();
                    }
                    fd = ParcelFileDescriptor.open(tempPdf, ParcelFileDescriptor.MODE_READ_ONLY);
                    renderer = new PdfRenderer(fd);
                    // Pages beyond the 500th are never opened.
                    int pageCount = Math.min(renderer.getPageCount(), 500);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < pageCount; i++) {
                        PdfRenderer.Page page = null;
                        try {
                            page = renderer.openPage(i);
                            List<PdfPageTextContent> textContentList = page.getTextContents();
                            if (textContentList != null) {
                                for (int j = 0; j < textContentList.size(); j++) {
                                    PdfPageTextContent pageTextContent = textContentList.get(j);
                                    String text = pageTextContent.getText();
                                    if (text != null && text.length() > 0) {
                                        sb.append(text);
                                        sb.append("\n");
                                    }
                                }
                            }
                        } finally {
                            // Each page is closed before the next is opened, since the renderer
                            // allows one open page at a time.
                            if (page != null) {
                                try { page.close(); } catch (Exception ignored) {}
                            }
                        }
                        // Checked after each whole page, so the result can go past 200,000
                        // characters by the text of the last page read.
                        if (sb.length() > 200000) {
                            break;
                        }
                    }
                    // An empty result becomes null rather than "", so callers can test for a
                    // single "no text" value.
                    if (sb.length() > 0) {
                        result = sb.toString();
                    }
                } catch (Throwable t) {
                    result = null;
                } finally {
                    if (renderer != null) {
                        try { renderer.close(); } catch (Exception ignored) {}
                    }
                    if (fd != null) {
                        try { fd.close(); } catch (Exception ignored) {}
                    }
                    if (tempPdf != null) {
                        tempPdf.delete();
                    }
                }
            }
            return result;
        }
    }
}
