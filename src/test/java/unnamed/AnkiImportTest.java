/*
 * Tests AnkiImporter end to end under Robolectric. Helpers build a small deck collection in
 * SQLite, in either the older JSON layout or the newer table layout, and pack it with media into a
 * zip package. The importer then runs into a fresh copy of the empty knowledge base.
 * assertImported reads the target with SQL and checks items, relations, tags, the inlined image,
 * cloze markup and learning data, and both package kinds must pass it. Two further tests cover
 * shape drawing in ImageDataUriInliner and the error for a package without a collection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import com.github.luben.zstd.Zstd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.fendador.knowledgebasebuilder.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class AnkiImportTest {
    /**
     * PNG bytes stored as media entry 0, the file that the first note's img tag refers to as
     * cell.png.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
    /**
     * Ignores progress and never cancels, so imports run to completion.
     */
    static final ProgressSink SINK = new ProgressSink() {
        @Override
        public void reportProgress(int step, int total) {
        }

        @Override
        public void checkCancelled() {
        }
    };

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the importer into a new knowledge base made from the asset db/empty.kdb, as DatabaseImporter does. */
    static SqliteItemStore importInto(File target, Importer importer) throws Exception {
        // Overwrites the target with the empty asset, so repeated imports into the same file start
        // from scratch.
        try (InputStream in = context().getAssets().open("db/empty.kdb"); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        // Flags 0 opens the file read-write. createSchema runs before the import and finishSession
        // after it. The importer is closed in the finally block even when runImport throws, and
        // that exception then reaches the caller.
        SqliteItemStore store = new SqliteItemStore(SQLiteDatabase.openDatabase(target.getPath(), null, 0));
        store.createSchema();
        try {
            importer.runImport(store, true, SINK);
            store.finishSession();
        } finally {
            importer.close();
        }
        return store;
    }

    /**
     * Returns column 0 of every row as a string, in the query's order.
     */
    static List<String> rows(SQLiteDatabase db, String sql) {
        ArrayList<String> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /**
     * Entries alternate between entry name and content; String content is written as UTF-8, and
     * any other content must be a byte array.
     */
    static File zip(String name, Object... entries) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    /** Decks Bio and Bio::Cells; two basic notes (one with an image) and a cloze note tagged biology. */
    static byte[] collection(boolean newSchema) throws Exception {
        File file = new File(context().getCacheDir(), "collection.sqlite");
        // Removes any earlier copy so each layout starts from an empty database under the same
        // file name.
        file.delete();
        SQLiteDatabase col = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The newer layout keeps note types, fields, templates and decks in their own tables, with
        // subdeck names joined by char(31); the older one stores them as JSON in col, with subdeck
        // names joined by ::.
        if (newSchema) {
            col.execSQL("CREATE TABLE col(crt INTEGER)");
            col.execSQL("INSERT INTO col VALUES(1600000000)");
            col.execSQL("CREATE TABLE notetypes(id INTEGER, name TEXT, config BLOB)");
            col.execSQL("INSERT INTO notetypes VALUES(1, 'Basic', x''), (2, 'Cloze', x'0801')");
            col.execSQL("CREATE TABLE fields(ntid INTEGER, ord INTEGER, name TEXT)");
            col.execSQL("INSERT INTO fields VALUES(1, 0, 'Front'), (1, 1, 'Back'), (1, 2, 'Notes'), (2, 0, 'Text'), (2, 1, 'Back Extra')");
            col.execSQL("CREATE TABLE templates(ntid INTEGER, ord INTEGER, name TEXT, config BLOB)");
            col.execSQL("INSERT INTO templates VALUES(1, 0, 'Card 1', NULL), (2, 0, 'Cloze', NULL)");
            col.execSQL("CREATE TABLE decks(id INTEGER, name TEXT)");
            col.execSQL("INSERT INTO decks VALUES(1, 'Bio'), (2, 'Bio' || char(31) || 'Cells')");
        } else {
            col.execSQL("CREATE TABLE col(crt INTEGER, models TEXT, decks TEXT)");
            col.execSQL("INSERT INTO col VALUES(1600000000, ?, ?)", new Object[]{
                "{\"1\":{\"name\":\"Basic\",\"flds\":[{\"name\":\"Front\"},{\"name\":\"Back\",\"ord\":1},{\"name\":\"Notes\",\"ord\":2}],"
                    + "\"tmpls\":[{\"name\":\"Card 1\"}]},\"2\":{\"name\":\"Cloze\",\"type\":1,"
                    + "\"flds\":[{\"name\":\"Text\"},{\"name\":\"Back Extra\",\"ord\":1}],\"tmpls\":[{\"name\":\"Cloze\"}]}}",
                "{\"1\":{\"name\":\"Bio\"},\"2\":{\"name\":\"Bio::Cells\"}}"});
        }
        col.execSQL("CREATE TABLE notes(id INTEGER, mid INTEGER, tags TEXT, flds TEXT)");
        // Fields are separated by the 0x1F character; tags appear both with and without
        // surrounding spaces, and all three notes must end up tagged biology.
        col.execSQL("INSERT INTO notes VALUES(1, 1, ' biology ', ?), (2, 1, 'biology', ?), (3, 2, ' biology ', ?)", new Object[]{
            "Cell\u001f<img src=\"cell.png\">\u001fseen in class", "Nucleus\u001fHolds the DNA\u001f",
            "{{c1::Mitochondria}} make {{c2::ATP}}\u001f"});
        col.execSQL("CREATE TABLE cards(id INTEGER, nid INTEGER, did INTEGER, ord INTEGER, type INTEGER, queue INTEGER, due INTEGER,"
                + " ivl INTEGER, factor INTEGER, reps INTEGER, lapses INTEGER, odid INTEGER, data TEXT)");
        // Note 3 has two cards, ord 0 and 1; only card 13 has review data, and the single revlog
        // row belongs to it.
        col.execSQL("INSERT INTO cards VALUES(11, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, ''), (12, 2, 1, 0, 0, 0, 2, 0, 0, 0, 0, 0, ''),"
                + " (13, 3, 2, 0, 2, 2, 10, 3, 2500, 1, 0, 0, ''), (14, 3, 2, 1, 0, 0, 3, 0, 0, 0, 0, 0, '')");
        col.execSQL("CREATE TABLE revlog(id INTEGER, cid INTEGER, ease INTEGER, ivl INTEGER, lastIvl INTEGER, factor INTEGER, time INTEGER, type INTEGER)");
        col.execSQL("INSERT INTO revlog VALUES(1600000000000, 13, 3, 3, 0, 2500, 5000, 1)");
        col.close();
        return Files.readAllBytes(file.toPath());
    }

    static AnkiImporter importer(File file) {
        AnkiImporter.ImportSettings settings = new AnkiImporter.ImportSettings();
        settings.rootDeckName = "Deck";
        settings.groupNameFormat = "%1$s %2$s";
        settings.language = "en";
        return new AnkiImporter(context(), new ImportSource(ImportSource.ImportSourceType.ANKI, Uri.fromFile(file), file.getName()), settings);
    }

    static void assertImported(File pkg) throws Exception {
        File target = new File(context().getCacheDir(), "target.kdb");
        SqliteItemStore store = importInto(target, importer(pkg));
        // The five items are the decks Bio and Cells plus the three notes; the four relations link
        // each deck to its subdeck or notes; the image is the one attachment.
        assertEquals(Arrays.asList(5, 4, 1, 4), Arrays.asList(store.itemCount, store.relationCount, store.attachmentCount, store.tagCount));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(Arrays.asList("Bio", "Cell", "Nucleus", "Cells", "Mitochondria make ATP"), rows(db, "SELECT Name FROM Items ORDER BY ItemID"));
        assertEquals(Arrays.asList("Bio>Cell", "Bio>Cells", "Bio>Nucleus", "Cells>Mitochondria make ATP"), rows(db,
                "SELECT f.Name || '>' || t.Name FROM Relations r JOIN Items f ON f.ItemID = r.IDFrom JOIN Items t ON t.ItemID = r.IDTo ORDER BY 1"));
        // Deck items are tagged #nolearn and note items biology.
        assertEquals(Arrays.asList("Bio:#nolearn", "Cell:biology", "Cells:#nolearn", "Mitochondria make ATP:biology", "Nucleus:biology"), rows(db,
                "SELECT i.Name || ':' || t.TemplateName FROM ItemTags g JOIN Items i ON i.ItemID = g.ItemID"
                        + " JOIN ItemTemplates t ON t.ItemTemplateID = g.ItemTemplateID ORDER BY 1"));
        // The cloze note's item template is named after its deck, Cells.
        assertEquals("Cells", DatabaseUtils.stringForQuery(db, "SELECT TemplateName FROM ItemTemplates t JOIN Items i"
                + " ON i.ItemTemplateID = t.ItemTemplateID WHERE i.Name = 'Mitochondria make ATP'", null));
        // The img reference is replaced by an inline data URI, and cloze 2 is rendered as a
        // highlighted span holding its answer.
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT Description FROM Items WHERE Name = 'Cell'", null).contains("<img src=\"data:image/"));
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT Description FROM Items WHERE Name = 'Mitochondria make ATP'", null)
                .contains("<span data-cloze=\"2\" style=\"background-color:#fef08a\">ATP</span>"));
        // Only the first LearnProgress row is read: it must have CardType 6 and Direction 0, and
        // ReviewLog must hold one row, from the single revlog entry.
        assertEquals("6:0 1", DatabaseUtils.stringForQuery(db, "SELECT CardType || ':' || Direction || ' ' || (SELECT COUNT(*) FROM ReviewLog) FROM LearnProgress", null));
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT Value FROM DiagramProperties WHERE Name = 'dp'", null).contains("\"lcp\":\"anki\""));
        db.close();
    }

    @Test
    public void apkgImportsDecksNotesTagsAndImage() throws Exception {
        assertImported(zip("deck.apkg", "collection.anki2", collection(false), "media", "{\"0\":\"cell.png\"}", "0", PNG));
    }

    @Test
    public void colpkgWithZstdCollectionImportsTheSameWay() throws Exception {
        // Binary media list containing the name cell.png, compressed with Zstd like the
        // collection.
        byte[] media = {0x0A, 0x0A, 0x0A, 0x08, 'c', 'e', 'l', 'l', '.', 'p', 'n', 'g'};
        // The newer package names its collection collection.anki21b and stores it Zstd-compressed;
        // passing the same assertions shows both package kinds import alike.
        assertImported(zip("deck.colpkg", "collection.anki21b", Zstd.compress(collection(true)), "media", Zstd.compress(media), "0", PNG));
    }

    @Test
    public void overlayShapeWithFillNoneLeavesTheImageVisible() {
        Canvas canvas = new Canvas();
        // With fill none, the first oval is drawn with transparent paint and the second with the
        // black stroke colour, so an image under the shape stays visible.
        ImageDataUriInliner.drawShape(canvas, ImageDataUriInliner.newShape(true, 2, 2, 18, 18, "none", "#000000", 2));
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(Color.TRANSPARENT, drawn.getDrawnOval(0).paint.getColor());
        assertEquals(Color.BLACK, drawn.getDrawnOval(1).paint.getColor());
    }

    @Test
    public void packageWithoutCollectionReportsNoCollection() throws Exception {
        try {
            // The package holds only an empty media map, so there is no collection to read; fail()
            // makes the test fail if no ImportException is thrown.
            importInto(new File(context().getCacheDir(), "target.kdb"), importer(zip("empty.apkg", "media", "{}")));
            fail();
        } catch (ImportException e) {
            // The message must equal the app's anki_no_collection string.
            assertEquals(context().getString(R.string.anki_no_collection), e.getMessage());
        }
    }
}
