/*
 * Runs JSInterface.processAction end to end inside a MainActivity built by Robolectric. Each test
 * sends JSON requests through act or obj, then checks both the answer text and the rows the
 * request left behind, which rows reads straight from JSInterface's static connection. Ids
 * returned under keys such as "i", "r" or "a" feed later requests, so the order of requests within
 * a test matters. Before each test the modified flag is cleared, so a test can tell whether a
 * later action set it again through the activity's settings.
 */
package de.fendador.knowledgebasebuilder.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's data actions through JSInterface.processAction, on the empty knowledge base the app
 * copies from its assets at start: each answer is checked against the rows of the file.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessActionTest {

    /**
     * Built again before every test; its settings hold the "modified" flag and the interface scale
     * factor that the checks read.
     */
    private MainActivity activity;
    private JSInterface js;

    @Before
    public void openTheEmptyKnowledgeBase() {
        // setup() drives the activity through create, start and resume, so its jsInterface field
        // is ready to use afterwards.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = activity.jsInterface;
        // This must run before any action, because processAction and rows both work on the static
        // JSInterface.connection it opens.
        js.openDatabaseAtStartup();
        // Clears the flag so that a later assertTrue(modified()) reflects only this test's
        // actions; tests that check one particular action call setModified(false) again just
        // before it.
        js.setModified(false);
    }

    /** Sends a request as the page does; single quotes stand for double quotes. */
    private String act(String request) {
        // Every single quote is replaced, so no name sent through act may contain one. Nested JSON
        // written as \\' becomes \" and so stays an escaped quote inside the outer string. For
        // example {'action':'map'} is sent as {"action":"map"}.
        return js.processAction(request.replace('\'', '"'));
    }

    /**
     * Throws JSONException when an action answers with a bare number, string or array, so those
     * answers are checked through act instead.
     */
    private JSONObject obj(String request) throws JSONException {
        return new JSONObject(act(request));
    }

    /** The rows of a query on the opened file: columns joined by "|", rows by ";". */
    private String rows(String sql) throws SQLException {
        Statement statement = JSInterface.connection.createStatement();
        ResultSet set = statement.executeQuery(sql);
        StringBuilder text = new StringBuilder();
        while (set.next()) {
            // The separator goes only between rows, so an empty result gives "" and a single row
            // carries no ';'.
            if (text.length() > 0) text.append(';');
            for (int i = 1; i <= set.getMetaData().getColumnCount(); i++) {
                if (i > 1) text.append('|');
                // A SQL NULL is appended as the text "null", which the relation test expects for a
                // relation that has no template.
                text.append(set.getString(i));
            }
        }
        // Closing the statement also closes its ResultSet, as JDBC requires.
        statement.close();
        return text.toString();
    }

    private boolean modified() {
        // Defaults to false when the key has never been written.
        return activity.getSettings().getBoolean("modified", false);
    }

    private int newItem(String name) throws JSONException {
        // Creates an item with only a name and no link, and returns its new id from "i".
        return obj("{'action':'newitem','itemname':'" + name + "'}").getInt("i");
    }

    @Test
    public void readActionsAnswerWhatTheFileHolds() throws Exception {
        int person = obj("{'action':'newitemtemplate','itemtemplatename':'Person'}").getInt("i");
        int alice = obj("{'action':'newitem','itemname':'Alice','itemdescription':'first','itemtemplatename':'Person',"
                + "'itemproperties':'{\\'ud\\':{\\'x\\':1}}','textnotehtml':'<b>hi</b>'}").getInt("i");
        // Passing 'id' links the new item to Alice. The answer gives Bob's id in "i" and the
        // relation's id in "r", and the relation runs from Alice to Bob, as getrelation confirms
        // below.
        JSONObject made = obj("{'action':'newitem','id':" + alice + ",'itemname':'Bob','relationname':'knows',"
                + "'relationbackrelname':'known by','relationtemplatename':'friend'}");
        int bob = made.getInt("i");
        int knows = made.getInt("r");
        // The newitem call above created the 'friend' template; the table holds exactly one row,
        // so the text parses as a single id.
        int friend = Integer.parseInt(rows("SELECT RelationTemplateID FROM RelationTemplates"));

        JSONObject all = obj("{'action':'getalldata'}");
        assertEquals("Alice;Bob", rows("SELECT Name FROM Items ORDER BY ItemID"));
        assertEquals("Alice", all.getJSONArray("items").getJSONObject(0).getString("name"));
        assertEquals("Bob", all.getJSONArray("items").getJSONObject(1).getString("name"));
        assertEquals(knows, all.getJSONArray("relations").getJSONObject(0).getInt("id"));
        // The filter matches Alice, whose properties hold x:1 under ud. Bob is left out, and with
        // him the single relation.
        JSONObject picked = obj("{'action':'getalldata','jsonfilter':'{\\'k\\':\\'x\\',\\'v\\':1}'}");
        assertEquals(1, picked.getJSONArray("items").length());
        assertEquals(0, picked.getJSONArray("relations").length());

        // The map is centred on Alice. "i" lists items with names in "n", "r" lists relations with
        // labels in "l", and "it" lists item templates with names in "tn".
        JSONObject map = obj("{'action':'map','id':" + alice + "}");
        assertEquals("Alice", map.getJSONArray("i").getJSONObject(0).getString("n"));
        assertEquals("Bob", map.getJSONArray("i").getJSONObject(1).getString("n"));
        assertEquals("knows", map.getJSONArray("r").getJSONObject(0).getString("l"));
        assertEquals("Person", map.getJSONArray("it").getJSONObject(0).getString("tn"));
        // a page's text note is the record of its first html attachment
        String note = rows("SELECT RecordID FROM Repository");
        act("{'action':'attachrecord','id':" + note + ",'itemid':" + bob + "}");
        JSONObject bobMap = obj("{'action':'map','id':" + bob + "}");
        assertEquals(note, bobMap.getJSONArray("i").getJSONObject(0).getString("a"));
        assertEquals("<b>hi</b>", bobMap.getJSONObject("a").getString("h"));

        JSONObject tip = obj("{'action':'tooltip','id':" + alice + "}");
        assertEquals("Alice", tip.getString("n"));
        assertEquals("first", tip.getString("t"));
        // Asked from Alice's side, reltip gives the forward name. Asked from Bob's side on the
        // next line, it gives the back name, and "nf" is the idfrom that was passed.
        assertEquals("knows", obj("{'action':'reltip','id':" + knows + ",'idfrom':" + alice + ",'idto':" + bob + "}").getString("nr"));
        JSONObject back = obj("{'action':'reltip','id':" + knows + ",'idfrom':" + bob + ",'idto':" + alice + "}");
        assertEquals("Bob", back.getString("nf"));
        assertEquals("known by", back.getString("nr"));

        JSONObject item = obj("{'action':'getitem','id':" + alice + "}");
        assertEquals("Alice", item.getString("n"));
        assertEquals("Person", item.getString("tn"));
        assertEquals("Person", obj("{'action':'getitemtemplate','id':" + person + "}").getString("tn"));
        // "fr" and "to" hold the end item ids, "b" the back name and "tn" the template name.
        JSONObject relation = obj("{'action':'getrelation','id':" + knows + "}");
        assertEquals(alice, relation.getInt("fr"));
        assertEquals(bob, relation.getInt("to"));
        assertEquals("known by", relation.getString("b"));
        assertEquals("friend", relation.getString("tn"));
        assertEquals("friend", obj("{'action':'getrelationtemplate','id':" + friend + "}").getString("tn"));
        // The answer is compared as exact text: an array of id and name pairs for the items that
        // use the template.
        assertEquals("[{\"i\":" + alice + ",\"n\":\"Alice\"}]", act("{'action':'getitemsincategory','id':" + person + "}"));
        // queryitems takes the same filter form as getalldata's jsonfilter, but under the key
        // 'filter', and answers under "i".
        JSONArray found = obj("{'action':'queryitems','filter':'{\\'k\\':\\'x\\',\\'v\\':1}'}").getJSONArray("i");
        assertEquals(1, found.length());
        assertEquals("Alice", found.getJSONObject(0).getString("n"));
    }

    @Test
    public void itemsAreMadeChangedAndDeleted() throws Exception {
        JSONObject made = obj("{'action':'newitem','itemname':'Alice','itemdescription':'first','itemtemplatename':'Person',"
                + "'itemtags':'[\\'vip\\']','textnotehtml':'<b>note</b>','textnotetext':'note','undotext':'New item'}");
        int alice = made.getInt("i");
        // "r" is -1 because no 'id' was given, so no relation was made.
        assertEquals(-1, made.getInt("r"));
        assertTrue(modified());
        assertEquals("Alice|first|Person", rows("SELECT i.Name, i.Description, t.TemplateName FROM Items i"
                + " JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID"));
        assertEquals("vip", rows("SELECT t.TemplateName FROM ItemTags g JOIN ItemTemplates t ON g.ItemTemplateID=t.ItemTemplateID"));
        // The id in "a" is the Repository RecordID. The note is stored as text/html, but its
        // BigText holds textnotetext ('note'), not the html.
        assertEquals(made.getInt("a") + "|text/html|note", rows("SELECT r.RecordID, r.MimeType, x.Data FROM ItemAttachments a"
                + " JOIN Repository r ON a.RecordID=r.RecordID JOIN BigText x ON r.ContentID=x.BigTextID WHERE a.ItemID=" + alice));

        // Only the fields that are sent change, so the description stays 'first'. The answer
        // {"a":-1} reports that the text note was left alone.
        assertEquals("{\"a\":-1}", act("{'action':'updateitem','id':" + alice + ",'itemname':'Alicia','itemdirectlinkurl':'http://a'}"));
        assertEquals("Alicia|first|http://a", rows("SELECT Name, Description, DirectLinkURL FROM Items"));

        int bob = newItem("Bob");
        // ids and itemproperties are paired by position: Alice gets {} and Bob gets {"p":2}.
        assertEquals("1", act("{'action':'updateitems','ids':[" + alice + "," + bob + "],'itemproperties':['{}','{\\'p\\':2}']}"));
        assertEquals("Alicia|{};Bob|{\"p\":2}", rows("SELECT Name, Properties FROM Items ORDER BY ItemID"));
        // text note -2 removes the item's own html attachment, found by attachment id
        act("{'action':'attachrecord','id':" + made.getInt("a") + ",'itemid':" + bob + "}");
        int carol = obj("{'action':'newitem','itemname':'Carol','textnotehtml':'<i>c</i>'}").getInt("i");
        assertEquals("{\"a\":-2}", act("{'action':'updateitem','id':" + carol + ",'textnoterecordid':-2}"));
        // Carol's attachment row is gone, while the links from Alice and Bob to the shared record
        // remain.
        assertEquals(alice + ";" + bob, rows("SELECT ItemID FROM ItemAttachments ORDER BY ItemID"));

        js.setModified(false);
        // deleteitem answers "1" and sets the modified flag.
        assertEquals("1", act("{'action':'deleteitem','id':" + alice + "}"));
        assertTrue(modified());
        assertEquals("Bob;Carol", rows("SELECT Name FROM Items ORDER BY ItemID"));
    }

    @Test
    public void itemTemplatesAreMadeOnceRenamedAndDeleted() throws Exception {
        int person = obj("{'action':'newitemtemplate','itemtemplatename':'Person','name':'P','description':'people'}").getInt("i");
        assertEquals("Person|P|people", rows("SELECT TemplateName, Name, Description FROM ItemTemplates WHERE ItemTemplateID=" + person));
        // Asking again for an existing template name returns the existing id instead of adding a
        // row, as the count on the next line shows.
        assertEquals(person, obj("{'action':'newitemtemplate','itemtemplatename':'Person'}").getInt("i"));
        assertEquals("1", rows("SELECT COUNT(*) FROM ItemTemplates"));
        // Both a template name and an id are given here; the stored item carries that id.
        int alice = obj("{'action':'newitem','itemname':'Alice','itemtemplatename':'Person','itemtemplateid':" + person + "}").getInt("i");
        assertEquals(String.valueOf(person), rows("SELECT ItemTemplateID FROM Items WHERE ItemID=" + alice));

        assertEquals("1", act("{'action':'updateitemtemplate','id':" + person + ",'itemtemplatename':'People'}"));
        assertEquals("People", rows("SELECT TemplateName FROM ItemTemplates"));

        assertEquals("1", act("{'action':'deleteitemtemplate','id':" + person + "}"));
        assertEquals("", rows("SELECT * FROM ItemTemplates"));
        // Deleting the template keeps its items and sets their ItemTemplateID to -1.
        assertEquals("-1", rows("SELECT ItemTemplateID FROM Items"));
    }

    @Test
    public void relationsAreMadeChangedSortedAndDeleted() throws Exception {
        int alice = newItem("Alice");
        int bob = newItem("Bob");
        int carol = newItem("Carol");
        // newrelation answers with the target item in "i" and the new relation in "r".
        JSONObject knows = obj("{'action':'newrelation','idfrom':" + alice + ",'idto':" + bob
                + ",'relationname':'knows','relationtemplatename':'friend'}");
        assertEquals(bob, knows.getInt("i"));
        int r1 = knows.getInt("r");
        // The target is given by name through 'nameto' and resolves to the existing Carol. No
        // template is named, so the LEFT JOIN below yields null.
        JSONObject likes = obj("{'action':'newrelation','idfrom':" + alice + ",'nameto':'Carol','relationname':'likes'}");
        assertEquals(carol, likes.getInt("i"));
        int r2 = likes.getInt("r");
        assertEquals(r1 + "|" + alice + "|" + bob + "|knows|friend;" + r2 + "|" + alice + "|" + carol + "|likes|null",
                rows("SELECT r.RelationID, r.IDFrom, r.IDTo, r.Name, t.TemplateName FROM Relations r"
                        + " LEFT JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID ORDER BY r.RelationID"));

        assertEquals("1", act("{'action':'updaterelation','id':" + r1 + ",'relationname':'trusts','relationbackrelname':'trusted by'}"));
        assertEquals("trusts|trusted by", rows("SELECT Name, BackRelName FROM Relations WHERE RelationID=" + r1));
        // An update that carries only 'idto' moves the relation's target and leaves its name
        // alone.
        assertEquals("1", act("{'action':'updaterelation','id':" + r2 + ",'idto':" + bob + "}"));
        assertEquals(String.valueOf(bob), rows("SELECT IDTo FROM Relations WHERE RelationID=" + r2));

        // Points r2 back at Carol, so the two relations from Alice end at different items before
        // sorting.
        act("{'action':'updaterelation','id':" + r2 + ",'idto':" + carol + "}");
        js.setModified(false);
        assertEquals("1", act("{'action':'sortrelations','id':" + alice + ",'descending':1}"));
        assertTrue(modified());
        // SequenceFrom holds the order among the relations that leave the same item; with
        // descending set, r2 comes before r1.
        assertEquals(r2 + ";" + r1, rows("SELECT RelationID FROM Relations WHERE IDFrom=" + alice + " ORDER BY SequenceFrom"));
        // Without 'descending' the sort is ascending and puts r1 first again.
        act("{'action':'sortrelations','id':" + alice + "}");
        assertEquals(r1 + ";" + r2, rows("SELECT RelationID FROM Relations WHERE IDFrom=" + alice + " ORDER BY SequenceFrom"));

        assertEquals("1", act("{'action':'deleterelation','id':" + r1 + "}"));
        assertEquals(String.valueOf(r2), rows("SELECT RelationID FROM Relations"));
    }

    @Test
    public void relationTemplatesAreMadeOnceRenamedAndDeleted() throws Exception {
        int parent = obj("{'action':'newrelationtemplate','relationtemplatename':'parent','name':'parent of','backrelname':'child of'}").getInt("i");
        assertEquals("parent|parent of|child of", rows("SELECT TemplateName, Name, BackRelName FROM RelationTemplates WHERE RelationTemplateID=" + parent));
        // Just as with item templates, the same name gives back the existing id, so the table
        // keeps one row.
        assertEquals(parent, obj("{'action':'newrelationtemplate','relationtemplatename':'parent'}").getInt("i"));
        assertEquals("1", rows("SELECT COUNT(*) FROM RelationTemplates"));

        assertEquals("1", act("{'action':'updaterelationtemplate','id':" + parent + ",'relationtemplatename':'Parent'}"));
        assertEquals("Parent", rows("SELECT TemplateName FROM RelationTemplates"));
        int alice = newItem("Alice");
        int bob = newItem("Bob");
        // The relation names the template by its new name, 'Parent', and is stored with the
        // template's original id.
        int r = obj("{'action':'newrelation','idfrom':" + alice + ",'idto':" + bob + ",'relationtemplatename':'Parent'}").getInt("r");
        assertEquals(String.valueOf(parent), rows("SELECT RelationTemplateID FROM Relations WHERE RelationID=" + r));

        assertEquals("1", act("{'action':'deleterelationtemplate','id':" + parent + "}"));
        assertEquals("", rows("SELECT * FROM RelationTemplates"));
        // Deleting the template keeps its relations and sets their RelationTemplateID to -1.
        assertEquals("-1", rows("SELECT RelationTemplateID FROM Relations"));
    }

    @Test
    public void attachmentsAndRepositoryRecordsAreStoredListedAndRemoved() throws Exception {
        int alice = newItem("Alice");
        int bob = newItem("Bob");
        // jsonimagedata is a JSON string holding the item in 'i', the data type in 'dt', the mime
        // type in 'mt', the content in 'id' and the name in 'n'. The next check reads back what
        // was stored.
        act("{'action':'importimage','jsonimagedata':'{\\'i\\':" + alice + ",\\'dt\\':\\'txt\\',\\'mt\\':\\'text/plain\\',"
                + "\\'id\\':\\'aGVsbG8gd29ybGQ=\\',\\'n\\':\\'greeting\\'}'}");
        String record = rows("SELECT RecordID FROM Repository");
        assertEquals("greeting|txt|hello world", rows("SELECT r.Name, r.DataType, x.Data FROM Repository r JOIN BigText x ON r.ContentID=x.BigTextID"));
        // attachments answers a bare array; each entry gives the record's name in "n" and its id
        // in "r".
        JSONObject listed = new JSONArray(act("{'action':'attachments','id':" + alice + "}")).getJSONObject(0);
        assertEquals("greeting", listed.getString("n"));
        assertEquals(record, listed.getString("r"));

        // attachrecord answers the new AttachmentID as a bare number.
        int attached = Integer.parseInt(act("{'action':'attachrecord','id':" + record + ",'itemid':" + bob + "}"));
        assertEquals(bob + "|" + record, rows("SELECT ItemID, RecordID FROM ItemAttachments WHERE AttachmentID=" + attached));
        act("{'action':'importimage','jsonimagedata':'{\\'i\\':" + bob + ",\\'dt\\':\\'txt\\',\\'mt\\':\\'text/plain\\',"
                + "\\'id\\':\\'Ynll\\',\\'n\\':\\'Q3\\'}'}");
        // Selects Bob's attachment from the second import, the one that is not the link just made.
        String second = rows("SELECT AttachmentID FROM ItemAttachments WHERE ItemID=" + bob + " AND AttachmentID<>" + attached);
        // updateattachments sets Sequence by position in 'sortedids', so 'second' comes first.
        assertEquals("1", act("{'action':'updateattachments','sortedids':[" + second + "," + attached + "]}"));
        assertEquals(second + ";" + attached, rows("SELECT AttachmentID FROM ItemAttachments WHERE ItemID=" + bob + " ORDER BY Sequence"));

        // by name: "Q3", then "greeting"
        JSONObject entry = obj("{'action':'listrepository'}").getJSONArray("e").getJSONObject(1);
        assertEquals("greeting", entry.getString("n"));
        // "a" lists the record's attachments: one to Alice from the import and one to Bob from
        // attachrecord.
        assertEquals(2, entry.getJSONArray("a").length());

        // repository writes the record's content to a file and answers the file's path in "f".
        String file = obj("{'action':'repository','id':" + record + "}").getString("f");
        assertEquals("hello world", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
        // a title shorter than the three characters of a temporary file's prefix
        file = obj("{'action':'repository','id':" + rows("SELECT RecordID FROM Repository WHERE Name='Q3'") + "}").getString("f");
        assertEquals("bye", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));

        // Removing an attachment leaves its record in Repository.
        assertEquals("1", act("{'action':'deleteattachment','id':" + attached + "}"));
        assertEquals("", rows("SELECT * FROM ItemAttachments WHERE AttachmentID=" + attached));
        // After the 'greeting' record is deleted, only Q3 remains.
        assertEquals("1", act("{'action':'deleterepositoryrecord','id':" + record + "}"));
        assertEquals("Q3", rows("SELECT Name FROM Repository"));
    }

    @Test
    public void undoTakesBackAStepAndRedoDoesItAgain() throws Exception {
        // getnextundopos answers a bare number, which one recorded step raises by one.
        int before = Integer.parseInt(act("{'action':'getnextundopos'}"));
        newItem("Alice");
        assertEquals(before + 1, Integer.parseInt(act("{'action':'getnextundopos'}")));
        act("{'action':'undoredo','undo':1,'steps':1}");
        assertEquals("", rows("SELECT Name FROM Items"));
        act("{'action':'undoredo','undo':0,'steps':1}");
        assertEquals("Alice", rows("SELECT Name FROM Items"));
    }

    @Test
    public void searchesAnswerSuggestionsAndPages() throws Exception {
        int alice = newItem("Alice Smith");
        newItem("Bob");
        act("{'action':'newitemtemplate','itemtemplatename':'Person'}");
        act("{'action':'importimage','jsonimagedata':'{\\'i\\':" + alice + ",\\'dt\\':\\'txt\\',\\'mt\\':\\'text/plain\\',"
                + "\\'id\\':\\'aGVsbG8gd29ybGQ=\\',\\'n\\':\\'greeting\\'}'}");

        assertEquals("{\"h\":[{\"i\":" + alice + ",\"n\":\"\\u003cspan class\\u003d\\\"searchhit\\\"\\u003eAli\\u003c/span\\u003ece Smith\","
                + "\"v\":\"Alice Smith\"}],\"n\":0}", act("{'action':'search','search':'ali'}"));
        JSONObject template = obj("{'action':'searchtemplate','search':'ers'}").getJSONArray("h").getJSONObject(0);
        assertEquals("P<span class=\"searchhit\">ers</span>on", template.getString("n"));
        // searchdata finds Alice through her attachment's content, again ignoring case ('World'
        // matches "hello world"), and returns that content in "c".
        JSONObject pages = obj("{'action':'searchdata','searchterms':['World']}");
        assertEquals(1, pages.getJSONArray("i").length());
        JSONObject page = pages.getJSONArray("i").getJSONObject(0);
        assertEquals(alice, page.getInt("i"));
        assertEquals("hello world", page.getJSONArray("a").getJSONObject(0).getString("c"));
    }

    @Test
    public void statisticsAndDatabaseIdComeFromTheFile() throws Exception {
        newItem("Alice");
        newItem("Bob");
        JSONObject statistics = obj("{'action':'getdatabasestatistics'}");
        // "ic" is the item count and must match the rows actually in Items.
        assertEquals(Integer.parseInt(rows("SELECT COUNT(*) FROM Items")), statistics.getInt("ic"));

        // getdatabaseid answers a JSON string literal; wrapping it in [ ] lets JSONArray parse it.
        String id = new JSONArray("[" + act("{'action':'getdatabaseid'}") + "]").getString(0);
        assertEquals(id, rows("SELECT Value FROM Properties WHERE Name='_database_id'"));
        assertEquals("\"" + id + "\"", act("{'action':'getdatabaseid'}"));
        js.setModified(false);
        // The reset stores a new id in Properties, but without 'updatemodifiedflag' it leaves the
        // modified flag false.
        String reset = new JSONArray("[" + act("{'action':'getdatabaseid','resetdatabaseid':1}") + "]").getString(0);
        assertFalse(id.equals(reset));
        assertFalse(modified());
        assertEquals(reset, rows("SELECT Value FROM Properties WHERE Name='_database_id'"));
        act("{'action':'getdatabaseid','resetdatabaseid':1,'updatemodifiedflag':1}");
        assertTrue(modified());
    }

    @Test
    public void diagramPropertiesAndLearningAreStoredAndReadBack() throws Exception {
        assertEquals("1", act("{'action':'setdiagramproperty','name':'bookmarks','value':'[7]'}"));
        assertEquals("[7]", rows("SELECT Value FROM DiagramProperties WHERE Name='bookmarks'"));
        newItem("Alice");
        // A map request with 'bookmarks' returns the stored diagram property in "bm".
        assertEquals("[7]", obj("{'action':'map','bookmarks':1}").getString("bm"));

        // Both lists are JSON text of row arrays, and the answer counts the stored progress rows
        // ("r") and review rows ("n"). Positions map to columns, as the next two checks show: in
        // the progress row, 0 is TargetType, 5 TargetID, 2 State, 3.5 Stability, 4.5 Difficulty
        // and 100 Due; in the review row, 3 is Rating and the last value, 90, is ReviewedAt.
        assertEquals("{\"r\":1,\"n\":1}", act("{'action':'setlearnprogress','progress':'[[0,5,0,0,2,3.5,4.5,100,90,1,0,2.5]]',"
                + "'reviews':'[[0,5,0,0,3,2,100,3.5,4.5,1,2.5,500,90]]'}"));
        assertEquals("0|5|2|3.5|4.5|100", rows("SELECT TargetType, TargetID, State, Stability, Difficulty, Due FROM LearnProgress"));
        assertEquals("5|3|90", rows("SELECT TargetID, Rating, ReviewedAt FROM ReviewLog"));
        JSONObject progress = obj("{'action':'getlearnprogress'}");
        assertEquals(1, progress.getInt("r"));
        assertEquals(5, progress.getJSONArray("p").getJSONArray(0).getInt(1));
        // The one stored review is returned under "v".
        JSONObject reviews = obj("{'action':'getlearnreviews','since':'0'}");
        assertEquals(1, reviews.getJSONArray("v").length());
    }

    @Test
    public void importedDataAddsRowsAndShrinkKeepsThem() throws Exception {
        int alice = newItem("Alice");
        obj("{'action':'newitem','id':" + alice + ",'itemname':'Bob','relationname':'knows'}");
        String all = act("{'action':'getalldata'}");
        js.setModified(false);
        // The request is built with JSONObject rather than act, so the exported JSON inside
        // 'jsondata' is escaped properly and no quote in it is rewritten.
        assertEquals("1", js.processAction(new JSONObject().put("action", "importdata").put("jsondata", all).toString()));
        assertTrue(modified());
        // Import adds copies with new ids instead of merging, so each name and each 'knows'
        // relation now appears twice.
        assertEquals("Alice;Bob;Alice;Bob", rows("SELECT Name FROM Items ORDER BY ItemID"));
        assertEquals("2", rows("SELECT COUNT(*) FROM Relations WHERE Name='knows'"));

        // no file of the user's yet: shrinking marks the knowledge base modified instead of saving it
        js.setModified(false);
        assertEquals("1", act("{'action':'shrinkdatabase'}"));
        assertTrue(modified());
        // Shrinking keeps all four items.
        assertEquals("4", rows("SELECT COUNT(*) FROM Items"));
    }

    @Test
    public void userInterfaceScaleIsStored() {
        // The action answers "0" and stores the factor as a float setting.
        assertEquals("0", act("{'action':'setuserinterfacescalefact','scalefact':'1.5'}"));
        assertEquals(1.5f, activity.getSettings().getFloat("userinterfacescalefact", 0), 0);
    }

    @Test
    public void deletingAnItemTakesItsRelationsAttachmentsAndTagsButNotTheRecords() throws Exception {
        int alice = obj("{'action':'newitem','itemname':'Alice','itemtags':'[\\'vip\\']','textnotehtml':'<b>a</b>'}").getInt("i");
        // The relation from Alice to Bob gets the tag 'close', so RelationTags has a row for the
        // deletion to remove.
        JSONObject made = obj("{'action':'newitem','id':" + alice + ",'itemname':'Bob','relationname':'knows','relationtags':'[\\'close\\']'}");
        int bob = made.getInt("i");
        int carol = newItem("Carol");
        // This relation does not touch Alice and must survive the deletion.
        act("{'action':'newrelation','idfrom':" + bob + ",'idto':" + carol + ",'relationname':'knows'}");
        String record = rows("SELECT RecordID FROM Repository");
        // With 'isrelation':1, 'itemid' names a relation, so the note record is attached to the
        // Alice–Bob relation.
        act("{'action':'attachrecord','id':" + record + ",'itemid':" + made.getInt("r") + ",'isrelation':1}");
        assertEquals("1", rows("SELECT COUNT(*) FROM RelationAttachments"));

        act("{'action':'deleteitem','id':" + alice + "}");
        assertEquals("Bob;Carol", rows("SELECT Name FROM Items ORDER BY ItemID"));
        // Only the relation that did not involve Alice is left.
        assertEquals(bob + "|" + carol, rows("SELECT IDFrom, IDTo FROM Relations"));
        assertEquals("", rows("SELECT * FROM ItemAttachments"));
        assertEquals("", rows("SELECT * FROM RelationAttachments"));
        assertEquals("", rows("SELECT * FROM ItemTags") + rows("SELECT * FROM RelationTags"));
        // The record that was attached to both Alice and the deleted relation stays in Repository.
        assertEquals(record, rows("SELECT RecordID FROM Repository"));
    }

    @Test
    public void searchPutsNamesStartingWithTheWordFirstThenWordsInsideNames() throws Exception {
        int giant = newItem("Giant Ant");
        newItem("Pants");
        int antelope = newItem("Antelope");
        // Matching ignores case. Antelope, whose name starts with the word, comes first; "Giant
        // Ant", where the word starts inside the name, comes second; "Pants" is not a hit.
        JSONArray hits = obj("{'action':'search','search':'ANT'}").getJSONArray("h");
        assertEquals(2, hits.length());
        assertEquals(antelope, hits.getJSONObject(0).getInt("i"));
        assertEquals(giant, hits.getJSONObject(1).getInt("i"));
        assertEquals("Giant <span class=\"searchhit\">Ant</span>", hits.getJSONObject(1).getString("n"));
        // no name holds "antx": the word loses its last letter until something is found
        assertEquals(2, obj("{'action':'search','search':'antx'}").getJSONArray("h").length());

        act("{'action':'newitemtemplate','itemtemplatename':'Zoo person'}");
        act("{'action':'newitemtemplate','itemtemplatename':'Person'}");
        JSONArray templates = obj("{'action':'searchtemplate','search':'PERSON'}").getJSONArray("h");
        // The highlight keeps the name's own case, and the exact name 'Person' comes before 'Zoo
        // person'.
        assertEquals("<span class=\"searchhit\">Person</span>", templates.getJSONObject(0).getString("n"));
        assertEquals("Zoo <span class=\"searchhit\">person</span>", templates.getJSONObject(1).getString("n"));
    }

    @Test
    public void combinedStepsAreUndoneAndRedoneTogether() throws Exception {
        int first = Integer.parseInt(act("{'action':'getnextundopos'}"));
        int alice = newItem("Alice");
        act("{'action':'updateitem','id':" + alice + ",'itemname':'Alicia'}");
        newItem("Bob");
        // Merges every step from 'first' up to now (the new item, its rename and Bob) into one
        // step named 'three steps'.
        assertEquals("1", act("{'action':'combineundoactionsupto','undostepid':" + first + ",'description':'three steps'}"));
        act("{'action':'undoredo','undo':1,'steps':1}");
        assertEquals("", rows("SELECT * FROM Items"));
        act("{'action':'undoredo','undo':0,'steps':1}");
        assertEquals("Alicia;Bob", rows("SELECT Name FROM Items ORDER BY ItemID"));
    }

    @Test
    public void actionsWithoutAnIdAnswerAsForMinusOne() throws Exception {
        newItem("Alice");
        // A request without 'id' is answered as if the id were -1.
        assertEquals(act("{'action':'getitem','id':-1}"), act("{'action':'getitem'}"));
        // For an unknown item, tooltip answers empty texts, no attachments and "r":0.
        assertEquals("{\"i\":-1,\"n\":\"\",\"t\":\"\",\"u\":\"\",\"a\":[],\"r\":0}", act("{'action':'tooltip'}"));
        assertEquals("{\"a\":-1}", act("{'action':'updateitem','itemname':'x'}"));
        // updaterelation answers "0" when no relation is given.
        assertEquals("0", act("{'action':'updaterelation','relationname':'x'}"));
        js.setModified(false);
        // deleteitem still answers "1" and sets the modified flag, even though Alice stays.
        assertEquals("1", act("{'action':'deleteitem'}"));
        assertTrue(modified());
        assertEquals("Alice", rows("SELECT Name FROM Items"));
        // Without a record id, attachrecord answers -1 instead of an attachment id.
        assertEquals("-1", act("{'action':'attachrecord','itemid':1}"));
    }
}
