package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultImportTest {
    @Test
    public void vaultZipGivesNotesFoldersRelationsTagsAndAttachment() throws Exception {
        File zip = AnkiImportTest.zip("Vault.zip",
                "Vault/.obsidian/app.json", "{}",
                "Vault/Notes/Index.md", "See [[Cells|the cells]] ![[cell.png]] #biology",
                "Vault/Notes/Cells.md", "---\ntags: [bio]\n---\n~~old~~ back to [[Notes/Index]]",
                "Vault/cell.png", AnkiImportTest.PNG,
                "Vault/.trash/x.md", "gone");
        NoteGraphImporter.ImportSettings settings = new NoteGraphImporter.ImportSettings();
        settings.folderLabel = "Folder";
        settings.noteLabel = "Note";
        settings.linksLabel = "links to";
        settings.embedsLabel = "embeds";
        settings.containsLabel = "contains";
        File target = new File(AnkiImportTest.context().getCacheDir(), "target.kdb");
        SqliteItemStore store = AnkiImportTest.importInto(target, new NoteGraphImporter(AnkiImportTest.context(),
                new ImportSource(ImportSource.ImportSourceType.OBSIDIAN_ZIP, Uri.fromFile(zip), zip.getName()), settings));
        assertEquals(Arrays.asList(4, 5, 1, 4), Arrays.asList(store.itemCount, store.relationCount, store.attachmentCount, store.tagCount));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(Arrays.asList("Vault:Folder", "Index:Note", "Notes:Folder", "Cells:Note"), AnkiImportTest.rows(db,
                "SELECT i.Name || ':' || TemplateName FROM Items i JOIN ItemTemplates t ON t.ItemTemplateID = i.ItemTemplateID ORDER BY ItemID"));
        assertEquals(Arrays.asList("Cells links to Index", "Index links to Cells", "Notes contains Cells", "Notes contains Index",
                "Vault contains Notes"), AnkiImportTest.rows(db, "SELECT f.Name || ' ' || t.TemplateName || ' ' || o.Name FROM Relations r"
                + " JOIN Items f ON f.ItemID = r.IDFrom JOIN Items o ON o.ItemID = r.IDTo"
                + " JOIN RelationTemplates t ON t.RelationTemplateID = r.RelationTemplateID ORDER BY 1"));
        assertEquals(Arrays.asList("Cells:bio", "Index:biology"), AnkiImportTest.rows(db, "SELECT i.Name || ':' || t.TemplateName"
                + " FROM ItemTags g JOIN Items i ON i.ItemID = g.ItemID JOIN ItemTemplates t ON t.ItemTemplateID = g.ItemTemplateID ORDER BY 1"));
        assertEquals("Index cell.png image/png 69", DatabaseUtils.stringForQuery(db, "SELECT i.Name || ' ' || r.Name || ' ' || r.MimeType"
                + " || ' ' || length(b.Data) FROM ItemAttachments a JOIN Items i ON i.ItemID = a.ItemID JOIN Repository r"
                + " ON r.RecordID = a.RecordID JOIN BigBlob b ON b.BigBlobID = r.DataID", null));
        assertEquals("<html><p>See the cells  #biology</p>\n</html>",
                DatabaseUtils.stringForQuery(db, "SELECT Description FROM Items WHERE Name = 'Index'", null));
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT Description FROM Items WHERE Name = 'Cells'", null).contains("<del>old</del> back to Index"));
        db.close();
    }
}
