/*
 * Robolectric tests that drive the file jobs through JSInterface. They check the outcome by the
 * item names getalldata returns and by the recent-file and last-file settings. Each test runs
 * after start(), which builds MainActivity, opens the startup knowledge base and makes a temporary
 * folder. kdb() makes each test file by adding one item to a fresh empty.kdb and copying the app's
 * working file. Dialogs, pickers and choosers are answered through Robolectric shadows, and idle()
 * runs after each step so that posted work and new dialogs have happened before the next check.
 */
package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file jobs as the page and Android call them: open, recent files, reload, save, save as,
 * auto-save, send and the private knowledge bases, on .kdb files made from the asset db/empty.kdb.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    private MainActivity activity;
    private JSInterface js;
    /**
     * A new temporary folder for each test; the files kdb() makes for a test usually go here.
     */
    private File dir;

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its WebView and
        // jsInterface exist before they are used.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = activity.jsInterface;
        // Opening the startup knowledge base first gives every test an open connection, which
        // kdb() and processAction need.
        js.openDatabaseAtStartup();
        dir = Files.createTempDirectory("kdb").toFile();
    }

    /** A knowledge base file holding one item of the given name, made as the page makes items. */
    private File kdb(File file, String item) throws Exception {
        // Starting from the asset empty.kdb means the copied file holds exactly the one item added
        // next.
        js.openAppDatabase("empty.kdb");
        newItem(item);
        // The connection is closed before the working file knowledgebase.kdbx is copied, so the
        // copy is not taken from a file that is still open.
        JSInterface.closeDatabase();
        JSInterface.copyFile(new File(activity.getFilesDir(), "knowledgebase.kdbx").getPath(), file.getPath());
        // Reopening empty.kdb leaves an open, empty knowledge base for the test's next steps
        // instead of a closed connection.
        js.openAppDatabase("empty.kdb");
        return file;
    }

    private void newItem(String name) {
        // The JSON is put together by concatenation, so a name must not contain a double quote or
        // a backslash.
        js.processAction("{\"action\":\"newitem\",\"itemname\":\"" + name + "\"}");
    }

    /** Opens the file as the recent list or reload do. */
    private void load(File file) {
        js.loadDatabaseFromUri(Uri.fromFile(file), true, false);
    }

    private String items() throws Exception {
        // The getalldata answer is JSON with an "items" array; only each item's "name" is kept.
        // The result is the list's toString, e.g. "[Alpha, Gamma]", which the tests compare as a
        // string.
        JSONArray items = new JSONObject(js.processAction("{\"action\":\"getalldata\"}")).getJSONArray("items");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    /** Runs the main thread's queue; returns the javascript: calls made meanwhile. */
    private List<String> idle() {
        List<String> calls = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time because the shadow only remembers the last loaded URL; checking
        // after each task catches calls that a later task would overwrite.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = shadowOf(activity.webView).getLastLoadedUrl();
            // A task that loads nothing leaves the same last URL, so an entry equal to the
            // previous one is skipped: tasks loading A, nothing, then B record [A, B].
            if (url.startsWith("javascript:") && (calls.isEmpty() || !url.equals(calls.get(calls.size() - 1)))) {
                calls.add(url);
            }
        }
        return calls;
    }

    private AlertDialog dialog() {
        // The queue runs first so that a dialog posted to the main thread is already shown. If no
        // new dialog appeared, the previous latest dialog is returned.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Running the queue after the click lets the button's handler finish any work it posted,
        // including the next dialog.
        idle();
    }

    private String mru() {
        // The recent list is stored as a JSON array string under "mrufileuris"; "" when nothing
        // was stored yet.
        return activity.getSettings().getString("mrufileuris", "");
    }

    @Test
    public void opensAFileGivenByUriOrTheOneOfTheOpenDialogAfterAskingAboutChanges() throws Exception {
        File a = kdb(new File(dir, "a.kdb"), "Alpha");
        // This file is written where the open dialog's positive button looks, as the "[Beta]"
        // check at the end of this test shows.
        kdb(new File(activity.getFilesDir(), "knowledgebase.kdb"), "Beta");
        // the page's cloud button
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("api('loadfile', {tag: 'openkdb'})"));
        // The same request the page's button sends; it must start a picker for a result with
        // request code 2.
        js.processAction("{\"action\":\"loadfile\",\"tag\":\"openkdb\"}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        // The test answers as the picker app would, returning the uri of a.kdb.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        assertTrue(idle().contains("javascript:androidLoadDiagram (true,false);"));
        assertEquals("[Alpha]", items());
        // The recent list is passed as the failure message so a failing check shows what it held.
        assertTrue(mru(), mru().contains(Uri.fromFile(a).toString()));

        // The new item leaves unsaved changes, so the next openFile asks about them first.
        newItem("Gamma");
        js.openFile();
        // The negative answer leaves the open knowledge base as it is, Gamma included.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[Alpha, Gamma]", items());
        js.openFile();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        // The neutral answer to the changes question goes on to the open dialog, and that dialog's
        // positive button opens knowledgebase.kdb from the files folder, hence "[Beta]".
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Beta]", items());
        // After the dialogs are done, no file job may still be pending.
        assertTrue(js.isIdle());
    }

    @Test
    public void saveWritesTheLastFileAndSaveAsTheDialogsFileWhichTheRecentListKeeps() throws Exception {
        File a = kdb(new File(dir, "a.kdb"), "Alpha");
        load(a);
        newItem("Gamma");
        // saveFile writes to the file loaded last, a.kdb; afterwards the page is told to turn its
        // save button off.
        js.saveFile();
        assertTrue(idle().contains("javascript:androidUpdateSaveBtn (false);"));
        newItem("Delta");
        js.openFile();
        // With Delta unsaved, the positive answer to the changes question saves into a.kdb, as the
        // reload below shows. The negative answer then closes the open dialog without opening
        // anything.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Switching to empty.kdb and loading a.kdb again reads the file back from disk rather than
        // the open connection.
        js.openAppDatabase("empty.kdb");
        load(a);
        assertEquals("[Alpha, Gamma, Delta]", items());

        // The file that the save-as dialog's positive button writes to.
        File saved = new File(activity.getFilesDir(), "knowledgebase.kdb");
        for (String item : new String[]{"Epsilon", "Zeta"}) {
            newItem(item);
            js.saveFileAs();
            click(dialog(), AlertDialog.BUTTON_POSITIVE);
            if (item.equals("Zeta")) {
                // On the second pass the file already exists, so one more dialog asks before
                // overwriting it.
                click(dialog(), AlertDialog.BUTTON_POSITIVE); // overwrite
            }
            assertTrue(js.isIdle());
        }
        assertEquals(Uri.fromFile(saved).toString(), activity.getSettings().getString("lastfileuri", ""));
        // The newest recent entry is last in the array; it holds the uri under "u" and the file
        // name under "n".
        assertTrue(mru(), mru().endsWith("{\"u\":\"" + Uri.fromFile(saved) + "\",\"n\":\"knowledgebase.kdb\"}]"));
        js.openAppDatabase("empty.kdb");
        load(saved);
        // Both save-as passes wrote the whole knowledge base, so the overwritten file holds
        // Epsilon as well as Zeta.
        assertEquals("[Alpha, Gamma, Delta, Epsilon, Zeta]", items());
    }

    @Test
    public void recentListDropsMissingFilesKeepsTwentyAndOpensTheChosenOne() throws Exception {
        File first = kdb(new File(dir, "f0.kdb"), "Zero");
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), new byte[1]);
        // A one-byte text file is added first, so it is the oldest entry.
        js.addToRecentFiles(Uri.fromFile(text));
        // Copies of f0 are made as f0 to f20, and each is added in turn: 21 more entries.
        for (int i = 0; i <= 20; i++) {
            File file = new File(dir, "f" + i + ".kdb");
            JSInterface.copyFile(first.getPath(), file.getPath());
            js.addToRecentFiles(Uri.fromFile(file));
        }
        new File(dir, "f5.kdb").delete();
        // Of the 23 uris added, f5 no longer exists when this last one, f21, is added. The 20
        // entries kept leave out the two added earliest, notes.txt and f0.
        js.addToRecentFiles(Uri.fromFile(kdb(new File(dir, "f21.kdb"), "Last")));
        JSONArray list = new JSONArray(mru());
        assertEquals(20, list.length());
        assertFalse(mru().contains("notes.txt") || mru().contains("/f0.kdb") || mru().contains("/f5.kdb"));

        // Index 19 is the last of the 20 entries, which is the newest, f21 holding "Last".
        js.openMRUFile(19);
        // The page receives the recent list as Base64 of its UTF-8 JSON, NO_WRAP so the string has
        // no line breaks; only the call's start is compared, not the arguments after it.
        String section = "javascript:androidUpdateLastOpenedFilesSection (\"" + Base64.encodeToString(mru().getBytes("UTF-8"), Base64.NO_WRAP) + "\",";
        assertEquals("[Last]", items());
        assertTrue(idle().toString().contains(section));
    }

    @Test
    public void reloadReadsTheFileAgainAfterAskingWhenModified() throws Exception {
        File b = kdb(new File(dir, "b.kdb"), "Beta");
        File a = kdb(new File(dir, "a.kdb"), "Alpha");
        load(a);
        // Copying b.kdb over the loaded a.kdb changes the file on disk behind the open knowledge
        // base.
        JSInterface.copyFile(b.getPath(), a.getPath());
        js.updateReloadBtn();
        // updateReloadBtn sees the changed file and has the page turn its reload button on.
        assertTrue(idle().contains("javascript:androidUpdateReloadBtn (true);"));
        // With no unsaved changes, reload reads the file again without asking.
        js.reloadFile();
        assertEquals("[Beta]", items());

        newItem("Gamma");
        js.reloadFile();
        // With Gamma unsaved, reload asks first; the positive answer reloads and Gamma is lost.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Beta]", items());
        assertTrue(js.isIdle());
    }

    @Test
    public void autoSaveWritesOnlyWhenModified() throws Exception {
        File a = kdb(new File(dir, "a.kdb"), "Alpha");
        load(a);
        js.setAutoSave(true);
        assertTrue(js.getAutoSave());
        // A fixed time stamp makes any later write show up as a changed lastModified.
        a.setLastModified(1000);
        // Nothing is modified yet, so autoSave must not touch the file.
        js.autoSave();
        assertEquals(1000, a.lastModified());

        newItem("Gamma");
        js.autoSave();
        assertTrue(a.lastModified() != 1000);
        // The auto-save leaves the knowledge base marked as unmodified.
        assertFalse(js.isModified());
        js.openAppDatabase("empty.kdb");
        load(a);
        assertEquals("[Alpha, Gamma]", items());
    }

    @Test
    public void sendOffersACopyThroughTheFileProvider() throws Exception {
        File a = kdb(new File(dir, "a.kdb"), "Alpha");
        load(a);
        js.sendFile();
        // sendFile starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent that is
        // checked next.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.fendador.knowledgebasebuilder.free.android.fileprovider", stream.getAuthority());
        // The stream points at a copy under the provider's "shared" path, named after the loaded
        // file.
        assertTrue(stream.getPath().endsWith("/shared/a.kdb"));
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // The shared copy has exactly the bytes of a.kdb.
            assertTrue(Arrays.equals(Files.readAllBytes(a.toPath()), in.readAllBytes()));
        }
        // Sending leaves the open knowledge base unchanged.
        assertEquals("[Alpha]", items());
    }

    /** The folder picked for the export, as a documents provider: each new document is a file of it. */
    public static class Folder extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every uri the provider hands out is a
         * file in this folder.
         */
        static File dir;

        /**
         * The method name is not checked: any call answers with a file uri in dir, named by the
         * display-name extra and stored under "uri", as DocumentsContract.createDocument reads it.
         * The export's document creation therefore yields plain files the test can read.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable("uri", Uri.fromFile(new File(dir, extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME))));
            return out;
        }

        /**
         * The remaining ContentProvider methods only satisfy the abstract class; they return
         * nothing useful.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void privateDatabasesAreListedOpenedAndExportedToAFolder() throws Exception {
        File one = kdb(new File(activity.getFilesDir(), "one.kdb"), "One");
        File two = kdb(new File(activity.getFilesDir(), "two.kdb"), "Two");
        js.showPrivateDatabases();
        AlertDialog list = dialog();
        // Only the two .kdb files are listed; the working file knowledgebase.kdbx in the same
        // folder is not among them.
        assertEquals(2, list.getListView().getAdapter().getCount());
        assertEquals("one.kdb", list.getListView().getAdapter().getItem(0));
        // Choosing the first entry opens one.kdb.
        shadowOf(list).clickOnItem(0);
        idle();
        assertEquals("[One]", items());

        js.showPrivateDatabases();
        list = dialog();
        // The positive button starts a folder picker with request code 8.
        click(list, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, picker.requestCode);
        Folder.dir = Files.createTempDirectory("export").toFile();
        // The provider is registered under the authority "folder", which the tree uri given to the
        // picker result names.
        Robolectric.setupContentProvider(Folder.class, "folder");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("folder", "root")));
        AlertDialog summary = list;
        // The export finishes later than the picker answer, so the loop polls up to 500 times at
        // 20 ms, about 10 seconds, until dialog() returns a dialog other than the list, namely the
        // summary.
        for (int i = 0; i < 500 && summary == list; i++) {
            Thread.sleep(20);
            summary = dialog();
        }
        assertEquals("2 files were written.", shadowOf(summary).getMessage().toString());
        // Each exported file has the same bytes as its private original.
        assertTrue(Arrays.equals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(Folder.dir, "one.kdb").toPath())));
        assertTrue(Arrays.equals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(Folder.dir, "two.kdb").toPath())));
    }
}
