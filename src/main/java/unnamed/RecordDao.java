/*
 * Data access contract over a JDBC Connection covering items, relations, templates, attachments,
 * tags, properties, undo and redo history, learning progress and review logs, plus paged and
 * filtered queries. Every method except openConnection takes a Connection supplied by the caller,
 * so calls that share a connection also share its transaction state between beginTransaction and
 * commitTransaction.
 */
package unnamed;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface RecordDao {
    /**
     * This is the only method that declares a checked exception. The others declare none, so their
     * implementations cannot let SQLException escape.
     */
    Connection openConnection(String path, ConnectionSettings settings) throws SQLException;
    boolean shrinkDatabase(Connection connection);
    /**
     * Each row comes back as a double array, the same shape listReviewLog returns.
     */
    List<double[]> listLearnProgress(Connection connection);
    /**
     * A raw LinkedHashMap, so key and value types are unchecked while insertion order is kept.
     */
    LinkedHashMap mapRelationTags(Connection connection);
    LinkedHashMap mapItemTags(Connection connection);
    boolean commitTransaction(Connection connection);
    int firstItemId(Connection connection);
    int nextUndoPosition(Connection connection);
    int nextUndoStepId(Connection connection);
    /**
     * beginTransaction and commitTransaction report their outcome as a boolean.
     */
    boolean beginTransaction(Connection connection);
    void storeEntry(Connection connection, RelationRecord relationRecord);
    void saveEntry(Connection connection, Item item, boolean useApply);
    /**
     * Takes the same argument type as storeEntry but also returns an int.
     */
    int insertEntry(Connection connection, RelationRecord relationRecord);
    int insertLink(Connection connection, Attachment attachment);
    int insertRecord(Connection connection, ContentRecord contentRecord);
    int insertEntryRecord(Connection connection, Item item);
    int findRecordId(Connection connection, String name, String dataType);
    /**
     * Takes the progress rows and the review log rows as two separate lists.
     */
    int saveLearnProgress(Connection connection, ArrayList progressRows, ArrayList reviewRows);
    void addUndoStep(Connection connection, int undoStep, String undoText, String undoProperties);
    void deleteRelation(Connection connection, int id);
    void archiveEntry(Connection connection, int id);
    void setProperty(Connection connection, String name, String value);
    int insertItemTemplate(Connection connection, ItemTemplate itemTemplate);
    void deleteRecord(Connection connection, int recordId);
    void sortRelationsByName(Connection connection, int itemId, boolean descending);
    /**
     * Here the connection is the last parameter, as in searchByName, rather than the first.
     */
    void combineUndoSteps(int undoStep, String label, Connection connection);
    void deleteItem(Connection connection, int id);
    int insertRelationTemplate(Connection connection, RelationTemplate relationTemplate);
    RelationRecord findRecord(Connection connection, int id);
    ItemTemplate findItemTemplate(Connection connection, int id);
    String getProperty(Connection connection, String name);
    /**
     * redo and undo share one signature: a description, a properties array and a boolean result.
     */
    boolean redo(Connection connection, String description, String[] properties);
    String getNameOf(Connection connection, int id);
    boolean undo(Connection connection, String description, String[] properties);
    int getIdByName(Connection connection, String name);
    int findRelationTemplateId(Connection connection, String templateName);
    int findRecordIdByUri(Connection connection, String uri);
    int nextRelationSequence(Connection connection, int itemId);
    void updateRelationTemplate(Connection connection, RelationTemplate relationTemplate);
    void setAttachmentOrder(Connection connection, ArrayList attachmentIds);
    void setDiagramProperty(Connection connection, String name, String value);
    Item findEntryById(Connection connection, int id);
    ContentRecord findSummary(Connection connection, int id);
    RelationTemplate findRelationTemplate(Connection connection, int id);
    void saveSummary(Connection connection, ContentRecord contentRecord);
    void renumberRelations(Connection connection, int itemId);
    FileMeta findItemPreview(Connection connection, int itemId);
    void updateItemTemplate(Connection connection, ItemTemplate itemTemplate);
    String getDiagramProperty(Connection connection, String name);
    void deleteItemTemplate(Connection connection, int id);
    /**
     * Takes tags as an ArrayValue and returns their ids as Integers.
     */
    ArrayList<Integer> findOrCreateTagIds(Connection connection, ArrayValue tags, boolean relationTags);
    /**
     * The filter and query travel with an untyped values list, and the result is a list of
     * BucketCount.
     */
    ArrayList<BucketCount> queryFiltered(Connection connection, JsonObject filter, ArrayList values, String query);
    /**
     * Takes the limit, then the sort value and item id of the entry the page starts after.
     */
    ArrayList<Item> queryComplex(Connection connection, JsonObject filter, ArrayList values, boolean useApply, int limit, JsonPrimitive afterValue, int afterItemId);
    ArrayList<Attachment> listAttachments(Connection connection, int itemId, int relationId, boolean withSmallPreview);
    ArrayList searchTemplateNames(Connection connection, String term, int limit, int templateType);
    /**
     * Parameter order is limit, name and then connection, unlike the other lookups.
     */
    ArrayList<SearchTextHit> searchByName(int limit, String name, Connection connection);
    int findItemTemplateId(Connection connection, String templateName);
    /**
     * listPage takes an offset and a limit, while listRange takes from and to bounds, so mixing up
     * the two calls shifts the results.
     */
    ArrayList listPage(Connection connection, int offset, int limit);
    ArrayList listRange(Connection connection, int from, int to);
    ArrayList listRedoDescriptions(Connection connection);
    ArrayList listRepository(Connection connection);
    ArrayList listUndoDescriptions(Connection connection);
    ArrayList listItemTemplates(Connection connection);
    ArrayList listRelationTemplates(Connection connection);
    ArrayList listEntries(Connection connection);
    ArrayList listByParentId(Connection connection, int parentId);
    /**
     * since is a double, like the values in the double rows returned.
     */
    List<double[]> listReviewLog(Connection connection, double since);
    int[] countReviewedCards(Connection connection, double since);
    /**
     * Returns counts keyed by name as a Map of String to Integer.
     */
    Map<String, Integer> getDatabaseStatistics(Connection connection);
    /**
     * Takes an item id and a record id.
     */
    int findItemAttachmentId(Connection connection, int itemId, int recordId);
    /**
     * The record id comes first here, then a target id and isRelation, unlike the item-then-record
     * order of findItemAttachmentId.
     */
    int insertAttachment(Connection connection, int recordId, int targetId, boolean isRelation);
    ArrayList listItems(Connection connection);
    /**
     * Takes the attachment id itself rather than an item and record pair.
     */
    void deleteItemAttachment(Connection connection, int attachmentId);
}
