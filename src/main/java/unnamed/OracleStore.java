/*
 * Oracle implementation of DataAccess that does no database work: every method returns a constant
 * or does nothing, except getIdByName, which delegates to AbstractDataAccess.
 */
package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Oracle backend; every operation is a stub that returns a fixed default value.
public final class OracleStore extends AbstractDataAccess implements DataAccess {

    /**
     * The mode byte goes unchanged to AbstractDataAccess.
     */
    public OracleStore(byte mode) {
        super(mode);
    }

    @Override
    public final java.sql.Connection openConnection(String dsn, ConnectionSettings settings) {
        // Only "oracle://" addresses are recognised, and even those never yield a connection.
        if (dsn.indexOf("oracle://") != 0) return null;
        return null;
    }

    /**
     * Insert methods return -1 where an id would be expected, so callers that check for a positive
     * id see the insert as failed.
     */
    @Override public final int insertEntryRecord(Connection c, Item entry) { return -1; }
    /**
     * Lookup methods such as this one return -1 for every input, which callers see as no match.
     */
    @Override public final int findRecordId(Connection c, String id, String val) { return -1; }
    @Override public final int insertItemTemplate(Connection c, ItemTemplate item) { return -1; }
    @Override public final int findRecordIdByUri(Connection c, String name) { return -1; }
    /**
     * nextUndoStepId answers 1 while findItemAttachmentId and nextRelationSequence answer -1, so callers must not
     * expect the counts to agree.
     */
    @Override public final int nextUndoStepId(Connection c) { return 1; }
    /**
     * shrinkDatabase reports success without doing anything.
     */
    @Override public final boolean shrinkDatabase(Connection c) { return true; }

    /**
     * Setters and delete, update and save methods are no-ops, so a later read does not show the
     * written value.
     */
    @Override public final void setProperty(Connection c, String name, String value) {}
    @Override public final void setAttachmentOrder(Connection c, ArrayList ids) {}

    /**
     * List methods build a new empty ArrayList on each call, so a caller may add to the result
     * without affecting other callers.
     */
    @Override public final ArrayList listRelationTemplates(Connection c) { return new ArrayList<>(); }

    @Override
    public final int getIdByName(Connection c, String name) {
        // This is the only method whose result is not fixed here: it comes from
        // AbstractDataAccess.lookupIdForName, with this store passed in.
        return AbstractDataAccess.lookupIdForName(this, c, name);
    }

    @Override public final ArrayList listEntries(Connection c) { return new ArrayList<>(); }
    @Override public final void renumberRelations(Connection c, int id) {}
    @Override public final void deleteRelation(Connection c, int id) {}
    /**
     * Property reads return the empty string rather than null for any key.
     */
    @Override public final String getProperty(Connection c, String key) { return ""; }
    @Override public final int insertEntry(Connection c, RelationRecord rel) { return -1; }
    @Override public final void updateItemTemplate(Connection c, ItemTemplate item) {}
    /**
     * beginTransaction and commitTransaction both report success, so a begin, work, commit
     * sequence runs through without error.
     */
    @Override public final boolean beginTransaction(Connection c) { return true; }
    @Override public final void saveEntry(Connection c, Item entry, boolean flag) {}
    @Override public final ArrayList listByParentId(Connection c, int id) { return new ArrayList<>(); }
    @Override public final Item findEntryById(Connection c, int id) { return null; }
    @Override public final int findRelationTemplateId(Connection c, String name) { return -1; }
    /**
     * undo and redo report success for any description and properties.
     */
    @Override public final boolean redo(Connection c, String description, String[] properties) { return true; }
    @Override public final String getDiagramProperty(Connection c, String key) { return ""; }
    @Override public final FileMeta findItemPreview(Connection c, int id) { return null; }
    /**
     * Point and id queries, like getDatabaseStatistics, return null instead of an empty collection, unlike
     * the list methods.
     */
    @Override public final int[] countReviewedCards(Connection c, double distance) { return null; }
    @Override public final LinkedHashMap mapRelationTags(Connection c) { return new LinkedHashMap<>(); }
    @Override public final void updateRelationTemplate(Connection c, RelationTemplate relationTemplate) {}
    /**
     * listReviewLog returns null even though its return type is a list, unlike the ArrayList
     * methods that return empty lists.
     */
    @Override public final List<double[]> listReviewLog(Connection c, double since) { return null; }
    /**
     * The Connection comes last here, as in searchByName, while the other methods take it first.
     */
    @Override public final void combineUndoSteps(int id, String label, Connection c) {}
    /**
     * nextUndoPosition answers 0, which differs from the 1 given by nextUndoStepId.
     */
    @Override public final int nextUndoPosition(Connection c) { return 0; }
    @Override public final int insertRelationTemplate(Connection c, RelationTemplate relationTemplate) { return -1; }
    @Override public final ArrayList listUndoDescriptions(Connection c) { return new ArrayList<>(); }
    @Override public final ArrayList listItemTemplates(Connection c) { return new ArrayList<>(); }
    @Override public final void deleteItemTemplate(Connection c, int id) {}
    @Override public final ArrayList listRepository(Connection c) { return new ArrayList<>(); }
    @Override public final int insertRecord(Connection c, ContentRecord location) { return -1; }
    @Override public final ArrayList listItems(Connection c) { return new ArrayList<>(); }
    @Override public final void archiveEntry(Connection c, int id) {}
    @Override public final void saveSummary(Connection c, ContentRecord location) {}
    @Override public final ArrayList listPage(Connection c, int from, int to) { return new ArrayList<>(); }
    @Override public final String getNameOf(Connection c, int id) { return ""; }
    @Override public final ArrayList searchByName(int id, String label, Connection c) { return new ArrayList<>(); }
    @Override public final int findItemTemplateId(Connection c, String name) { return -1; }
    @Override public final ArrayList queryFiltered(Connection c, JsonObject filter, ArrayList terms, String text) { return new ArrayList<>(); }
    /**
     * Both row lists are ignored and -1 is returned.
     */
    @Override public final int saveLearnProgress(Connection c, ArrayList progressRows, ArrayList reviewRows) { return -1; }
    @Override public final ArrayList listRedoDescriptions(Connection c) { return new ArrayList<>(); }
    @Override public final int insertAttachment(Connection c, int recordId, int targetId, boolean isRelation) { return -1; }
    @Override public final ContentRecord findSummary(Connection c, int id) { return null; }
    @Override public final boolean commitTransaction(Connection c) { return true; }
    @Override public final ArrayList searchTemplateNames(Connection c, String term, int limit, int templateType) { return new ArrayList<>(); }
    /**
     * listLearnProgress returns null as listReviewLog does, so callers of either must check for
     * null before iterating.
     */
    @Override public final List<double[]> listLearnProgress(Connection c) { return null; }
    @Override public final void addUndoStep(Connection c, int id, String key, String value) {}
    @Override public final boolean undo(Connection c, String description, String[] properties) { return true; }
    @Override public final void deleteRecord(Connection c, int id) {}
    @Override public final int insertLink(Connection c, Attachment attachment) { return -1; }
    /**
     * No tag ids are found or created; the list is empty whatever tags are passed.
     */
    @Override public final ArrayList findOrCreateTagIds(Connection c, ArrayValue tags, boolean relationTags) { return new ArrayList<>(); }
    @Override public final void sortRelationsByName(Connection c, int id, boolean flag) {}
    @Override public final ArrayList listAttachments(Connection c, int itemId, int relationId, boolean withSmallPreview) { return new ArrayList<>(); }
    @Override public final ArrayList queryComplex(Connection c, JsonObject filter, ArrayList terms, boolean flag, int offset, JsonPrimitive order, int limit) { return new ArrayList<>(); }
    @Override public final LinkedHashMap mapItemTags(Connection c) { return new LinkedHashMap<>(); }
    @Override public final int findItemAttachmentId(Connection c, int itemId, int recordId) { return -1; }
    @Override public final int nextRelationSequence(Connection c, int id) { return -1; }
    @Override public final RelationTemplate findRelationTemplate(Connection c, int id) { return null; }
    @Override public final ArrayList listRange(Connection c, int from, int to) { return new ArrayList<>(); }
    /**
     * firstItemId returns -1 as if no item exists.
     */
    @Override public final int firstItemId(Connection c) { return -1; }
    @Override public final Map<String, Integer> getDatabaseStatistics(Connection c) { return null; }
    @Override public final void deleteItemAttachment(Connection c, int id) {}
    @Override public final void deleteItem(Connection c, int id) {}
    @Override public final ItemTemplate findItemTemplate(Connection c, int id) { return null; }
    @Override public final RelationRecord findRecord(Connection c, int id) { return null; }
    @Override public final void setDiagramProperty(Connection c, String key, String value) {}
    @Override public final void storeEntry(Connection c, RelationRecord rel) {}
}
