/*
 * Exercises SQLiteDataAccess on a fresh copy of the packaged empty knowledge base in every test.
 * It covers items, item templates and tags, relations and relation templates, undo and redo,
 * filtered export, upgrade of an older file layout, and an export/import round trip. Each test
 * copies the asset and opens it through open(), which replaces the shared dao and connection
 * fields, then drives the dao directly. Undoable edits follow the pattern of newItem: begin a
 * transaction, take the next undo step id, make the change, record the step, commit.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.AbstractDataAccess;
import unnamed.ArrayValue;
import unnamed.ConnectionSettings;
import unnamed.ContentRecord;
import unnamed.Item;
import unnamed.ItemTemplate;
import unnamed.JsonPrimitive;
import unnamed.RelationRecord;
import unnamed.RelationTemplate;

/**
 * The data layer on a copy of the asset db/empty.kdb, opened through SQLDroid as JSInterface does.
 */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDataAccessTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both are set by open() and used by every helper; a second open() in the same test sends all
     * later calls to the new file.
     */
    private SQLiteDataAccess dao;
    private Connection connection;

    /**
     * Copies the asset into the files dir under the given name, overwriting any file left there,
     * so every test starts from the same empty database; the copy is returned so a test can alter
     * it before opening.
     */
    private File copyEmpty(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (InputStream in = context.getAssets().open("db/empty.kdb"); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private void open(String name) throws Exception {
        ConnectionSettings settings = new ConnectionSettings();
        // dataDir is the directory copyEmpty writes to, and the URL carries only the file name.
        settings.dataDir = context.getFilesDir().getPath();
        dao = new SQLiteDataAccess((byte) 14);
        connection = dao.openConnection("sqldroid://" + name, settings);
    }

    private Item item(String name, int templateId, String properties) {
        Item item = new Item();
        item.name = name;
        item.description = "about " + name;
        item.templateId = templateId;
        item.properties = properties;
        return item;
    }

    /**
     * Inserts the item as one undoable step and returns its new id; the step id is taken before
     * the insert and recorded after it, and both are committed together in one transaction.
     */
    private int newItem(Item item) {
        dao.beginTransaction(connection);
        int step = dao.nextUndoStepId(connection);
        int id = dao.insertEntryRecord(connection, item);
        dao.addUndoStep(connection, step, "new item", "");
        dao.commitTransaction(connection);
        return id;
    }

    @Test
    public void itemsAndItemTemplatesAreCreatedReadUpdatedAndDeleted() throws Exception {
        copyEmpty("knowledgebase.kdbx");
        open("knowledgebase.kdbx");
        // The template gets templateName Person and a default item name, Someone; the
        // case-insensitive lookup and the unnamed item below rely on both.
        ItemTemplate template = new ItemTemplate();
        template.templateName = "Person";
        template.name = "Someone";
        int templateId = dao.insertItemTemplate(connection, template);
        // Lookup by template name ignores case: stored as Person, found as person.
        assertEquals(templateId, dao.findItemTemplateId(connection, "person"));
        template.id = templateId;
        template.description = "a person";
        dao.updateItemTemplate(connection, template);
        assertEquals("a person", dao.findItemTemplate(connection, templateId).description);
        ArrayValue tags = new ArrayValue();
        tags.add(new JsonPrimitive("Person"));
        tags.add(new JsonPrimitive("Place"));
        // Tag names resolve to item template ids: Person maps to the template just created, and a
        // second call must give the same list, so existing tags are found again rather than
        // duplicated.
        ArrayList<Integer> tagIds = dao.findOrCreateTagIds(connection, tags, false);
        assertEquals(Integer.valueOf(templateId), tagIds.get(0));
        assertEquals(tagIds, dao.findOrCreateTagIds(connection, tags, false));

        // The item's name is empty, so the read back shows it takes the default name Someone from
        // its template.
        Item item = item("", templateId, "{}");
        item.directLinkUrl = "https://example.org";
        item.tagIds = Arrays.asList(templateId);
        int id = newItem(item);
        Item read = dao.findEntryById(connection, id);
        assertEquals("Someone", read.name);
        assertEquals("https://example.org", read.directLinkUrl);
        assertEquals("{}", read.properties);
        assertEquals(Arrays.asList(templateId), read.tagIds);
        // Name lookup ignores case too: the item is named Someone and found as someone.
        assertEquals(id, dao.getIdByName(connection, "someone"));

        read.name = "Ada";
        // After a rename, getIdByName finds the item by its new name, so the name lookup follows
        // the edit.
        dao.saveEntry(connection, read, true);
        assertEquals("Ada", dao.getNameOf(connection, id));
        assertEquals(id, dao.getIdByName(connection, "Ada"));

        // Deleting the template keeps the item but sets its template id to -1, the value used for
        // items without a template.
        dao.deleteItemTemplate(connection, templateId);
        assertNull(dao.findItemTemplate(connection, templateId));
        assertEquals(-1, dao.findEntryById(connection, id).templateId);
        dao.deleteItem(connection, id);
        assertNull(dao.findEntryById(connection, id));
    }

    @Test
    public void relationsAndRelationTemplatesAreCreatedReadUpdatedAndDeleted() throws Exception {
        copyEmpty("knowledgebase.kdbx");
        open("knowledgebase.kdbx");
        // Template id -1 means no template; these two items are the ends of the relation below.
        int from = newItem(item("a", -1, ""));
        int to = newItem(item("b", -1, ""));
        RelationTemplate template = new RelationTemplate();
        template.templateName = "knows";
        template.visibleUpToLevel = 3;
        int templateId = dao.insertRelationTemplate(connection, template);
        // Relation template names are also matched regardless of case.
        assertEquals(templateId, dao.findRelationTemplateId(connection, "KNOWS"));
        template = dao.findRelationTemplate(connection, templateId);
        template.backRelName = "known by";
        dao.updateRelationTemplate(connection, template);
        assertEquals("known by", dao.findRelationTemplate(connection, templateId).backRelName);

        RelationRecord relation = new RelationRecord();
        relation.idFrom = from;
        relation.sequenceFrom = 7;
        relation.idTo = to;
        relation.sequenceTo = 9;
        relation.templateId = templateId;
        // Level 2 differs from the template's level 3, so the read back shows the relation keeps
        // its own value; distinct sequence numbers show each end's sequence is stored separately.
        relation.visibleUpToLevel = 2;
        relation.name = "likes";
        int id = dao.insertEntry(connection, relation);
        RelationRecord read = dao.findRecord(connection, id);
        assertEquals(Arrays.asList(from, 7, to, 9, templateId, 2), Arrays.asList(read.idFrom, read.sequenceFrom, read.idTo, read.sequenceTo, read.templateId, read.visibleUpToLevel));
        // backRelName was never set on the record, so this value comes from its relation template.
        assertEquals("known by", read.backRelName);

        read.name = "loves";
        dao.storeEntry(connection, read);
        assertEquals("loves", dao.findRecord(connection, id).name);
        assertEquals(2, dao.findRecord(connection, id).visibleUpToLevel);

        // archiveEntry with the relation template id removes the template; the relation survives
        // with template id -1 until deleteRelation removes it.
        dao.archiveEntry(connection, templateId);
        assertNull(dao.findRelationTemplate(connection, templateId));
        assertEquals(-1, dao.findRecord(connection, id).templateId);
        dao.deleteRelation(connection, id);
        assertNull(dao.findRecord(connection, id));
    }

    @Test
    public void undoRestoresTheStateBeforeAnEditAndRedoReappliesIt() throws Exception {
        copyEmpty("knowledgebase.kdbx");
        open("knowledgebase.kdbx");
        // Properties start as null so the test can check that undo restores null rather than some
        // other value.
        Item item = item("before", -1, null);
        int id = newItem(item);
        item.id = id;
        item.name = "after";
        item.properties = "{}";
        dao.beginTransaction(connection);
        int step = dao.nextUndoStepId(connection);
        dao.saveEntry(connection, item, true);
        dao.addUndoStep(connection, step, "edit", "");
        dao.commitTransaction(connection);

        dao.beginTransaction(connection);
        dao.undo(connection, "", new String[1]);
        dao.commitTransaction(connection);
        // Undo restores the name, together with its name lookup, and the null properties of the
        // state before the edit.
        assertEquals("before", dao.getNameOf(connection, id));
        assertNull(dao.findEntryById(connection, id).properties);
        assertEquals(id, dao.getIdByName(connection, "before"));

        dao.beginTransaction(connection);
        dao.redo(connection, "", new String[1]);
        dao.commitTransaction(connection);
        assertEquals("{}", dao.findEntryById(connection, id).properties);
        assertEquals(id, dao.getIdByName(connection, "after"));
    }

    @Test
    public void getAllDataFilterPicksItemsByValueAndDate() throws Exception {
        copyEmpty("knowledgebase.kdbx");
        open("knowledgebase.kdbx");
        // Filter keys are read from the ud object inside each item's properties.
        newItem(item("march", -1, "{\"ud\":{\"due\":\"2024-03\",\"n\":1}}"));
        newItem(item("june", -1, "{\"ud\":{\"due\":\"2024-06-01 00:00\",\"n\":2}}"));
        newItem(item("may", -1, "{\"ud\":{\"due\":\"2024-05-31T23:59\",\"n\":2}}"));
        newItem(item("none", -1, "{}"));
        // An and of two conditions: due between 2024 and 2024-06-01, and n equal to 2. march has n
        // 1 and none has neither key; june has n 2 but its due of 2024-06-01 00:00 falls outside
        // the range; may, due 2024-05-31T23:59 with n 2, is the only match.
        String filter = "{\"op\":\"and\",\"c\":[{\"k\":\"due\",\"op\":\"between\",\"v\":[\"2024\",\"2024-06-01\"]},{\"k\":\"n\",\"v\":2}]}";
        AbstractDataAccess.KnowledgeBase data = new unnamed.JsonCodec().fromJson(AbstractDataAccess.getAllData(dao, connection, filter), AbstractDataAccess.KnowledgeBase.class);
        assertEquals(1, data.items.size());
        assertEquals("may", data.items.get(0).name);
    }

    @Test
    public void anOlderFileIsUpgradedToVersion5() throws Exception {
        File file = copyEmpty("knowledgebase.kdbx");
        // Rebuilds the copy in an older layout: a Repository table with a Deleted flag and without
        // the newer columns, no tag tables, and dbvers 2.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE Repository");
        old.execSQL("CREATE TABLE Repository(RecordID INTEGER PRIMARY KEY, DataID INTEGER, ContentID INTEGER, SmallPreviewImgID INTEGER, LargePreviewImgID INTEGER, DataType TEXT, MimeType TEXT, Name TEXT, Description TEXT, URI TEXT, Properties TEXT, Deleted INTEGER)");
        old.execSQL("INSERT INTO Repository VALUES(1, -1, -1, -1, -1, 'txt', 'text/plain', 'kept', '', 'u1', '', 0)");
        // Rows 2 and 4 are flagged deleted; row 5 has a NULL small preview id where the others use
        // -1.
        old.execSQL("INSERT INTO Repository VALUES(2, -1, -1, -1, -1, 'txt', 'text/plain', 'gone', '', 'u2', '', 1)");
        old.execSQL("INSERT INTO Repository VALUES(4, -1, -1, -1, -1, 'txt', 'text/plain', 'gone too', '', 'u4', '', 1)");
        old.execSQL("INSERT INTO Repository VALUES(5, -1, -1, NULL, -1, 'txt', 'text/plain', 'no preview', '', 'u5', '', 0)");
        old.execSQL("DROP TABLE ItemTags");
        old.execSQL("DROP TABLE RelationTags");
        old.execSQL("UPDATE Properties SET Value='2' WHERE Name='dbvers'");
        old.close();

        open("knowledgebase.kdbx");
        assertEquals("5", dao.getProperty(connection, "dbvers"));
        // Opening ran the upgrade: only the two rows not flagged deleted remain, and they keep
        // their ids 1 and 5, found again by URI.
        assertEquals(Integer.valueOf(2), dao.getDatabaseStatistics(connection).get("repository_entries"));
        assertEquals(1, dao.findRecordIdByUri(connection, "u1"));
        assertEquals(5, dao.findRecordIdByUri(connection, "u5"));
        assertEquals(true, dao.hasTagTables(connection));

        // Deleting the record whose preview id is NULL can be undone.
        dao.beginTransaction(connection);
        int step = dao.nextUndoStepId(connection);
        dao.deleteRecord(connection, 5);
        dao.addUndoStep(connection, step, "delete", "");
        dao.commitTransaction(connection);
        dao.beginTransaction(connection);
        dao.undo(connection, "", new String[1]);
        dao.commitTransaction(connection);
        assertEquals(5, dao.findRecordIdByUri(connection, "u5"));
    }

    @Test
    public void importDataOfGetAllDataIntoAnEmptyFileGivesTheSameData() throws Exception {
        // The source gets one of each kind of data: an item template used as a tag, a tagged item
        // with ud properties, a plain item, a relation template with a tagged relation, and an
        // html content record attached to both item and relation.
        copyEmpty("knowledgebase.kdbx");
        open("knowledgebase.kdbx");
        ItemTemplate template = new ItemTemplate();
        template.templateName = "Topic";
        int templateId = dao.insertItemTemplate(connection, template);
        Item tagged = item("a", templateId, "{\"ud\":{\"x\":1}}");
        tagged.tagIds = Arrays.asList(templateId);
        int from = newItem(tagged);
        int to = newItem(item("b", -1, ""));
        RelationTemplate relationTemplate = new RelationTemplate();
        relationTemplate.templateName = "part of";
        RelationRecord relation = new RelationRecord();
        relation.idFrom = from;
        relation.idTo = to;
        relation.sequenceTo = 20;
        relation.templateId = dao.insertRelationTemplate(connection, relationTemplate);
        relation.tagIds = Arrays.asList(relation.templateId);
        int relationId = dao.insertEntry(connection, relation);
        ContentRecord note = new ContentRecord();
        note.name = "note";
        note.mimeType = "text/html";
        note.dataType = "html";
        note.data = "<p>hi</p>".getBytes("UTF-8");
        int recordId = dao.insertRecord(connection, note);
        // The flag is false when attaching to an item id and true for the relation id.
        AbstractDataAccess.attachRecord(dao, connection, recordId, from, false, "attach", "");
        AbstractDataAccess.attachRecord(dao, connection, recordId, relationId, true, "attach", "");
        String exported = AbstractDataAccess.getAllData(dao, connection, "");

        // A second fresh copy is opened, which switches dao and connection to it, so the import
        // goes into an empty database.
        copyEmpty("imported.kdbx");
        open("imported.kdbx");
        // importData returns 1 here, and exporting again must give exactly the same string, so the
        // round trip loses or changes nothing in the export.
        assertEquals("1", AbstractDataAccess.importData(dao, connection, exported, "import", ""));
        assertEquals(exported, AbstractDataAccess.getAllData(dao, connection, ""));
    }
}
