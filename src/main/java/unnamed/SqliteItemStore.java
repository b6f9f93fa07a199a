/*
 * Writes items, templates, tags, relations, attachments, repository records and search text into
 * an Android SQLite database, reusing one compiled statement per SQL string. createSchema must run
 * first: it opens a transaction, adds the tag tables and undo triggers, saves the SQL of every
 * trigger in the database and then drops them all, so writes made afterwards fire none.
 * finishSession must run last: it re-runs the saved SQL, empties the undo tables, bumps the "duc"
 * property, closes the cached statements, commits and closes the database. The public counters
 * tally rows this instance created.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SqliteItemStore {
    /**
     * CREATE TRIGGER SQL captured by createSchema and replayed by finishSession.
     */
    public final ArrayList undoStatements = new ArrayList();
    /**
     * Counts only rows this instance inserted, not rows already in the database.
     */
    public int itemCount = 0;
    public int attachmentCount = 0;
    public int tagCount = 0;
    public int relationCount = 0;

    public final SQLiteDatabase database;

    /**
     * Maps SQL text to its compiled statement; closeStatements closes and empties it.
     */
    public final HashMap statementCache = new HashMap();

    /**
     * Pairs of {trigger name, CREATE SQL}. Each trigger writes into UndoLog the SQL that reverses
     * a change: an insert logs a DELETE by rowid, an update logs an UPDATE restoring the old
     * values, and a delete logs an INSERT of the old row.
     */
    public static final String[][] triggers = new String[][]{
        new String[]{
            "ItemTags_Insert_Trigger", "CREATE TRIGGER IF NOT EXISTS ItemTags_Insert_Trigger AFTER INSERT ON ItemTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"DELETE FROM ItemTags WHERE rowid=\"||new.rowid); END;"
        },
        new String[]{
            "ItemTags_Update_Trigger", "CREATE TRIGGER IF NOT EXISTS ItemTags_Update_Trigger AFTER UPDATE ON ItemTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"UPDATE ItemTags SET ItemTagID=\"||old.ItemTagID||\",ItemID=\"||old.ItemID||\",ItemTemplateID=\"||old.ItemTemplateID||\",Sequence=\"||old.Sequence||\" WHERE rowid=\"||old.rowid); END;"
        },
        new String[]{
            "ItemTags_Delete_Trigger", "CREATE TRIGGER IF NOT EXISTS ItemTags_Delete_Trigger BEFORE DELETE ON ItemTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"INSERT INTO ItemTags(rowid,ItemTagID,ItemID,ItemTemplateID,Sequence) VALUES(\"||old.rowid||\",\"||old.ItemTagID||\",\"||old.ItemID||\",\"||old.ItemTemplateID||\",\"||old.Sequence||\")\"); END;"
        },
        new String[]{
            "RelationTags_Insert_Trigger", "CREATE TRIGGER IF NOT EXISTS RelationTags_Insert_Trigger AFTER INSERT ON RelationTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"DELETE FROM RelationTags WHERE rowid=\"||new.rowid); END;"
        },
        new String[]{
            "RelationTags_Update_Trigger", "CREATE TRIGGER IF NOT EXISTS RelationTags_Update_Trigger AFTER UPDATE ON RelationTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"UPDATE RelationTags SET RelationTagID=\"||old.RelationTagID||\",RelationID=\"||old.RelationID||\",RelationTemplateID=\"||old.RelationTemplateID||\",Sequence=\"||old.Sequence||\" WHERE rowid=\"||old.rowid); END;"
        },
        new String[]{
            "RelationTags_Delete_Trigger", "CREATE TRIGGER IF NOT EXISTS RelationTags_Delete_Trigger BEFORE DELETE ON RelationTags BEGIN INSERT INTO UndoLog VALUES(NULL, \"INSERT INTO RelationTags(rowid,RelationTagID,RelationID,RelationTemplateID,Sequence) VALUES(\"||old.rowid||\",\"||old.RelationTagID||\",\"||old.RelationID||\",\"||old.RelationTemplateID||\",\"||old.Sequence||\")\"); END;"
        }
    };

    public SqliteItemStore(SQLiteDatabase paramSQLiteDatabase){
        this.database = paramSQLiteDatabase;
    }

    /**
     * Binds args to 1-based parameter indexes. Long and Integer bind as integers, Double and Float
     * as reals, byte[] as a blob and null as NULL; any other type binds as its toString(), so a
     * Short 5 binds as the text "5".
     */
    public static void bindArgs(SQLiteStatement statement, Object[] args) {
        for (int i = 0;; i++) {
            if (i >= args.length) {
                return;
            }

            Object arg = args[i];

            if (arg == null) {
                statement.bindNull(i + 1);
            } else if ((arg instanceof Long)) {
                statement.bindLong(i + 1, ((Number) arg).longValue());
            } else if ((arg instanceof Integer)) {
                statement.bindLong(i + 1, ((Number) arg).longValue());
            } else if ((arg instanceof byte[])) {
                statement.bindBlob(i + 1, (byte[]) arg);
            } else if ((arg instanceof Double)) {
                statement.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if ((arg instanceof Float)) {
                statement.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else {
                statement.bindString(i + 1, arg.toString());
            }
        }
    }

    public final void addItemAttachment(long itemId, long recordId, int sequence) {
        // queryLong gives -1 when no row matches, so any id >= 0 means the item/record pair exists
        // and nothing is inserted or counted.
        long attachmentId = queryLong("SELECT AttachmentID FROM ItemAttachments WHERE ItemID=? AND RecordID=?", itemId, recordId);

        if (attachmentId >= 0L) {
            return;
        }

        ++this.attachmentCount;
        // Row: new id, item, record, sequence, a randomHexId value and an empty last column.
        insertRow("INSERT INTO ItemAttachments VALUES(NULL, ?, ?, ?, ?, '')",new Object[]{itemId, recordId, sequence, HtmlTextUtils.randomHexId()});
    }

    public final void createSchema(){
        SQLiteDatabase localSqliteDatabase = this.database;
        // Set to 1 when any table or trigger is created here, which then causes "dbvers" to be
        // written as "4".
        int i = 0;
        // The transaction stays open across the session and is committed and ended only by
        // finishSession.
        localSqliteDatabase.beginTransaction();

        if (!tableExists("ItemTags")) {
            localSqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ItemTags(ItemTagID INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER, ItemTemplateID INTEGER, Sequence INTEGER)");
            localSqliteDatabase.execSQL("CREATE INDEX IF NOT EXISTS ItemTags_ItemID_IDX ON ItemTags(ItemID)");
            localSqliteDatabase.execSQL("CREATE INDEX IF NOT EXISTS ItemTags_ItemTemplateID_IDX ON ItemTags(ItemTemplateID)");
            i = 1;
        }
        if (!tableExists("RelationTags")) {
            localSqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS RelationTags(RelationTagID INTEGER PRIMARY KEY AUTOINCREMENT, RelationID INTEGER, RelationTemplateID INTEGER, Sequence INTEGER)");
            localSqliteDatabase.execSQL("CREATE INDEX IF NOT EXISTS RelationTags_RelationID_IDX ON RelationTags(RelationID)");
            localSqliteDatabase.execSQL("CREATE INDEX IF NOT EXISTS RelationTags_RelationTemplateID_IDX ON RelationTags(RelationTemplateID)");
            i = 1;
        }

        for (int j = 0;; j++) {
            if (j >= triggers.length) {
                break;
            }

            String[] trigger = triggers[j];

            // Returns 1 when the named trigger exists and -1 when it does not, so only missing
            // triggers are created.
            long l = queryLong("SELECT 1 FROM sqlite_master WHERE type='trigger' AND name=?", trigger[0]);

            if (l < 0L) {
                localSqliteDatabase.execSQL(trigger[1]);
                i = 1;
            }
        }

        if (i != 0) {
            setProperty("dbvers", "4");
        }

        // Clearing first means a repeated call holds only the triggers present at that moment.
        ArrayList localArrayList1 = this.undoStatements;
        localArrayList1.clear();

        ArrayList localObject = new ArrayList();
        // Reads every trigger in the database, including the ones just created, not only those in
        // the triggers table.
        Cursor localCursor = localSqliteDatabase.rawQuery("SELECT name, sql FROM sqlite_master WHERE type='trigger' AND sql IS NOT NULL", null);

        try {
            while (localCursor.moveToNext()) {
                localObject.add(localCursor.getString(0));
                localArrayList1.add(localCursor.getString(1));
            }
        } finally {
            localCursor.close();
        }

        ArrayList localArrayList2 = localObject;
        int k = localArrayList2.size();
        for (int m = 0;; m++) {
            if (m >= k) {
                break;
            }
            String str = (String)localArrayList2.get(m);
            // Dropping them stops the session's writes from logging into UndoLog; finishSession
            // recreates them from undoStatements.
            localSqliteDatabase.execSQL("DROP TRIGGER IF EXISTS \"" + str + "\"");
        }
    }

    public final void closeStatements(){
        HashMap localHashMap1 = this.statementCache;
        Iterator localIterator = localHashMap1.values().iterator();

        while (true) {
            if (!localIterator.hasNext()) {
                localHashMap1.clear();
                return;
            }

            SQLiteStatement localSQLiteStatement = (SQLiteStatement)localIterator.next();

            // A failing close is ignored so the remaining statements still get closed.
            try {
                localSQLiteStatement.close();
            } catch (Throwable localThrowable) {
            }
        }
    }

    public final void execStatement(String sql, Object... args) {
        SQLiteStatement statement = getStatement(sql);
        bindArgs(statement, args);
        statement.execute();
    }

    public final void finishSession() {
        ArrayList localArrayList1 = this.undoStatements;
        ArrayList localArrayList2 = localArrayList1;
        int j = localArrayList2.size();
        // Re-creates the triggers dropped by createSchema, in the order sqlite_master returned
        // them.
        for (int k = 0;; k++){
            if (k >= j)
                break;
            String str1 = (String)localArrayList2.get(k);
            this.database.execSQL(str1);
        }
        localArrayList1.clear();

        String[] arrayOfString = new String[5];
        arrayOfString[0] = "UndoLog";
        arrayOfString[1] = "UndoStack";
        arrayOfString[2] = "UndoPos";
        arrayOfString[3] = "RedoStack";
        arrayOfString[4] = "RedoPos";

        String[] arrayOfString1 = arrayOfString;
        int m = arrayOfString1.length;
        for (int n = 0;; n++){
            String str2;
            if (n >= m)
                break;
            str2 = arrayOfString1[n];
            // Only tables that exist are emptied, so a database without some undo tables does not
            // fail here.
            if (tableExists(str2)) {
                this.database.execSQL("DELETE FROM " + str2);
            }
        }

        // Increment the stored "duc" counter, starting at 1 when it is missing or unreadable
        int i = 1;
        try {
            Object[] args = new Object[]{"duc"};
            SQLiteStatement stmt = getStatement("SELECT Value FROM Properties WHERE Name=?");
            String value = null;
            try {
                bindArgs(stmt, args);
                value = stmt.simpleQueryForString();
            } catch (SQLiteDoneException e) {
            }
            // With no stored row, value stays null and parseInt throws, which the outer catch
            // absorbs; a stored "7" becomes 8.
            i = 1 + Integer.parseInt(value);
        } catch (Throwable throwable) {
        }
        setProperty("duc", String.valueOf(i));

        // Statements go before the database closes; afterwards getStatement would compile new ones
        // on a closed database.
        closeStatements();
        // Commits the transaction opened in createSchema; the database is closed after this, so
        // the store cannot be used again.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
        this.database.close();
    }

    /**
     * Returns -1 for a null or blank name and creates nothing; otherwise returns an existing id or
     * the new row id.
     */
    public final long getOrCreateItemTemplate(String templateName){
        String name = templateName;
        if (name == null)
            name = "";

        name = HtmlTextUtils.trimWhitespace(name);

        if (name.isEmpty())
            return -1L;

        // The lookup ignores case, so "Task" finds an existing "task" and no duplicate is made.
        long id = queryLong("SELECT ItemTemplateID FROM ItemTemplates WHERE TemplateName=? COLLATE NOCASE", name);

        if (id >= 0L) {
            return id;
        }

        String uri = HtmlTextUtils.randomHexId();
        // Counted only when a new template is created.
        ++this.tagCount;
        return insertRow("INSERT INTO ItemTemplates VALUES(NULL, ?, '', '', '', ?, '')", new Object[]{name, uri});
    }

    public final long getOrCreateRelationTemplate(String templateName){
        String name = templateName;
        if (name == null)
            name = "";
        name = HtmlTextUtils.trimWhitespace(name);
        if (name.isEmpty())
            return -1L;
        long id = queryLong("SELECT RelationTemplateID FROM RelationTemplates WHERE TemplateName=? COLLATE NOCASE", name);
        if (id >= 0L)
            return id;
        String uri = HtmlTextUtils.randomHexId();
        // Unlike item templates, creating a relation template adds to no counter.
        return insertRow("INSERT INTO RelationTemplates VALUES(NULL, ?, ?, '', '', '', '', ?, '')", 999999999L, name, uri);
    }

    /**
     * A null or empty array stores nothing and gives -1, which callers store as the id.
     */
    public final long insertBlob(byte[] data) {
        if (data != null && data.length != 0) {
            return insertRow("INSERT INTO BigBlob VALUES(NULL, ?)", new Object[]{data});
        }
        return -1;
    }

    public final long insertItem(long templateId, String name, String description, String directLinkUrl, String uri){
        // Counted before the insert, even if the insert fails.
        ++this.itemCount;
        return insertRow("INSERT INTO Items VALUES(NULL, ?, ?, ?, ?, ?, '')", new Object[]{templateId, name, description, directLinkUrl, uri});
    }

    public final long insertRelation(long fromId, long toId, long templateId, String name, String uri) {
        ++this.relationCount;
        // Both sequence columns start at 0; renumberRelations reassigns them.
        return insertRow("INSERT INTO Relations VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, '', '', '', ?, '')", new Object[]{fromId, 0L, toId, 0L, templateId, 999999999L, name, uri});
    }

    /**
     * Empty data or preview gives -1 through insertBlob, and a null or empty text gives contentId
     * -1 without a BigText row.
     */
    public final long insertRepository(byte[] data, String text, byte[] smallPreview, String dataType, String mimeType, String name, String description){
        long dataId = insertBlob(data);
        long contentId = -1L;
        if (text != null) {
            if (!text.isEmpty())
                contentId = insertRow("INSERT INTO BigText VALUES(NULL, ?)", new Object[]{text});
        }

        long previewId = insertBlob(smallPreview);
        return insertRow("INSERT INTO Repository VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{dataId, contentId, previewId, -1L, dataType, mimeType, name, description, HtmlTextUtils.randomHexId(), ""});
    }

    public final long insertRow(String sql, Object... args){
        SQLiteStatement statement = getStatement(sql);
        bindArgs(statement, args);
        // executeInsert returns the new row id, or -1 if the insert fails.
        return statement.executeInsert();
    }

    /**
     * Returns the first column of the first row, or -1 when the query yields no row; callers treat
     * any value >= 0 as found.
     */
    public final long queryLong(String sql, Object... args) {
        SQLiteStatement statement = getStatement(sql);

        long l = 0L;
        try {
            bindArgs(statement, args);
            l = statement.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            l = -1L;
        }

        return l;
    }

    public final ArrayList queryLongList(String sql, Object... args){
        // rawQuery takes only strings, so each argument is passed as String.valueOf, e.g. 42L
        // becomes "42".
        String[] textArgs = new String[args.length];
        for (int i = 0;; i++){
            if (i >= textArgs.length)
                break;
            textArgs[i] = String.valueOf(args[i]);
        }

        ArrayList result = new ArrayList();
        Cursor cursor = this.database.rawQuery(sql, textArgs);

        try {
            while (cursor.moveToNext()) {
                // Values come back as Long in row order; no rows gives an empty list.
                result.add(cursor.getLong(0));
            }

        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns false and writes nothing when the stored ordered ids already equal templateIds. The
     * comparison uses Long elements, so Integer ids never count as equal.
     */
    public final boolean replaceItemTemplates(long itemId, ArrayList templateIds) {
        ArrayList current = queryLongList("SELECT ItemTemplateID FROM ItemTags WHERE ItemID=? ORDER BY Sequence ASC", new Object[]{
                itemId});

        if (current.equals(templateIds)){
            return false;
        }

        // All tags of the item are replaced, not merged; an empty templateIds just deletes them
        // and returns true.
        execStatement("DELETE FROM ItemTags WHERE ItemID=?", new Object[]{
                itemId});
        int i = 0;
        for (;; i++) {
            if (i >= templateIds.size()) {
                return true;
            }

            Object localObject = templateIds.get(i);
            // Sequence is the list index, so [7, 3] stores (item, 7, 0) and (item, 3, 1).
            insertRow("INSERT INTO ItemTags VALUES(NULL, ?, ?, ?)", new Object[]{itemId, localObject, i});
        }
    }

    /**
     * Updates the property when present, otherwise inserts it.
     */
    public final void setProperty(String name, String value) {
        if (queryLong("SELECT 1 FROM Properties WHERE Name=?", name) >= 0L) {
            execStatement("UPDATE Properties SET Value=? WHERE Name=?", value, name);
            return;
        }
        execStatement("INSERT INTO Properties VALUES(?, ?)", name, value);
    }

    public final void renumberRelations(long myItemId) {
        // Takes the item's relations on either side, ordered by that side's sequence.
        ArrayList relationIds = queryLongList("SELECT RelationID FROM (  SELECT RelationID AS RelationID, SequenceFrom AS RelationOrder FROM Relations WHERE IDFrom=?  UNION  SELECT RelationID AS RelationID, SequenceTo AS RelationOrder FROM Relations WHERE IDTo=?) ORDER BY RelationOrder ASC", new Object[]{
                myItemId, myItemId});

        long nextSequence = 10;
        // Gives 10, 20, 30 and so on. Each update touches only the side where this item is the
        // endpoint, so the other item's sequence stays as it was.
        for(Object relationIdObj : relationIds) {
            long relationId = (Long) relationIdObj;

            // Update SequenceFrom when this item is the "from" side
            execStatement("UPDATE Relations SET SequenceFrom=? WHERE RelationID=? AND IDFrom=?", new Object[]{
                    nextSequence, relationId, myItemId});

            // Update SequenceTo when this item is the "to" side
            execStatement("UPDATE Relations SET SequenceTo=? WHERE RelationID=? AND IDTo=?", new Object[]{
                    nextSequence, relationId, myItemId});

            nextSequence += 10;
        }
    }

    /**
     * The cached statement is shared, so a caller must finish with it before the same SQL is
     * requested again.
     */
    public final SQLiteStatement getStatement(String sql){
        SQLiteStatement statement = (SQLiteStatement)this.statementCache.get(sql);

        if (statement == null) {
            statement = this.database.compileStatement(sql);
            this.statementCache.put(sql, statement);
        }

        // Drops bindings left from the previous use, so unbound parameters are NULL.
        statement.clearBindings();
        return statement;
    }

    public final boolean tableExists(String tableName) {
        // Query sqlite_master for table existence
        long count = queryLong("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new Object[]{tableName});
        return count >= 0;
    }

    public final void updateRepository(long recordId, byte[] data, String text, byte[] smallPreview, String name, String description){
        long dataId = insertBlob(data);
        long contentId = -1L;
        if (text != null) {
            if (!text.isEmpty())
                contentId = insertRow("INSERT INTO BigText VALUES(NULL, ?)", new Object[]{text});
        }
        long previewId = insertBlob(smallPreview);
        // New BigBlob and BigText rows are written and the record points to them; empty inputs set
        // the matching id to -1.
        execStatement("UPDATE Repository SET DataID=?, ContentID=?, SmallPreviewImgID=?, Name=?, Description=? WHERE RecordID=?", new Object[]{dataId, contentId, previewId, name, description, recordId});
    }

    /**
     * Text starting with "<html>" loses its tags and entities; the result is whitespace-trimmed.
     */
    public static String normalizeSearchText(String str1) {

        // Text that does not start with "<html>" is only trimmed. A null argument throws.
        if ((str1.length() >= 6) && (str1.substring(0, 6).equalsIgnoreCase("<html>"))) {
            Matcher localMatcher = HtmlTextUtils.brTagPattern.matcher(str1);
            String str2 = " ";
            // Line breaks become spaces before tags are removed, so "<html>a<br>b" gives "a b"
            // rather than "ab".
            str1 = localMatcher.replaceAll(str2);
            localMatcher = HtmlTextUtils.tagPattern.matcher(str1);
            str2 = "";
            str1 = localMatcher.replaceAll(str2);

            String[][] arrayOfString = HtmlTextUtils.htmlEntities;
            int i = arrayOfString.length;
            for (int j = 0;; j++) {
                if (j >= i) {
                    break;
                }

                String[] str3 = arrayOfString[j];
                // quoteReplacement keeps $ and \ literal in the replacement.
                Pattern p = Pattern.compile(Pattern.quote(str3[0]), Pattern.CASE_INSENSITIVE);

                str2 = str3[1];
                str2 = Matcher.quoteReplacement(str2);

                str1 = p.matcher(str1).replaceAll(str2);
            }
        }
        return HtmlTextUtils.trimWhitespace(str1);
    }

    public final void updateSearchText(long itemId, String text){
        // Old rows for the item are removed first, so text that ends up empty leaves the item with
        // no rows.
        execStatement("DELETE FROM SearchText WHERE ItemID=?", new Object[]{itemId});
        String str2 = normalizeSearchText(text);
        str2 = str2.toLowerCase(Locale.ROOT);
        int k = str2.length();

        // Skip leading math, currency, modifier and other symbols
        int m = 0;
        while (m < k) {
            int codePoint = str2.codePointAt(m);
            int type = Character.getType(codePoint);
            if (type != Character.MATH_SYMBOL && type != Character.CURRENCY_SYMBOL && type != Character.MODIFIER_SYMBOL && type != Character.OTHER_SYMBOL) {
                break;
            }
            m += Character.charCount(codePoint);
        }

        String str3 = HtmlTextUtils.trimWhitespace(str2.substring(m));
        int n = 0;
        // The first row holds the whole text; later rows are word suffixes cut to 20 code points
        // by truncateCodePoints.
        boolean rs = true;
        while (!str3.isEmpty()) {
            String str4;
            if (rs) {
                str4 = str3;
            } else {
                str4 = HtmlTextUtils.truncateCodePoints(20, str3);
            }

            execStatement("INSERT INTO SearchText VALUES(?, ?, ?)", new Object[]{itemId, n, str4});

            // Steps to the next word. For "red big box" the rows are (0, "red big box"), (4, "big
            // box"), (8, "box"), and the loop ends when nextWord returns "".
            HtmlTextUtils.TextWithCount localTextWithCount = nextWord(str3, n);
            str3 = localTextWithCount.text;
            n = localTextWithCount.count;
            rs = false;
        }
    }

    /**
     * str3 from its next word on, with offset n moved on by the code points dropped; "" when no
     * word follows.
     */
    public static HtmlTextUtils.TextWithCount nextWord(String str3, int n) {
        // Works in code points so that offsets count surrogate pairs as one.
        int codePointCount = str3.codePointCount(0, str3.length());
        int[] codePoints = new int[codePointCount];
        int charIndex = 0;
        int pointIndex = 0;
        while (charIndex < str3.length()) {
            int codePoint = str3.codePointAt(charIndex);
            codePoints[pointIndex] = codePoint;
            charIndex += Character.charCount(codePoint);
            pointIndex++;
        }

        // Punctuation before the whitespace stays with the current word: "a, b" breaks at index 2
        // and resumes at "b", index 3.
        int wordStart = findWordStartCodePointIndex(codePoints);
        int wordStartIndex = wordStart;

        HtmlTextUtils.TextWithCount localTextWithCount;
        if (wordStartIndex >= 0) {
            // Move past the whitespace to the next letter or number
            while (++wordStartIndex < codePointCount) {
                int codePoint = codePoints[wordStartIndex];
                if (Character.isLetterOrDigit(codePoint)) {
                    break;
                }
                int type = Character.getType(codePoint);
                if (type == Character.LETTER_NUMBER || type == Character.OTHER_NUMBER) {
                    break;
                }
            }
            // Trailing whitespace or symbols only leave nothing, and then "" is returned with n
            // unchanged.
            int remaining = codePointCount - wordStartIndex;
            if (remaining > 0) {
                localTextWithCount = new HtmlTextUtils.TextWithCount(new String(codePoints, wordStartIndex, remaining), n + wordStartIndex);
            } else {
                localTextWithCount = new HtmlTextUtils.TextWithCount("", n);
            }
        } else {
            localTextWithCount = new HtmlTextUtils.TextWithCount("", n);
        }
        return localTextWithCount;
    }

    // Index of the first space, tab, CR or LF code point, or -1 if there is none
    private static int findWordStartCodePointIndex(int[] codePoints) {
        int index = 0;
        while (index < codePoints.length) {
            int codePoint = codePoints[index];
            if (codePoint == 32 || codePoint == 9 || codePoint == 13 || codePoint == 10) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
