/*
 * Keeps a record store entirely in memory. Items live as PresentationTip objects in the map from
 * PresentationTip.getTips(), relations live in the static Relation maps, and the database id and
 * diagram properties live in KnowledgeBaseApi maps. The Relation maps are static, so every
 * MemoryStore instance sees the same relations. Only getIdByName passes the Connection on; the
 * other methods ignore it. Insert methods hand out ids that the find, save, delete and listing
 * methods then use as map keys, and operations with no in-memory counterpart return constants such
 * as -1, null, true or an empty collection.
 */
package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Store implementation backed entirely by in-memory maps.
 */
public final class MemoryStore extends AbstractDataAccess implements RecordDao {
    @Override
    public final String getProperty(Connection connection, String key) {
        // Ignores key and returns whatever is stored under "_database_id"; a non-String value
        // there would throw ClassCastException.
        return (String) KnowledgeBaseApi.getDefaultParams().get("_database_id");
    }

    @Override
    public final int getIdByName(Connection connection, String name) {
        // Delegates to the shared base-class lookup, the one method here that hands the Connection
        // on.
        return AbstractDataAccess.lookupIdForName(this, connection, name);
    }

    @Override
    public final void storeEntry(Connection connection, RelationRecord record) {
        // Copies the editable fields onto the stored relation in place and never inserts; sourceId
        // and targetId are final and not read from the record, so this cannot move a relation, and
        // an unknown id is silently ignored.
        int id = record.id;
        // load() must run before byId is read; the same null check guards every Relation map
        // access in this class.
        if (Relation.byId == null) {
            Relation.load();
        }
        Relation relation = Relation.byId.get(id);
        if (relation != null) {
            relation.kind = record.templateId;
            relation.label = record.name;
            relation.note = record.description;
            relation.order = record.sequenceFrom;
            relation.extra = record.properties;
        }
    }

    @Override
    public final void deleteItem(Connection connection, int id) {
        // Integer.valueOf makes this a key removal; relations that point at the removed item stay
        // in the Relation maps.
        PresentationTip.getTips().remove(Integer.valueOf(id));
    }

    @Override
    public final ArrayList listRepository(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final void sortRelationsByName(Connection connection, int id, boolean enabled) {
    }

    @Override
    public final int findRelationTemplateId(Connection connection, String name) {
        return -1;
    }

    @Override
    public final List<double[]> listLearnProgress(Connection connection) {
        return null;
    }

    @Override
    public final int nextUndoPosition(Connection connection) {
        return 0;
    }

    @Override
    public final boolean undo(Connection connection, String description, String[] properties) {
        return true;
    }

    @Override
    public final void deleteItemTemplate(Connection connection, int id) {
    }

    @Override
    public final void deleteItemAttachment(Connection connection, int id) {
    }

    @Override
    public final int insertLink(Connection connection, Attachment attachment) {
        return -1;
    }

    @Override
    public final int insertEntryRecord(Connection connection, Item item) {
        // A null uri throws here; an empty one is replaced before the tip is stored.
        if (item.uri.isEmpty()) {
            item.uri = createUniqueId();
        }
        // This id is the map key that findEntryById, saveEntry, getNameOf and deleteItem later
        // use.
        int id = PresentationTip.allocateId();
        // The tip receives name, description, link and properties; a replaced uri stays only on
        // the caller's Item.
        PresentationTip.getTips().put(id, new PresentationTip(id, item.name, item.description, item.directLinkUrl, item.properties));
        return id;
    }

    @Override
    public final FileMeta findItemPreview(Connection connection, int id) {
        return null;
    }

    @Override
    public final int[] countReviewedCards(Connection connection, double value) {
        return null;
    }

    @Override
    public final int findItemTemplateId(Connection connection, String name) {
        return -1;
    }

    @Override
    public final int findRecordIdByUri(Connection connection, String key) {
        return -1;
    }

    @Override
    public final RelationRecord findRecord(Connection connection, int id) {
        if (Relation.byId == null) {
            Relation.load();
        }
        Relation relation = Relation.byId.get(id);
        if (relation != null) {
            // A fresh copy on each call, so editing the returned record changes nothing until it
            // is passed to storeEntry; targetOrder is not copied.
            RelationRecord record = new RelationRecord();
            record.id = id;
            record.idFrom = relation.sourceId;
            record.idTo = relation.targetId;
            record.templateId = relation.kind;
            record.name = relation.label;
            record.description = relation.note;
            record.sequenceFrom = relation.order;
            record.properties = relation.extra;
            return record;
        }
        return null;
    }

    @Override
    public final String getDiagramProperty(Connection connection, String key) {
        HashMap properties = KnowledgeBaseApi.properties;
        // Creates the shared map on first access, so a store with no properties reads every key as
        // null instead of throwing.
        if (properties == null) {
            properties = new HashMap();
            KnowledgeBaseApi.properties = properties;
        }
        return (String) properties.get(key);
    }

    @Override
    public final Item findEntryById(Connection connection, int id) {
        PresentationTip presentationTip = (PresentationTip) PresentationTip.getTips().get(id);
        if (presentationTip != null) {
            // A fresh Item on each call; uri and the other fields the tip does not hold are not
            // set here.
            Item item = new Item();
            item.id = id;
            item.name = presentationTip.title;
            item.description = presentationTip.summary;
            item.directLinkUrl = presentationTip.subtitle;
            item.properties = presentationTip.footnote;
            return item;
        }
        return null;
    }

    @Override
    public final Map<String, Integer> getDatabaseStatistics(Connection connection) {
        return null;
    }

    @Override
    public final void addUndoStep(Connection connection, int id, String title, String subtitle) {
    }

    @Override
    public final List<double[]> listReviewLog(Connection connection, double since) {
        return null;
    }

    @Override
    public final void combineUndoSteps(int id, String label, Connection connection) {
    }

    @Override
    public final int findItemAttachmentId(Connection connection, int itemId, int recordId) {
        return -1;
    }

    @Override
    public final boolean shrinkDatabase(Connection connection) {
        return true;
    }

    @Override
    public final LinkedHashMap mapItemTags(Connection connection) {
        return new LinkedHashMap();
    }

    @Override
    public final void saveSummary(Connection connection, ContentRecord record) {
    }

    @Override
    public final ArrayList listItemTemplates(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final int insertRelationTemplate(Connection connection, RelationTemplate template) {
        return -1;
    }

    @Override
    public final ArrayList queryFiltered(Connection connection, JsonObject filter, ArrayList arrayList, String text) {
        return new ArrayList();
    }

    @Override
    public final String getNameOf(Connection connection, int id) {
        PresentationTip presentationTip = (PresentationTip) PresentationTip.getTips().get(id);
        // Unknown ids give an empty string, not null.
        return presentationTip != null ? presentationTip.title : "";
    }

    @Override
    public final ArrayList listEntries(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final ArrayList searchTemplateNames(Connection connection, String term, int limit, int templateType) {
        return new ArrayList();
    }

    @Override
    public final int nextUndoStepId(Connection connection) {
        return 1;
    }

    @Override
    public final ArrayList queryComplex(Connection connection, JsonObject filter, ArrayList arrayList, boolean flag, int limit, JsonPrimitive bucketKey, int offset) {
        return new ArrayList();
    }

    @Override
    public final ArrayList listAttachments(Connection connection, int itemId, int relationId, boolean withSmallPreview) {
        return new ArrayList();
    }

    @Override
    public final void updateItemTemplate(Connection connection, ItemTemplate template) {
    }

    @Override
    public final RelationTemplate findRelationTemplate(Connection connection, int id) {
        return null;
    }

    @Override
    public final void setProperty(Connection connection, String key, String value) {
        // Whatever key is passed, and whether or not a value already exists, value lands under
        // "_database_id", the entry getProperty reads.
        if (getProperty(connection, "_database_id") != null) {
            KnowledgeBaseApi.getDefaultParams().put("_database_id", value);
        } else {
            KnowledgeBaseApi.getDefaultParams().put("_database_id", value);
        }
    }

    @Override
    public final void setDiagramProperty(Connection connection, String key, String value) {
        // getDiagramProperty has already created the map if it was missing, so the map read next
        // is set; either branch then overwrites key with value.
        String nameById = getDiagramProperty(connection, key);
        HashMap hashMap = KnowledgeBaseApi.properties;
        if (nameById != null) {
            if (hashMap == null) {
                hashMap = new HashMap();
                KnowledgeBaseApi.properties = hashMap;
            }
            hashMap.put(key, value);
            return;
        }
        if (hashMap == null) {
            hashMap = new HashMap();
            KnowledgeBaseApi.properties = hashMap;
        }
        hashMap.put(key, value);
    }

    @Override
    public final int findRecordId(Connection connection, String key, String value) {
        return -1;
    }

    @Override
    public final void updateRelationTemplate(Connection connection, RelationTemplate template) {
    }

    @Override
    public final ArrayList listPage(Connection connection, int offset, int limit) {
        return new ArrayList();
    }

    @Override
    public final ArrayList listUndoDescriptions(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final boolean beginTransaction(Connection connection) {
        return true;
    }

    @Override
    public final void setAttachmentOrder(Connection connection, ArrayList arrayList) {
    }

    @Override
    public final void deleteRelation(Connection connection, int id) {
        if (Relation.byId == null) {
            Relation.load();
        }
        Relation relation = Relation.byId.get(id);
        if (relation != null) {
            if (Relation.bySource == null) {
                Relation.load();
            }
            // Removes this relation from its source's list. removeAll with a singleton drops every
            // equal entry, and Relation keeps Object's identity equality. Emptied lists stay in
            // the map.
            List<Relation> list = Relation.bySource.get(relation.sourceId);
            if (list != null) {
                list.removeAll(Collections.singleton(relation));
            }
            if (Relation.byTarget == null) {
                Relation.load();
            }
            List<Relation> list2 = Relation.byTarget.get(relation.targetId);
            if (list2 != null) {
                list2.removeAll(Collections.singleton(relation));
            }
            if (Relation.byId == null) {
                Relation.load();
            }
            // byId is cleared last, after both index lists; an unknown id leaves all three maps
            // untouched.
            Relation.byId.remove(Integer.valueOf(id));
        }
    }

    @Override
    public final ArrayList findOrCreateTagIds(Connection connection, ArrayValue tags, boolean relationTags) {
        return new ArrayList();
    }

    @Override
    public final void deleteRecord(Connection connection, int id) {
    }

    @Override
    public final int insertRecord(Connection connection, ContentRecord record) {
        return -1;
    }

    @Override
    public final int saveLearnProgress(Connection connection, ArrayList progressRows, ArrayList reviewRows) {
        return -1;
    }

    @Override
    public final ArrayList listItems(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final boolean commitTransaction(Connection connection) {
        return true;
    }

    @Override
    public final void archiveEntry(Connection connection, int id) {
    }

    @Override
    public final ContentRecord findSummary(Connection connection, int id) {
        return null;
    }

    @Override
    public final void renumberRelations(Connection connection, int id) {
    }

    @Override
    public final Connection openConnection(String url, ConnectionSettings settings) {
        if (url.indexOf("memobject://") != 0) {
            return null;
        }
        return null;
    }

    @Override
    public final int insertItemTemplate(Connection connection, ItemTemplate template) {
        return -1;
    }

    @Override
    public final ItemTemplate findItemTemplate(Connection connection, int id) {
        return null;
    }

    @Override
    public final ArrayList listRedoDescriptions(Connection connection) {
        return new ArrayList();
    }

    @Override
    public final int nextRelationSequence(Connection connection, int id) {
        return -1;
    }

    @Override
    public final int firstItemId(Connection connection) {
        // "First" is whichever entry the map's iterator yields first; -1 means there are no items,
        // or that entry's value is null.
        if (!PresentationTip.getTips().isEmpty()) {
            PresentationTip presentationTip = (PresentationTip) ((Map.Entry) PresentationTip.getTips().entrySet().iterator().next()).getValue();
            if (presentationTip != null) {
                return presentationTip.id;
            }
        }
        return -1;
    }

    @Override
    public final int insertAttachment(Connection connection, int recordId, int targetId, boolean isRelation) {
        return -1;
    }

    @Override
    public final void saveEntry(Connection connection, Item item, boolean flag) {
        PresentationTip presentationTip = (PresentationTip) PresentationTip.getTips().get(item.id);
        if (presentationTip != null) {
            // searchTitle is refreshed together with title so searchByName sees the new name.
            // toLowerCase uses the default locale, and a null name throws. flag is not read, and
            // unknown ids are ignored.
            String title = item.name;
            presentationTip.title = title;
            presentationTip.searchTitle = title.toLowerCase();
            presentationTip.summary = item.description;
            presentationTip.subtitle = item.directLinkUrl;
            presentationTip.footnote = item.properties;
        }
    }

    // Collects the relations whose source or target is the given id.
    @Override
    public final ArrayList listByParentId(Connection connection, int id) {
        ArrayList arrayList = new ArrayList();
        if (Relation.bySource == null) {
            Relation.load();
        }
        List fromSource = Relation.bySource.get(id);
        // Missing lists are replaced by empty ones, so an id with no relations gives an empty
        // result.
        if (fromSource == null) {
            fromSource = new ArrayList();
        }
        if (Relation.byTarget == null) {
            Relation.load();
        }
        List<Relation> toTarget = Relation.byTarget.get(id);
        List targets = toTarget == null ? new ArrayList() : toTarget;
        // A relation whose source and target both equal id sits in both lists, so it appears twice
        // in the result.
        ArrayList all = new ArrayList(fromSource);
        all.addAll(targets);
        // Sorted by Relation.compareTo: order first, then id.
        Collections.sort(all);
        for (Object o : all) {
            Relation relation = (Relation) o;
            RelationRecord record = new RelationRecord();
            record.id = relation.id;
            record.idFrom = relation.sourceId;
            record.idTo = relation.targetId;
            record.templateId = relation.kind;
            record.name = relation.label;
            record.description = relation.note;
            record.sequenceFrom = relation.order;
            record.properties = relation.extra;
            arrayList.add(record);
        }
        return arrayList;
    }

    // Matches the query at the start of a word in the lower-cased titles.
    @Override
    public final ArrayList searchByName(int limit, String query, Connection connection) {
        int indexOf;
        ArrayList arrayList = new ArrayList();
        for (Map.Entry<Integer, PresentationTip> entry : PresentationTip.getTips().entrySet()) {
            PresentationTip presentationTip = entry.getValue();
            // Each retry starts one past the previous hit and stops at a hit at index 0 or after a
            // space. For title "red fox and box" and query "ox", the hits at 5 and 13 follow
            // letters, then -1 ends the loop with no match; query "fo" hits 4 after a space, so
            // its position is 4. The query is not lower-cased, so upper-case letters in it never
            // match. An empty query matches every tip at position 0.
            int position = -1;
            do {
                int from = position + 1;
                indexOf = presentationTip.searchTitle.indexOf(query, from);
                position = indexOf;
                if (indexOf < 0) {
                    break;
                }
            } while (indexOf != 0 && presentationTip.searchTitle.charAt(indexOf - 1) != ' ');
            if (position >= 0) {
                SearchMatch match = new SearchMatch();
                match.id = presentationTip.id;
                match.text = presentationTip.searchTitle;
                match.position = position;
                arrayList.add(match);
            }
        }
        // Result order comes from SearchMatch's compareTo, not from the map's iteration order.
        Collections.sort(arrayList);
        ArrayList arrayList2 = new ArrayList();
        Iterator it = arrayList.iterator();
        int count = 0;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SearchMatch match = (SearchMatch) it.next();
            SearchTextHit cursor = new SearchTextHit();
            cursor.itemId = match.id;
            cursor.startPos = query.isEmpty() ? 0 : match.position;
            arrayList2.add(cursor);
            count++;
            // The count is checked only after adding, so a limit of 0 or less still returns one
            // hit when there is any.
            if (count >= limit) {
                break;
            }
        }
        return arrayList2;
    }

    @Override
    public final boolean redo(Connection connection, String description, String[] properties) {
        return true;
    }

    @Override
    public final int insertEntry(Connection connection, RelationRecord record) {
        // Ids come from the static counter and start at 0 because lastId starts at -1;
        // deleteRelation does not lower it, so freed ids are not handed out again here.
        int id = Relation.nextId();
        int sourceId = record.idFrom;
        int targetId = record.idTo;
        // targetOrder starts at 0, and the record's idFrom and idTo fix the relation's ends for
        // good.
        Relation relation = new Relation(id, sourceId, targetId, record.templateId, record.name, record.description, record.sequenceFrom, 0, record.properties);
        if (Relation.byId == null) {
            Relation.load();
        }
        Relation.byId.put(id, relation);
        if (Relation.bySource == null) {
            Relation.load();
        }
        List<Relation> list = Relation.bySource.get(sourceId);
        // Each end's list is created on first use and registered in its map before the relation is
        // added.
        if (list == null) {
            list = new ArrayList<>();
            if (Relation.bySource == null) {
                Relation.load();
            }
            Relation.bySource.put(sourceId, list);
        }
        list.add(relation);
        if (Relation.byTarget == null) {
            Relation.load();
        }
        List<Relation> list2 = Relation.byTarget.get(targetId);
        if (list2 == null) {
            list2 = new ArrayList<>();
            if (Relation.byTarget == null) {
                Relation.load();
            }
            Relation.byTarget.put(targetId, list2);
        }
        list2.add(relation);
        return id;
    }

    @Override
    public final LinkedHashMap mapRelationTags(Connection connection) {
        return new LinkedHashMap();
    }

    @Override
    public final ArrayList listRange(Connection connection, int from, int to) {
        return new ArrayList();
    }

    @Override
    public final ArrayList listRelationTemplates(Connection connection) {
        return new ArrayList();
    }

    /**
     * mode is passed unchanged to the base class.
     */
    public MemoryStore(byte mode) {
        super(mode);
    }

    /**
     * A relation kept in memory, indexed by id and by both ends. The maps start empty on the first
     * load().
     */
    public static final class Relation implements Comparable<Relation> {
        /**
         * Public static, so shared by every MemoryStore and null until load() runs; code that
         * touches them checks for null first.
         */
        public static HashMap<Integer, Relation> byId;
        public static HashMap<Integer, List<Relation>> bySource;
        public static HashMap<Integer, List<Relation>> byTarget;
        /**
         * Starts at -1 so the first nextId() returns 0.
         */
        public static int lastId = -1;

        public final int id;
        public final int sourceId;
        public final int targetId;
        public int kind;
        public String label;
        public String note;
        public int order;
        /**
         * Set only through the constructor; insertEntry passes 0, and no record copy carries it.
         */
        public int targetOrder;
        public String extra;

        public Relation(int id, int sourceId, int targetId, int kind, String label, String note, int order, int targetOrder, String extra) {
            this.id = id;
            this.sourceId = sourceId;
            this.targetId = targetId;
            this.kind = kind;
            this.label = label;
            this.note = note;
            this.order = order;
            this.targetOrder = targetOrder;
            this.extra = extra;
        }

        /**
         * Creates all three maps together, and only while byId is null; it never clears maps that
         * already exist.
         */
        public static void load() {
            if (byId == null) {
                byId = new HashMap<Integer, Relation>();
                bySource = new HashMap<Integer, List<Relation>>();
                byTarget = new HashMap<Integer, List<Relation>>();
            }
        }

        public static int nextId() {
            return ++lastId;
        }

        // By order, then by id.
        @Override
        public int compareTo(Relation other) {
            int result = Integer.compare(order, other.order);
            return result != 0 ? result : Integer.compare(id, other.id);
        }
    }
}
