/*
 * Drives MainActivity under Robolectric with an Anki package or a vault zip that arrives through a
 * VIEW or SEND intent, then checks the merged knowledge base through the shared JDBC connection.
 * Each test calls start, which opens the database and adds the item "Mine", so the merge lands on
 * existing content. mergeSharedFile then takes the second entry of the dialog the app offers.
 * waitForImport pumps the main looper until the import handler clears its flag. Results are read
 * from the latest alert dialog's message and from SQL queries that return one string per row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;

import de.fendador.knowledgebasebuilder.android.JSInterface;
import de.fendador.knowledgebasebuilder.android.MainActivity;
import de.fendador.knowledgebasebuilder.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** An Anki package shared to the app or a vault opened with it, merged into the open knowledge base from the dialogs the app shows. */
@RunWith(RobolectricTestRunner.class)
public class ImportSharedFileTest {
    private MainActivity activity;
    private JSInterface js;

    /** Starts the app with the file opened with it, on the empty knowledge base plus the item "Mine". */
    private void start(File file) {
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the intent has been
        // delivered before the test goes on.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        js = activity.jsInterface;
        // The database must be open before processAction, because the newitem action below writes
        // into it.
        js.openDatabaseAtStartup();
        js.processAction("{\"action\":\"newitem\",\"itemname\":\"Mine\"}");
        // Resets the modified flag after adding "Mine", so every test begins from an unmodified
        // knowledge base.
        js.setModified(false);
        idle();
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted dialogs and callbacks run only when
        // idle() drains the tasks that are due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page is ready: the app offers the shared file, and "into the open knowledge base" is chosen. */
    private void mergeSharedFile() {
        js.processAction("{\"action\":\"diagramready\"}");
        idle();
        // clickOnItem is zero-based, so index 1 picks the second offered entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
    }

    private void waitForImport() throws InterruptedException {
        // This waits at most 1500 × 20 ms = 30 s and stops early once importing turns false.
        // Idling on each pass lets work posted back to the main thread run.
        for (int i = 0; js.importHandler.importing && i < 1500; i++) {
            idle();
            Thread.sleep(20);
        }
        // A final idle runs the result dialog that may have been posted just as the flag cleared.
        idle();
    }

    private static List<String> rows(String sql) throws Exception {
        ArrayList<String> rows = new ArrayList<>();
        Statement statement = JSInterface.connection.createStatement();
        // The result set is not closed by name; closing the statement closes it under JDBC.
        ResultSet set = statement.executeQuery(sql);
        while (set.next()) rows.add(set.getString(1));
        statement.close();
        return rows;
    }

    private static List<String> items() throws Exception {
        // Ordering by id lists items in the order they were inserted, so "Mine" comes first.
        return rows("SELECT Name FROM Items ORDER BY ItemID");
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void importMenuEntryShowsTheLinkedMessage() {
        // No intent is passed, so no shared file is pending and only the menu entry is exercised.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.jsInterface.importAnkiDeck();
        idle();
        CharSequence shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals(new MessageFormat(activity.getString(R.string.linked_file_missing))
                .format(new Object[]{activity.getString(R.string.linked_file_missing_param)}), shown.toString());
        // Exactly one URLSpan shows that the message carries a single link, not just its text.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), URLSpan.class).length);
    }

    @Test
    public void mergeKeepsTheItemsAndUndoRestoresTheKnowledgeBase() throws Exception {
        // The zip arguments alternate between entry name and content. The media entry maps the
        // numbered file "0" to cell.png.
        File deck = AnkiImportTest.zip("deck.apkg", "collection.anki2", AnkiImportTest.collection(false),
                "media", "{\"0\":\"cell.png\"}", "0", AnkiImportTest.PNG);
        // shared to the app, as the message of the Import menu entry says
        start(new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(deck)));
        mergeSharedFile();
        waitForImport();
        // Five items are imported: Bio, Cell, Nucleus, Cells and "Mitochondria make ATP". The list
        // below has six because "Mine" was already there.
        assertEquals("Imported 5 items, 4 relations, 1 attachments and 4 tags.", message());
        assertEquals(Arrays.asList("Mine", "Bio", "Cell", "Nucleus", "Cells", "Mitochondria make ATP"), items());

        // The neutral button of the result dialog undoes the import, which removes every merged
        // item and leaves only "Mine".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(activity.getString(de.fendador.knowledgebasebuilder.android.R.string.import_undone), message());
        assertEquals(Arrays.asList("Mine"), items());
    }

    @Test
    public void vaultZipGivesNotesFoldersRelationsTagsAndAttachment() throws Exception {
        // The .obsidian config and the .trash note yield no item, as the lists below show.
        start(AnkiImportTest.zip("Vault.zip",
                "Vault/.obsidian/app.json", "{}",
                "Vault/Notes/Index.md", "See [[Cells|the cells]] ![[cell.png]] #biology",
                "Vault/Notes/Cells.md", "---\ntags: [bio]\n---\n~~old~~ back to [[Notes/Index]]",
                "Vault/cell.png", AnkiImportTest.PNG,
                "Vault/.trash/x.md", "gone"));
        mergeSharedFile();
        waitForImport();
        // The four items are two folders (Vault, Notes) and two notes. The five relations are
        // three "contains" relations and two "links to" relations.
        assertEquals("Imported 4 items, 5 relations, 1 attachments and 4 tags.", message());
        assertEquals(Arrays.asList("Vault:Folder", "Index:Note", "Notes:Folder", "Cells:Note"), rows(
                "SELECT i.Name || ':' || TemplateName FROM Items i JOIN ItemTemplates t ON t.ItemTemplateID = i.ItemTemplateID ORDER BY ItemID"));
        assertEquals(Arrays.asList("Cells links to Index", "Index links to Cells", "Notes contains Cells", "Notes contains Index",
                "Vault contains Notes"), rows("SELECT f.Name || ' ' || t.TemplateName || ' ' || o.Name FROM Relations r"
                + " JOIN Items f ON f.ItemID = r.IDFrom JOIN Items o ON o.ItemID = r.IDTo"
                + " JOIN RelationTemplates t ON t.RelationTemplateID = r.RelationTemplateID ORDER BY 1"));
        // The tag "bio" comes from the front matter of Cells and "biology" from the inline
        // #biology of Index.
        assertEquals(Arrays.asList("Cells:bio", "Index:biology"), rows("SELECT i.Name || ':' || t.TemplateName"
                + " FROM ItemTags g JOIN Items i ON i.ItemID = g.ItemID JOIN ItemTemplates t ON t.ItemTemplateID = g.ItemTemplateID ORDER BY 1"));
        // The embed ![[cell.png]] attaches the image to Index. 69 is the byte length of the stored
        // blob.
        assertEquals(Arrays.asList("Index cell.png image/png 69"), rows("SELECT i.Name || ' ' || r.Name || ' ' || r.MimeType"
                + " || ' ' || length(b.Data) FROM ItemAttachments a JOIN Items i ON i.ItemID = a.ItemID JOIN Repository r"
                + " ON r.RecordID = a.RecordID JOIN BigBlob b ON b.BigBlobID = r.DataID"));
        // The alias replaces the wiki link, the embed leaves an empty gap between two spaces, the
        // front matter is dropped and ~~old~~ becomes a del element.
        assertEquals(Arrays.asList("<html><p>See the cells  #biology</p>\n</html>", "<html><p><del>old</del> back to Index</p>\n</html>"),
                rows("SELECT Description FROM Items WHERE Name IN ('Index', 'Cells') ORDER BY ItemID"));
    }

    @Test
    public void cancellingLeavesTheOpenKnowledgeBaseAsItWas() throws Exception {
        // the package comes through a pipe, so the import waits for it until cancel is pressed
        final File pipe = new File(AnkiImportTest.context().getCacheDir(), "deck.apkg");
        // mkfifo fails if the path already exists, so any earlier file is removed first.
        pipe.delete();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        start(pipe);
        // Byte snapshot of the live knowledge base, compared after the cancel.
        File live = new File(activity.getFilesDir(), "knowledgebase.kdbx");
        byte[] before = Files.readAllBytes(live.toPath());
        mergeSharedFile();
        // Cancel is pressed while the import is still blocked reading the empty pipe.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final byte[] deck = Files.readAllBytes(AnkiImportTest.zip("deck.zip", "collection.anki2", AnkiImportTest.collection(false)).toPath());
        // Opening a FIFO for writing blocks until a reader opens it. The writer therefore runs on
        // its own thread, and a failed write is ignored.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    out.write(deck);
                } catch (Exception ignored) {
                }
            }
        });
        // As a daemon, a writer that is still blocked does not keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        waitForImport();
        assertEquals(activity.getString(de.fendador.knowledgebasebuilder.android.R.string.import_cancelled), message());
        assertArrayEquals(before, Files.readAllBytes(live.toPath()));
        assertEquals(Arrays.asList("Mine"), items());
    }
}
