package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call runs on the Connection passed in. The interface keeps no connection of its own.
 */
public interface RecordDao {
    Connection openConnection(String path, ConnectionSettings settings);
    boolean isReady(Connection connection);
    List<double[]> listRanges(Connection connection);
    LinkedHashMap mapAll(Connection connection);
    LinkedHashMap mapIndex(Connection connection);
    boolean isEmpty2(Connection connection);
    int countTotal(Connection connection);
    int countAll(Connection connection);
    int countRecords(Connection connection);
    boolean hasRecords(Connection connection);
    void storeEntry(Connection connection, LinkRecord linkRecord);
    /**
     * Several calls take a useApply flag as well as the connection and record.
     */
    void saveEntry(Connection connection, ItemRecord itemRecord, boolean useApply);
    int insertEntry(Connection connection, LinkRecord linkRecord);
    int insertLink(Connection connection, AttachmentRecord attachmentRecord);
    int insertRecord(Connection connection, ContentRecord contentRecord);
    int insertEntryRecord(Connection connection, ItemRecord itemRecord);
    int updateField(Connection connection, String key, String value);
    /**
     * Takes the ids and values as two separate lists.
     */
    int updateBatch(Connection connection, ArrayList ids, ArrayList values);
    void updateTitle(Connection connection, int id, String name, String icon);
    void touchEntry(Connection connection, int id);
    void archiveEntry(Connection connection, int id);
    void renameEntry(Connection connection, String oldName, String newName);
    int deleteRecord(Connection connection, TagRecord tagRecord);
    void deleteById(Connection connection, int id);
    void setEnabled(Connection connection, int id, boolean value);
    /**
     * The connection comes last here, unlike most methods in this interface.
     */
    void setLabel(int id, String label, Connection connection);
    void resetEntry(Connection connection, int id);
    int insertCategory(Connection connection, NamedRecord namedRecord);
    LinkRecord findRecord(Connection connection, int id);
    TagRecord findDetail(Connection connection, int id);
    String getValueByKey(Connection connection, String key);
    boolean existsIn(Connection connection, String category, String[] ids);
    String getNameOf(Connection connection, int id);
    boolean hasAnyIn(Connection connection, String category, String[] ids);
    int getIdByName(Connection connection, String name);
    int countByName(Connection connection, String name);
    int lookupId(Connection connection, String name);
    int getVersion(Connection connection, int id);
    void saveCategory(Connection connection, NamedRecord namedRecord);
    void saveAll(Connection connection, ArrayList records);
    void replaceName(Connection connection, String oldName, String newName);
    ItemRecord findEntryById(Connection connection, int id);
    ContentRecord findSummary(Connection connection, int id);
    NamedRecord findCategory(Connection connection, int id);
    void saveSummary(Connection connection, ContentRecord contentRecord);
    void removeEntry(Connection connection, int id);
    FileMeta findItem(Connection connection, int id);
    void updateRecord(Connection connection, TagRecord tagRecord);
    /**
     * Takes a String id, while getNameOf takes an int.
     */
    String getNameById(Connection connection, String id);
    void markDeleted(Connection connection, int id);
    ArrayList queryByCriteria(Connection connection, hc criteria, boolean useApply);
    ArrayList queryFiltered(Connection connection, nc filter, ArrayList values, String query);
    /**
     * The offset and limit are not next to each other, so check the argument order when calling.
     */
    ArrayList queryComplex(Connection connection, nc filter, ArrayList values, boolean useApply, int offset, pc option, int limit);
    ArrayList queryPaged(Connection connection, int offset, int limit, boolean useApply);
    ArrayList searchPaged(Connection connection, String query, int offset, int limit);
    /**
     * The connection comes last here too, after the id and name.
     */
    ArrayList searchByName(int id, String name, Connection connection);
    int countMatching(Connection connection, String query);
    /**
     * Takes an offset and a limit, while listRange takes a start and an end.
     */
    ArrayList listPage(Connection connection, int offset, int limit);
    ArrayList listRange(Connection connection, int from, int to);
    ArrayList listHistory(Connection connection);
    ArrayList listValues(Connection connection);
    ArrayList listDescriptors(Connection connection);
    ArrayList listNames(Connection connection);
    ArrayList listIds(Connection connection);
    ArrayList listEntries(Connection connection);
    ArrayList listByParentId(Connection connection, int parentId);
    List<double[]> listRangesByValue(Connection connection, double value);
    int[] findIndicesByValue(Connection connection, double value);
    Map<String, Integer> countByGroup(Connection connection);
    /**
     * Both bounds are int values.
     */
    int countBetween(Connection connection, int since, int updatedAt);
    int updateFlag(Connection connection, int id, int flag, boolean useApply);
    ArrayList listItems(Connection connection);
    void clearEntry(Connection connection, int id);
}
