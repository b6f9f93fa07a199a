/*
 * Tests the app's start twice in one test. start() builds MainActivity, checks the loaded page and
 * the "Android" bridge, then opens the startup knowledge base and reads the item names. It then
 * runs the main queue and records each new javascript: call, printing every step. The first start
 * finds no knowledgebase.kdbx and begins from the empty asset. The second start finds the file the
 * first one wrote, with the item added in between.
 */
package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: MainActivity loads the page with the bridge "Android"; the page's first call,
 * openDatabaseAtStartup(), opens the knowledge base and calls javascript:androidLoadDiagram. Also
 * the start command of the README: it prints what each start did.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /**
     * Static so that the test can reach the latest activity and item names after each start()
     * returns.
     */
    private static MainActivity activity;
    private static List<String> names;

    /** Starts MainActivity, plays the page's start and returns the javascript: calls made. */
    private static List<String> start(String name) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        assertSame(activity.jsInterface, webView.getJavascriptInterface("Android"));
        System.out.println(name + ": page " + webView.getLastLoadedUrl() + ", bridge \"Android\" = " + activity.jsInterface.getClass().getName());

        File stored = new File(activity.getFilesDir(), "knowledgebase.kdbx");
        // Checked before openDatabaseAtStartup, which creates the file on a first start; the flag
        // only chooses the printed note.
        boolean fresh = !stored.exists();
        activity.jsInterface.openDatabaseAtStartup();
        // JSInterface.connection is static, so it shows the knowledge base opened whichever
        // activity asked for it.
        assertNotNull(JSInterface.connection);
        JSONArray items = new org.json.JSONObject(activity.jsInterface.processAction("{\"action\":\"getalldata\"}")).getJSONArray("items");
        names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            names.add(items.getJSONObject(i).getString("name"));
        }
        System.out.println(name + ": knowledge base " + stored + (fresh ? " (copied from assets db/empty.kdb)" : " (stored)") + ", items " + names);

        List<String> calls = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // Tasks run one at a time because the shadow keeps only the last loaded URL; a repeat
            // of the previous entry is skipped, since a task that loads nothing leaves it
            // unchanged.
            looper.runOneTask();
            String url = webView.getLastLoadedUrl();
            if (url.startsWith("javascript:") && (calls.isEmpty() || !url.equals(calls.get(calls.size() - 1)))) {
                calls.add(url);
                System.out.println(name + ": " + url);
            }
        }
        return calls;
    }

    @Test
    public void opensTheEmptyKnowledgeBaseFirstAndTheStoredOneAfterwards() throws Exception {
        List<String> first = start("first start");
        // The first argument of androidLoadDiagram differs between the fresh start here and the
        // stored start below.
        assertEquals("javascript:androidLoadDiagram (true,false);", first.get(0));
        // This item, added after the first start, must still be there at the second start.
        activity.jsInterface.processAction("{\"action\":\"newitem\",\"itemname\":\"First note\"}");

        List<String> second = start("second start");
        assertEquals("javascript:androidLoadDiagram (false,false);", second.get(0));
        assertEquals("[First note]", names.toString());
        // The second start makes no androidUpdateReloadBtn call at all.
        for (String call : second) {
            assertFalse(call, call.startsWith("javascript:androidUpdateReloadBtn"));
        }
    }
}
