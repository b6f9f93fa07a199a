package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Oracle backend; every operation is a stub that returns a fixed default value.
public final class OracleStore extends AbstractDataAccess implements RecordDao {

    /**
     * The mode byte is passed unchanged to AbstractDataAccess.
     */
    public OracleStore(byte mode) {
        super(mode);
    }

    @Override
    public final java.sql.Connection openConnection(String dsn, ConnectionSettings settings) {
        // Only "oracle://" addresses are recognised, and even those never yield a connection.
        if (dsn.indexOf("oracle://") != 0) return null;
        String tail = dsn.substring(9);
        return null;
    }

    /**
     * Insert, update and lookup methods answer -1, so no call on this class produces a
     * non-negative id.
     */
    @Override public final int insertEntry(Connection c, EntryRecord entry) { return -1; }
    @Override public final int updateField(Connection c, String id, String val) { return -1; }
    @Override public final int insertTemplate(Connection c, ItemTemplate item) { return -1; }
    @Override public final int lookupId(Connection c, String name) { return -1; }
    /**
     * countRecords answers 1 while countBetween and countChildren answer -1, so callers must not
     * expect the counts to agree.
     */
    @Override public final int countRecords(Connection c) { return 1; }
    /**
     * Readiness, schema and column checks all report true, and the create methods report success
     * without touching the connection.
     */
    @Override public final boolean isReady(Connection c) { return true; }

    @Override public final void renameEntry(Connection c, String fromId, String toName) {}
    @Override public final void replaceList(Connection c, ArrayList ids) {}

    /**
     * Each list method builds a new empty ArrayList per call, so a caller may add to it without
     * affecting later results.
     */
    @Override public final ArrayList listIds(Connection c) { return new ArrayList<>(); }

    @Override
    public final int getIdByName(Connection c, String name) {
        // Unlike the fixed answers around it, this defers to the shared helper in
        // AbstractDataAccess, passing this store along.
        return AbstractDataAccess.resolveIdByName(this, c, name);
    }

    @Override public final ArrayList listEntries(Connection c) { return new ArrayList<>(); }
    @Override public final void deleteEntry(Connection c, int id) {}
    @Override public final void deleteRelation(Connection c, int id) {}
    /**
     * Text getters answer an empty string rather than null.
     */
    @Override public final String getSetting(Connection c, String key) { return ""; }
    @Override public final int insertRelation(Connection c, RelationRecord rel) { return -1; }
    @Override public final void updateTemplate(Connection c, ItemTemplate item) {}
    @Override public final boolean hasSchema(Connection c) { return true; }
    @Override public final void updateEntry(Connection c, EntryRecord entry, boolean flag) {}
    @Override public final ArrayList listRelationsOf(Connection c, int id) { return new ArrayList<>(); }
    /**
     * Single-record getters answer null, so callers need a null check.
     */
    @Override public final EntryRecord getEntry(Connection c, int id) { return null; }
    @Override public final int findCategoryId(Connection c, String name) { return -1; }
    @Override public final boolean tableHasColumns(Connection c, String table, String[] columns) { return true; }
    @Override public final String getMetadata(Connection c, String key) { return ""; }
    @Override public final EntrySummary getSummary(Connection c, int id) { return null; }
    /**
     * Point and id queries, like loadNameIndex, return null instead of an empty collection, unlike
     * the list methods.
     */
    @Override public final int[] findIdsWithin(Connection c, double distance) { return null; }
    @Override public final LinkedHashMap loadCategoryMap(Connection c) { return new LinkedHashMap<>(); }
    @Override public final void updateCategory(Connection c, CategoryRecord category) {}
    @Override public final List<double[]> findPointsWithin(Connection c, double distance) { return null; }
    @Override public final void setLabel(int id, String label, Connection c) {}
    /**
     * The schema version is always reported as 0.
     */
    @Override public final int getSchemaVersion(Connection c) { return 0; }
    @Override public final int insertCategory(Connection c, CategoryRecord category) { return -1; }
    @Override public final ArrayList listCategories(Connection c) { return new ArrayList<>(); }
    @Override public final ArrayList listTemplates(Connection c) { return new ArrayList<>(); }
    @Override public final void deleteTemplate(Connection c, int id) {}
    @Override public final ArrayList listLocations(Connection c) { return new ArrayList<>(); }
    @Override public final int insertLocation(Connection c, LocationRecord location) { return -1; }
    @Override public final ArrayList listRelations(Connection c) { return new ArrayList<>(); }
    @Override public final void deleteCategory(Connection c, int id) {}
    @Override public final void updateLocation(Connection c, LocationRecord location) {}
    @Override public final ArrayList listEntriesInRange(Connection c, int from, int to) { return new ArrayList<>(); }
    @Override public final String getName(Connection c, int id) { return ""; }
    @Override public final ArrayList listByLabel(int id, String label, Connection c) { return new ArrayList<>(); }
    @Override public final int findTemplateId(Connection c, String name) { return -1; }
    @Override public final ArrayList search(Connection c, SearchFilter filter, ArrayList terms, String text) { return new ArrayList<>(); }
    @Override public final int insertBatch(Connection c, ArrayList first, ArrayList second) { return -1; }
    @Override public final ArrayList listTables(Connection c) { return new ArrayList<>(); }
    @Override public final int linkEntries(Connection c, int from, int to, boolean flag) { return -1; }
    @Override public final LocationRecord getLocation(Connection c, int id) { return null; }
    @Override public final boolean createSchema(Connection c) { return true; }
    @Override public final ArrayList searchByText(Connection c, String text, int offset, int limit) { return new ArrayList<>(); }
    @Override public final List<double[]> loadAllPoints(Connection c) { return null; }
    @Override public final void setAttribute(Connection c, int id, String key, String value) {}
    @Override public final boolean createTable(Connection c, String table, String[] columns) { return true; }
    @Override public final void deleteLocation(Connection c, int id) {}
    @Override public final int insertAttachment(Connection c, AttachmentRecord attachment) { return -1; }
    @Override public final ArrayList queryEntries(Connection c, EntryQuery query, boolean flag) { return new ArrayList<>(); }
    @Override public final void setEntryFlag(Connection c, int id, boolean flag) {}
    @Override public final ArrayList listLinked(Connection c, int from, int to, boolean flag) { return new ArrayList<>(); }
    @Override public final ArrayList searchPaged(Connection c, SearchFilter filter, ArrayList terms, boolean flag, int offset, SortOrder order, int limit) { return new ArrayList<>(); }
    @Override public final LinkedHashMap loadTemplateMap(Connection c) { return new LinkedHashMap<>(); }
    @Override public final int countBetween(Connection c, int from, int to) { return -1; }
    @Override public final int countChildren(Connection c, int id) { return -1; }
    @Override public final CategoryRecord getCategory(Connection c, int id) { return null; }
    @Override public final ArrayList listRelationsBetween(Connection c, int from, int to) { return new ArrayList<>(); }
    @Override public final int getLastInsertId(Connection c) { return -1; }
    @Override public final Map<String, Integer> loadNameIndex(Connection c) { return null; }
    @Override public final void deleteAttachment(Connection c, int id) {}
    @Override public final void resetEntry(Connection c, int id) {}
    @Override public final ItemTemplate getTemplate(Connection c, int id) { return null; }
    @Override public final RelationRecord getRelation(Connection c, int id) { return null; }
    @Override public final void setSetting(Connection c, String key, String value) {}
    @Override public final void updateRelation(Connection c, RelationRecord rel) {}
}
