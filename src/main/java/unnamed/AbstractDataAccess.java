/*
 * Shared logic behind the stores: static helpers that take a RecordDao and a JDBC Connection, turn
 * the bridge's requests into DAO calls and answer with compact JSON built from JsonObject and
 * ArrayValue and written by JsonCodec. Read helpers use short keys, and most of them set "r" to 1
 * when the record exists. The write helpers do nothing when an id is negative or beginTransaction
 * returns false. getAllData and importData exchange a whole KnowledgeBase, and importData maps
 * every exported id to a newly inserted one. The colour constants and backgroundLuminance are
 * plain values for colour code and touch no store.
 */
package unnamed;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base of the stores. The static helpers serve JSInterface's actions over any store: each one that
 * writes runs as one undo step (beginTransaction, nextUndoStepId, the change, addUndoStep,
 * commitTransaction).
 */
public abstract class AbstractDataAccess implements DataAccess {

    /**
     * CIE XYZ of the D65 white point, Y scaled to 100 (read by ViewingConditions).
     */
    public static final float[] whitePoint = {95.047f, 100.0f, 108.883f};

    /**
     * XYZ to the RGB space of CAM16 (read by ViewingConditions).
     */
    public static final float[][] colorMatrix = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    /**
     * The knowledge base as getAllData writes it and importData reads it.
     */
    public static final class KnowledgeBase {
        public ArrayList<ItemTemplate> itemTemplates = new ArrayList<ItemTemplate>();
        public ArrayList<RelationTemplate> relationTemplates = new ArrayList<RelationTemplate>();
        public ArrayList<Item> items = new ArrayList<Item>();
        public ArrayList<RelationRecord> relations = new ArrayList<RelationRecord>();
        /**
         * Each referenced content record appears once here, however many attachments point at it.
         */
        public ArrayList<ContentRecord> repository = new ArrayList<ContentRecord>();
        public ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    }

    /**
     * The mode argument is accepted but not stored.
     */
    public AbstractDataAccess(byte mode) {
    }

    /**
     * Luminance Y of a mid-grey background, the Y of L* = 50.
     */
    public static float backgroundLuminance() {
        // (50 + 16) / 116 = 0.5690, cubed is 0.1842, and times 100 gives a Y of about 18.42.
        return (float) (Math.pow((50.0 + 16.0) / 116.0, 3.0) * 100.0);
    }

    public String createUniqueId() {
        // Ids come from HtmlTextUtils.randomHexId.
        return HtmlTextUtils.randomHexId();
    }

    /**
     * Errors are thrown at once; a RuntimeException is returned as it is and a checked exception
     * is wrapped. Because it returns, a call site can be written as throw rethrow(e).
     */
    public RuntimeException rethrow(Throwable failure) {
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        return failure instanceof RuntimeException ? (RuntimeException) failure : new RuntimeException(failure);
    }

    /**
     * The id of the item named exactly so (case ignored), found through its search text; -1 if
     * there is none.
     */
    public static int lookupIdForName(RecordDao dao, Connection connection, String name) {
        // The name is trimmed on both sides of the comparison, so a blank or empty name finds
        // nothing.
        String wanted = name.trim();
        if (wanted.isEmpty()) {
            return -1;
        }
        // Every hit is checked with no limit, but only hits starting at position 0 whose stored
        // name equals the wanted one, ignoring case. For example, searching "Rome" also hits
        // "Roman Empire", which fails the equality test and is skipped.
        for (SearchTextHit hit : dao.searchByName(Integer.MAX_VALUE, normalizeText(wanted).toLowerCase(), connection)) {
            if (hit.startPos == 0 && dao.getNameOf(connection, hit.itemId).trim().equalsIgnoreCase(wanted)) {
                return hit.itemId;
            }
        }
        return -1;
    }

    public static String normalizeText(String text) {
        return SqliteItemStore.normalizeSearchText(text);
    }

    /**
     * Drops text up to its next word and moves pos[0] on by as many code points; "" at the end.
     */
    public static String deleteLeadingTerm(String text, int[] pos) {
        // pos is a one-element array so the new position reaches the caller; it is set to the
        // count nextWord returns.
        HtmlTextUtils.TextWithCount next = SqliteItemStore.nextWord(text, pos[0]);
        pos[0] = next.count;
        return next.text;
    }

    /**
     * Templates, the items the JSON filter (queryitems' filter) picks, or all, the relations
     * between them, their attachments and the repository records these point at.
     */
    public static String getAllData(RecordDao dao, Connection connection, String jsonFilter) {
        KnowledgeBase data = new KnowledgeBase();
        data.itemTemplates.addAll(dao.listItemTemplates(connection));
        data.relationTemplates.addAll(dao.listRelationTemplates(connection));
        // picked stays null when there is no filter, which keeps every item. A filter that parses
        // to something other than an object leaves picked empty, so no items and no relations are
        // exported.
        HashSet<Integer> picked = null;
        if (!jsonFilter.isEmpty()) {
            picked = new HashSet<Integer>();
            JsonElement filter = QueryHelper.parseJson(jsonFilter);
            if (filter instanceof JsonObject) {
                for (Item item : dao.queryComplex(connection, (JsonObject) filter, new ArrayList(), false, Integer.MAX_VALUE, null, -1)) {
                    picked.add(item.id);
                }
            }
        }
        // Items with no entry in the tag map get a null tag list, since Map.get returns null.
        Map itemTags = dao.mapItemTags(connection);
        HashSet<Integer> records = new HashSet<Integer>();
        for (Object entry : dao.listItems(connection)) {
            Item item = (Item) entry;
            if (picked == null || picked.contains(item.id)) {
                item.tagIds = (List<Integer>) itemTags.get(item.id);
                data.items.add(item);
                // Each attachment is given its owner's id, so importData can find its new target.
                for (Attachment attachment : dao.listAttachments(connection, item.id, -1, false)) {
                    attachment.itemId = item.id;
                    data.attachments.add(attachment);
                    records.add(attachment.recordId);
                }
            }
        }
        for (Object entry : dao.listEntries(connection)) {
            RelationRecord relation = (RelationRecord) entry;
            // With a filter, a relation is kept only when both of its ends were picked, so the
            // export never refers to an item it lacks.
            if (picked == null || (picked.contains(relation.idFrom) && picked.contains(relation.idTo))) {
                // Sequences, level, uri and tags are copied from the record findRecord returns
                // onto the row listEntries gave.
                RelationRecord stored = dao.findRecord(connection, relation.id);
                relation.sequenceFrom = stored.sequenceFrom;
                relation.sequenceTo = stored.sequenceTo;
                relation.visibleUpToLevel = stored.visibleUpToLevel;
                relation.uri = stored.uri;
                relation.tagIds = stored.tagIds;
                data.relations.add(relation);
                for (Attachment attachment : dao.listAttachments(connection, -1, relation.id, false)) {
                    attachment.relationId = relation.id;
                    attachment.forRelation = true;
                    data.attachments.add(attachment);
                    records.add(attachment.recordId);
                }
            }
        }
        // records holds the ids still to export; remove is true only the first time, so each
        // record is written once and takes the description of the first attachment that names it.
        // For example, two attachments on record 9 give one repository entry with the first one's
        // description.
        for (Attachment attachment : data.attachments) {
            if (records.remove(attachment.recordId)) {
                ContentRecord content = dao.findSummary(connection, attachment.recordId);
                content.id = attachment.recordId;
                content.description = attachment.description;
                data.repository.add(content);
            }
        }
        return new JsonCodec().toJson(data);
    }

    /**
     * Adds getAllData's JSON to the knowledge base as one undo step: templates are matched by
     * template name or made, items, relations, repository records and attachments are added with
     * new ids. Returns "1", or "0" for unreadable JSON.
     */
    public static String importData(RecordDao dao, Connection connection, String json, String undoText, String undoProperties) {
        KnowledgeBase data;
        try {
            // JSON that fails to parse, or parses to null, gives "0" before any transaction
            // starts.
            data = new JsonCodec().fromJson(json, KnowledgeBase.class);
        } catch (RuntimeException unreadable) {
            data = null;
        }
        if (data == null) {
            return "0";
        }
        // When beginTransaction returns false nothing is imported, yet "1" is still returned.
        if (dao.beginTransaction(connection)) {
            int undoStep = dao.nextUndoStepId(connection);
            HashMap<Integer, Integer> itemTemplateIds = new HashMap<Integer, Integer>();
            for (ItemTemplate template : data.itemTemplates) {
                // A named template reuses the existing one with that name; an unnamed one is
                // always inserted. The map turns exported template ids into ids in this base.
                int id = template.templateName == null ? -1 : dao.findItemTemplateId(connection, template.templateName);
                itemTemplateIds.put(template.id, id >= 0 ? id : dao.insertItemTemplate(connection, template));
            }
            HashMap<Integer, Integer> relationTemplateIds = new HashMap<Integer, Integer>();
            for (RelationTemplate template : data.relationTemplates) {
                int id = template.templateName == null ? -1 : dao.findRelationTemplateId(connection, template.templateName);
                relationTemplateIds.put(template.id, id >= 0 ? id : dao.insertRelationTemplate(connection, template));
            }
            HashMap<Integer, Integer> itemIds = new HashMap<Integer, Integer>();
            for (Item item : data.items) {
                item.templateId = newId(itemTemplateIds, item.templateId);
                // Tag ids go through the item template map, since tags are item templates (getItem
                // looks them up with findItemTemplate); relation tags likewise use the relation
                // template map.
                item.tagIds = newIds(itemTemplateIds, item.tagIds);
                itemIds.put(item.id, dao.insertEntryRecord(connection, item));
            }
            HashMap<Integer, Integer> relationIds = new HashMap<Integer, Integer>();
            for (RelationRecord relation : data.relations) {
                // Relations whose ends were not both imported are dropped.
                if (itemIds.containsKey(relation.idFrom) && itemIds.containsKey(relation.idTo)) {
                    relation.idFrom = itemIds.get(relation.idFrom);
                    relation.idTo = itemIds.get(relation.idTo);
                    relation.templateId = newId(relationTemplateIds, relation.templateId);
                    relation.tagIds = newIds(relationTemplateIds, relation.tagIds);
                    relationIds.put(relation.id, dao.insertEntry(connection, relation));
                }
            }
            HashMap<Integer, Integer> recordIds = new HashMap<Integer, Integer>();
            // Every exported record is inserted as a new one; none is matched against records
            // already in the base.
            for (ContentRecord content : data.repository) {
                recordIds.put(content.id, dao.insertRecord(connection, content));
            }
            for (Attachment attachment : data.attachments) {
                // An attachment is made only when both its target and its record were imported.
                // For example, with itemIds {12 → 40} and recordIds {9 → 71}, an item attachment
                // of record 9 on item 12 becomes insertAttachment(71, 40, false).
                Integer target = attachment.forRelation ? relationIds.get(attachment.relationId) : itemIds.get(attachment.itemId);
                Integer record = recordIds.get(attachment.recordId);
                if (target != null && record != null) {
                    dao.insertAttachment(connection, record, target, attachment.forRelation);
                }
            }
            // The undo step is written after every insert and before the commit, so undoing it
            // covers the whole import.
            dao.addUndoStep(connection, undoStep, undoText, undoProperties);
            dao.commitTransaction(connection);
        }
        return "1";
    }

    // An id through the map of imported ids; ids not imported, such as -1, become -1.
    private static int newId(HashMap<Integer, Integer> ids, int id) {
        Integer mapped = ids.get(id);
        return mapped != null ? mapped : -1;
    }

    private static List<Integer> newIds(HashMap<Integer, Integer> ids, List<Integer> oldIds) {
        // A null list stays null, unlike an empty one, which becomes a new empty list.
        if (oldIds == null) {
            return null;
        }
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (Integer id : oldIds) {
            result.add(newId(ids, id));
        }
        return result;
    }

    /**
     * Attaches repository record recordId to an item (or a relation); returns the new attachment
     * id, -1 if none was made.
     */
    public static String attachRecord(RecordDao dao, Connection connection, int recordId, int targetId, boolean isRelation, String undoText, String undoProperties) {
        int attachmentId = -1;
        // Negative ids or a failed beginTransaction give "-1" and change nothing.
        if (recordId >= 0 && targetId >= 0 && dao.beginTransaction(connection)) {
            int undoStep = dao.nextUndoStepId(connection);
            attachmentId = dao.insertAttachment(connection, recordId, targetId, isRelation);
            dao.addUndoStep(connection, undoStep, undoText, undoProperties);
            dao.commitTransaction(connection);
        }
        return String.valueOf(attachmentId);
    }

    public static void deleteAttachment(RecordDao dao, Connection connection, int attachmentId, String undoText, String undoProperties) {
        // A negative id or a failed beginTransaction leaves the store untouched.
        if (attachmentId >= 0 && dao.beginTransaction(connection)) {
            int undoStep = dao.nextUndoStepId(connection);
            dao.deleteItemAttachment(connection, attachmentId);
            dao.addUndoStep(connection, undoStep, undoText, undoProperties);
            dao.commitTransaction(connection);
        }
    }

    public static String deleteRepositoryRecord(RecordDao dao, Connection connection, int recordId, String undoText, String undoProperties) {
        // "1" is returned whether or not anything was deleted.
        if (recordId >= 0 && dao.beginTransaction(connection)) {
            int undoStep = dao.nextUndoStepId(connection);
            dao.deleteRecord(connection, recordId);
            dao.addUndoStep(connection, undoStep, undoText, undoProperties);
            dao.commitTransaction(connection);
        }
        return "1";
    }

    public static void deleteRelationTemplate(RecordDao dao, Connection connection, int templateId, String undoText, String undoProperties) {
        // A negative id or a failed beginTransaction leaves the store untouched.
        if (templateId >= 0 && dao.beginTransaction(connection)) {
            int undoStep = dao.nextUndoStepId(connection);
            dao.archiveEntry(connection, templateId);
            dao.addUndoStep(connection, undoStep, undoText, undoProperties);
            dao.commitTransaction(connection);
        }
    }

    /**
     * {"i": id, "n": name, "t": description, "u": link, "ti": template id, "tn": its template name,
     * "tg": [{"i", "n"}] tags, "o": properties, "r": 1 if found}.
     */
    public static String getItem(int id, RecordDao dao, Connection connection) {
        // Defaults are written first, so the page gets the same keys whether or not the item
        // exists; a found item writes the same keys again with its values.
        JsonObject json = new JsonObject();
        json.addNumber("i", id);
        json.addString("n", "");
        json.addString("t", "");
        json.addString("u", "");
        json.addNumber("ti", -1);
        json.addString("tn", "");
        json.add("tg", new ArrayValue());
        json.addString("o", "");
        json.addNumber("r", 0);
        // Negative ids are not looked up and keep every default.
        Item item = id >= 0 ? dao.findEntryById(connection, id) : null;
        if (item != null) {
            json.addString("n", item.name);
            json.addString("t", item.description);
            json.addString("u", item.directLinkUrl);
            json.addNumber("ti", item.templateId);
            // "tn" stays "" when the item has no template or the template can't be found.
            ItemTemplate template = item.templateId >= 0 ? dao.findItemTemplate(connection, item.templateId) : null;
            if (template != null) {
                json.addString("tn", template.templateName);
            }
            // Tags whose template can't be found are left out of "tg".
            for (Integer tagId : item.tagIds) {
                ItemTemplate tag = dao.findItemTemplate(connection, tagId);
                if (tag != null) {
                    JsonObject tagJson = new JsonObject();
                    tagJson.addNumber("i", tagId);
                    tagJson.addString("n", tag.templateName);
                    json.getArray("tg").add(tagJson);
                }
            }
            json.addString("o", item.properties);
            json.addNumber("r", 1);
        }
        return new JsonCodec().toJson(json);
    }

    /**
     * {"i": id, "tn": template name, "n": name, "t": description, "u": link, "o": properties, "r":
     * 1 if found}.
     */
    public static String getItemTemplate(int id, RecordDao dao, Connection connection) {
        JsonObject json = new JsonObject();
        // Unlike getItem, a missing template yields only "i" and "r".
        json.addNumber("i", id);
        json.addNumber("r", 0);
        ItemTemplate template = id >= 0 ? dao.findItemTemplate(connection, id) : null;
        if (template != null) {
            json.addString("tn", template.templateName);
            json.addString("n", template.name);
            json.addString("t", template.description);
            json.addString("u", template.directLinkUrl);
            json.addString("o", template.properties);
            json.addNumber("r", 1);
        }
        return new JsonCodec().toJson(json);
    }

    /**
     * {"i": id, "tn": template name, "n": name, "b": back name, "t": description, "u": link, "v":
     * visible up to level, "o": properties, "r": 1 if found}.
     */
    public static String getRelationTemplate(int id, RecordDao dao, Connection connection) {
        JsonObject json = new JsonObject();
        // As with item templates, a missing relation template yields only "i" and "r".
        json.addNumber("i", id);
        json.addNumber("r", 0);
        RelationTemplate template = id >= 0 ? dao.findRelationTemplate(connection, id) : null;
        if (template != null) {
            json.addString("tn", template.templateName);
            json.addString("n", template.name);
            json.addString("b", template.backRelName);
            json.addString("t", template.description);
            json.addString("u", template.directLinkUrl);
            json.addNumber("v", template.visibleUpToLevel);
            json.addString("o", template.properties);
            json.addNumber("r", 1);
        }
        return new JsonCodec().toJson(json);
    }

    /**
     * [{"i": item id, "n": name}] of at most maxResults items of the template, tags included.
     */
    public static String getItemsInCategory(RecordDao dao, Connection connection, int templateId, int maxResults) {
        ArrayValue json = new ArrayValue();
        // maxResults is passed to listPage, which applies the limit.
        for (Object entry : dao.listPage(connection, templateId, maxResults)) {
            Item item = (Item) entry;
            JsonObject itemJson = new JsonObject();
            itemJson.addNumber("i", item.id);
            itemJson.addString("n", item.name);
            json.add(itemJson);
        }
        return new JsonCodec().toJson(json);
    }

    /**
     * [{"a": attachment id, "r": record id, "n": name, "d": description, "t": data type, "m": MIME
     * type, "p": small preview in Base64 or "", "ift": 1 or 0}] in attachment order.
     */
    public static String getAttachments(RecordDao dao, Connection connection, int id, boolean isRelation) {
        ArrayValue json = new ArrayValue();
        // The id fills the item slot or the relation slot and -1 fills the other, so only one kind
        // of owner is matched.
        for (Attachment attachment : dao.listAttachments(connection, isRelation ? -1 : id, isRelation ? id : -1, true)) {
            JsonObject attachmentJson = new JsonObject();
            attachmentJson.addNumber("a", attachment.attachmentId);
            attachmentJson.addNumber("r", attachment.recordId);
            attachmentJson.addString("n", attachment.name);
            attachmentJson.addString("d", attachment.description);
            attachmentJson.addString("t", attachment.dataType);
            attachmentJson.addString("m", attachment.mimeType);
            // Attachments without a preview image get "" instead of Base64 text.
            attachmentJson.addString("p", attachment.smallPreviewImage != null ? Base64Codec.encode(attachment.smallPreviewImage) : "");
            attachmentJson.addNumber("ift", attachment.hasIft ? 1 : 0);
            json.add(attachmentJson);
        }
        return new JsonCodec().toJson(json);
    }
}
