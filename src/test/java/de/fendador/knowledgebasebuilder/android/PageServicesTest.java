/*
 * Robolectric tests that call the JSInterface and MainActivity entry points the page uses, then
 * check what reaches the page, other apps, the clipboard or the settings. Two shadows are
 * registered: PageWebView records each loaded URL, fires page-load callbacks at once and keeps the
 * initial scale, and PrintRecorder keeps print job names. Before each test the app is built, the
 * startup knowledge base opened, the main queue run and the recorded URLs cleared, so a test sees
 * only its own calls. act() sends a request and runs the queue; answer() and chosen() play the app
 * on the other side of a result or chooser.
 */
package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.Menu;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.RatePromptState;

/**
 * The page's services (files into the page, camera, shared files, exports, attachments, print,
 * clipboard, Back, edit menu, strings, scale, rate prompt, links) from their entry points, with
 * the app started and its empty knowledge base open. The test plays the page and the other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageServicesTest.PageWebView.class, PageServicesTest.PrintRecorder.class})
public class PageServicesTest {

    /** Records every javascript: call, loads data pages at once and keeps the initial scale. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Every URL the WebView loaded, in order; tests clear it to start counting afresh.
         */
        final List<String> urls = new ArrayList<String>();
        /**
         * Stays -1 until the app sets an initial scale.
         */
        int initialScale = -1;

        @Implementation
        protected void loadUrl(String url) {
            // The plain shadow still records the load, so getLastLoadedUrl keeps working.
            super.loadUrl(url);
            urls.add(url);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The client's page-load callbacks run right away, before the shadow records the load,
            // so work waiting for a data page to finish loading goes on at once.
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void setInitialScale(int scale) {
            // Only records the value; the real method is not called.
            initialScale = scale;
        }
    }

    /** The system print service: keeps the names of the jobs. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        final List<String> jobs = new ArrayList<String>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job's name is kept; the returned job is null.
            jobs.add(name);
            return null;
        }
    }

    private MainActivity activity;
    private JSInterface js;

    @Before
    public void startTheApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = activity.jsInterface;
        js.openDatabaseAtStartup();
        // The startup calls are run and then cleared, so each test's URL checks see only what the
        // test caused.
        idle();
        page().urls.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PageWebView page() {
        // Works because @Config registers PageWebView as the WebView's shadow.
        return (PageWebView) Shadow.extract(activity.webView);
    }

    /** Sends a request as the page does; single quotes stand for double quotes. */
    private String act(String request) {
        // A request such as {'action':'getalldata'} becomes valid JSON; a value can therefore not
        // contain an apostrophe.
        String answer = js.processAction(request.replace('\'', '"'));
        idle();
        return answer;
    }

    private List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String url : page().urls) {
            if (url.startsWith(prefix)) found.add(url);
        }
        return found;
    }

    /** The data: URL loadimagecallback put together from its chunks. */
    private String imageSent() {
        StringBuilder data = new StringBuilder();
        // Splitting a call like javascript:loadimagecallback ("pic.png","data:…",…) at double
        // quotes gives the call start, "pic.png", "," and the data chunk, so part 3 is the chunk
        // of the second argument.
        for (String call : calls("javascript:loadimagecallback")) data.append(call.split("\"")[3]);
        return data.toString();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Answers the next activity started for a result, which must have the given request code. */
    private void answer(int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The request code is checked before answering, so an unexpected picker fails the test
        // here.
        assertEquals(requestCode, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    /** The intent inside the chooser the app started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pickedFilesReachThePageAsDataUrlsInChunks() throws Exception {
        // 40000 seeded random bytes give 53336 Base64 characters, enough to be split into the two
        // chunks checked below, and the same bytes on every run.
        byte[] image = new byte[40000];
        new Random(1).nextBytes(image);
        act("{'action':'loadfile','tag':'openimage'}");
        // The image picker must be started with request code 3.
        answer(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("pic.png", image))));
        List<String> chunks = calls("javascript:loadimagecallback");
        assertEquals(2, chunks.size());
        assertTrue(chunks.get(0), chunks.get(0).startsWith("javascript:loadimagecallback (\"pic.png\",\"data:image/png;base64,"));
        // The arguments after the data read true,false in the first chunk and false,true in the
        // last.
        assertTrue(chunks.get(0).contains(",true,false,") && chunks.get(1).contains(",false,true,"));
        assertEquals("data:image/png;base64," + base64(image), imageSent());

        page().urls.clear();
        act("{'action':'loadfile','tag':'opencsv'}");
        answer(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("list.csv", utf8("a;b")))));
        // A .csv file is sent with the MIME type text/comma-separated-values.
        assertEquals("data:text/comma-separated-values;base64," + base64(utf8("a;b")), imageSent());

        page().urls.clear();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // selectfile lists this folder, so a.txt is put there first.
        Files.write(new File(downloads, "a.txt").toPath(), utf8("hi"));
        act("{'action':'selectfile'}");
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        idle();
        assertEquals("data:text/plain;base64," + base64(utf8("hi")), imageSent());

        page().urls.clear();
        act("{'action':'selectfile'}");
        // The neutral button leads to a picker started with request code 7.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        answer(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("note.txt", utf8("ho")))));
        assertEquals("data:text/plain;base64," + base64(utf8("ho")), imageSent());
        assertTrue(js.isIdle());
    }

    @Test
    public void aCapturedPictureIsSentToThePage() throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // By default the package manager reports no camera, so taking a picture only shows a
        // toast.
        assertFalse(js.isCameraAvailable());
        act("{'action':'loadfile','tag':'takepicture'}");
        assertEquals(activity.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());

        // Both the camera feature and an activity resolving ACTION_IMAGE_CAPTURE with the DEFAULT
        // category are needed before the app sees a camera.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);
        assertTrue(js.isCameraAvailable());

        act("{'action':'loadfile','tag':'takepicture'}");
        // Peeked, not taken, so answer() can still consume the same started activity.
        ShadowActivity.IntentForResult capture = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The test writes the picture to the EXTRA_OUTPUT uri as a camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture);
        }
        // The result carries no data; the app reads the picture from the output uri and sends it
        // as image/jpeg.
        answer(1, Activity.RESULT_OK, null);
        assertEquals("data:image/jpeg;base64," + base64(picture), imageSent());

        page().urls.clear();
        act("{'action':'loadfile','tag':'takepicture'}");
        // A cancelled capture sends nothing to the page.
        answer(1, Activity.RESULT_CANCELED, null);
        assertEquals("", imageSent());
    }

    @Test
    public void sharedFilesOpenOrReachThePage() throws Exception {
        // A copy of the working knowledge base to be opened from another app.
        File kdb = file("shared.kdb", Files.readAllBytes(new File(activity.getFilesDir(), "knowledgebase.kdbx").toPath()));
        act("{'action':'newitem','itemname':'Unsaved'}");
        // Clearing the modified flag lets the shared file replace the open knowledge base without
        // a question about changes.
        js.setModified(false);
        activity.takeIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(kdb)));
        // The intent is handled only after the page reports diagramready.
        act("{'action':'diagramready'}");
        assertFalse(act("{'action':'getalldata'}").contains("Unsaved"));
        assertEquals(1, calls("javascript:androidLoadDiagram").size());

        page().urls.clear();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("photo.png", new byte[]{1, 2})));
        send.putExtra(Intent.EXTRA_TEXT, "Look at https://example.org/a");
        // %22 in the subject must survive as literal text, not be read as an encoded quote.
        send.putExtra(Intent.EXTRA_SUBJECT, "Photo %22A%22");
        activity.takeIntent(send);
        act("{'action':'diagramready'}");
        // the WebView percent-decodes a javascript: URL before it runs it
        assertEquals("javascript:showimportimagedialog (\"Look at https://example.org/a\", \"Photo %22A%22\", \"https://example.org/a\");", Uri.decode(page().urls.get(0)));
        // The shared bytes 1 and 2 arrive as "AQI=" with an empty name, followed by the link found
        // in the text.
        assertTrue(page().urls.get(1).startsWith("javascript:loadimagecallback (\"\",\"data:image/png;base64,AQI=\",\"https://example.org/a\","));

        page().urls.clear();
        activity.takeIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("opened.png", new byte[]{3}))));
        act("{'action':'diagramready'}");
        // For a viewed image the app asks the page through evaluateJavascript; the test answers
        // "true" through the callback, and then the image (byte 3, "Aw==") is sent.
        assertTrue(page().getLastEvaluatedJavascript().contains("showimportrepositorydialog"));
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("data:image/png;base64,Aw==", imageSent());
    }

    @Test
    public void saveFileWritesTheBytesToTheChosenPlace() throws Exception {
        String csv = base64(utf8("a;b"));
        // savefile starts a picker with request code 5 for the place to write.
        act("{'action':'savefile','extension':'csv','mimetype':'text/csv','base64data':'" + csv + "'}");
        File target = file("out.csv", utf8("a longer old file"));
        answer(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The old file was longer, so matching exactly "a;b" shows that the rest was cut off, not
        // left behind.
        assertEquals("a;b", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // After writing, a chooser is started whose inner intent points at the written file.
        assertEquals(Uri.fromFile(target), chosen().getData());

        // With activity checking on, an intent that no activity resolves cannot be started, so the
        // app shows its own dialog for a name instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        act("{'action':'savefile','extension':'csv','mimetype':'text/csv','base64data':'" + csv + "'}");
        for (View field : ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().getFocusables(View.FOCUS_FORWARD)) {
            // Only the input class bits are compared, so flags added to TYPE_CLASS_TEXT still
            // pass.
            if (field instanceof EditText) { // the name field takes text
                assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) field).getInputType() & InputType.TYPE_MASK_CLASS);
            }
        }
        shadowOf(activity.getApplication()).checkActivities(false);
        // The dialog's result is played by calling onPathChosen directly with the "savecsv" tag,
        // the cache folder and a name.
        activity.onPathChosen("savecsv", activity.getCacheDir().getPath(), "fallback.csv", false);
        assertEquals("a;b", new String(Files.readAllBytes(new File(activity.getCacheDir(), "fallback.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void sendFileAndExportImageShareAReadableFile() throws Exception {
        // The public Downloads folder is made to exist before sending.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        act("{'action':'sendfile','extension':'csv','mimetype':'text/csv','base64data':'" + base64(utf8("a;b")) + "'}");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // The stream uri of the send intent must be readable and hold the decoded Base64 bytes.
        assertEquals("a;b", new String(read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // With the boolean set to true, exportImage offers the decoded bytes through a send
        // chooser typed image/png.
        js.exportImage(base64(png), true, "png");
        send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertArrayEquals(png, read((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void launchFileOpensTheAttachmentOrSaysItCannot() throws Exception {
        File pdf = file("manual.pdf", new byte[]{'%', 'P'});
        // An existing file gives "1" and a view chooser with the MIME type that the .pdf extension
        // implies.
        assertEquals("1", act("{'action':'launchfile','file':'file://" + pdf.getPath() + "'}"));
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(new byte[]{'%', 'P'}, read(view.getData()));

        // A path that names no file gives "0" and a not-found toast.
        assertEquals("0", act("{'action':'launchfile','file':'x'}"));
        assertEquals(activity.getString(R.string.launchfile_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printHtmlStartsAPrintJobNamedByTheTitle() {
        js.printHtml("<p>Map</p>", "My map");
        // An empty title names the job with the app's title string.
        js.printHtml("<p>Map</p>", "");
        // Printing goes through the main queue, so it runs before the jobs are checked.
        idle();
        PrintRecorder printer = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        List<String> expected = new ArrayList<String>();
        Collections.addAll(expected, "My map", activity.getString(R.string.title));
        assertEquals(expected, printer.jobs);
    }

    @Test
    public void theClipboardGivesBackWhatWasSet() {
        js.setClipboard("bold", "<b>bold</b>");
        assertEquals("bold", js.getClipboardText());
        assertEquals("<b>bold</b>", js.getClipboardHtml());
        // Setting an empty HTML part gives back "" for the HTML while the text is kept.
        js.setClipboard("plain", "");
        assertEquals("plain", js.getClipboardText());
        assertEquals("", js.getClipboardHtml());
    }

    @Test
    public void backAsksThePageThenToastsAndASecondPressLeaves() {
        // The first Back press is handed to the page rather than handled by the activity.
        activity.onBackPressed();
        assertEquals("javascript:androidBackPressed ();", page().getLastLoadedUrl());
        // The page replies that it did not handle Back, so the app toasts and stays in front.
        act("{'action':'onbackbtnpressedcallback','backbtnhandled':0}");
        assertEquals(activity.getString(R.string.backToClose), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A second unhandled reply moves the task to the back.
        act("{'action':'onbackbtnpressedcallback','backbtnhandled':0}");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void setEditMenuSuppressedMakesTheEditMenuAStub() {
        js.setEditMenuSuppressed(true);
        idle();
        // While suppressed, even a null callback gets a stub action mode.
        assertTrue(activity.webView.startActionMode(null) instanceof KbbWebView.StubActionMode);
        js.setEditMenuSuppressed(false);
        idle();
        // With suppression off, a real callback gets a real action mode.
        assertFalse(activity.webView.startActionMode(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { }
        }) instanceof KbbWebView.StubActionMode);
    }

    @Test
    public void getResourceStringGivesTheAppString() {
        // A string resource is looked up by its name.
        assertEquals(activity.getString(R.string.backToClose), js.getResourceString("backToClose"));
    }

    @Test
    public void theScaleIsStoredAndSentToThePage() {
        // The factor is stored as a float under "userinterfacescalefact".
        act("{'action':'setuserinterfacescalefact','scalefact':1.5}");
        assertEquals(1.5f, activity.getSettings().getFloat("userinterfacescalefact", 0), 0);
        js.setUserInterfaceScaleFact();
        idle();
        assertEquals("javascript:setUserInterfaceScaleFact (1.5);", page().getLastLoadedUrl());
        // For a factor of 1.5 the WebView's initial scale is set to 133.
        assertEquals(133, page().initialScale);
    }

    @Test
    public void theRateDialogComesAfterItsLaunchesAndDays() {
        // A last file is set so that saveFile has a file to write.
        activity.getSettings().edit().putString("lastfileuri", Uri.fromFile(new File(activity.getCacheDir(), "saved.kdb")).toString()).commit();
        // Milliseconds in a day, used to backdate the install date.
        long day = 86400000L;
        RatePromptState.launchCount = 10;
        // The prompt needs both enough launches and enough days since install: 10 launches at 6
        // days and 9 launches at 8 days show no dialog, 10 at 8 do.
        RatePromptState.installDate = new Date(System.currentTimeMillis() - 6 * day);
        js.saveFile();
        idle();
        RatePromptState.launchCount = 9;
        RatePromptState.installDate = new Date(System.currentTimeMillis() - 8 * day);
        js.saveFile();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RatePromptState.launchCount = 10;
        js.saveFile();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the details uri for the app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNonFileLinkOpensOutsideOrIsDroppedWhenNoAppTakesIt() {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Asset file URLs stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "file:///android_asset/index.html"));
        for (String url : new String[]{"https://en.wikipedia.org/wiki/Map", "tel:"}) {
            // Other schemes are not loaded in the WebView; each starts an ACTION_VIEW intent with
            // the same URL.
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        shadowOf(activity.getApplication()).checkActivities(true);
        // When no activity takes the URL it is still kept out of the WebView, but nothing is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "nosuchapp:page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
