/*
 * Inserts a relation record into a MemoryStore and then saves it back twice, once from a
 * findRecord read and once from a listByParentId listing. Each round trip through storeEntry must
 * keep the description and properties.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-memory store: a relation read by id or listed for an item and saved back keeps its fields. */
public class MemoryStoreTest {

    @Test
    public void relationReadAndSavedBackKeepsItsNoteAndProperties() {
        MemoryStore store = new MemoryStore((byte) 14);
        RelationRecord record = new RelationRecord();
        record.idFrom = 1;
        record.idTo = 2;
        record.name = "knows";
        record.description = "since school";
        record.properties = "{\"w\":3}";
        int id = store.insertEntry(null, record);

        RelationRecord read = store.findRecord(null, id);
        assertEquals("{\"w\":3}", read.properties);
        read.name = "trusts";
        store.storeEntry(null, read);
        // Listing by parent id 1 finds the relation through its idFrom.
        RelationRecord listed = (RelationRecord) store.listByParentId(null, 1).get(0);
        assertEquals("trusts|since school|{\"w\":3}", listed.name + "|" + listed.description + "|" + listed.properties);
        // Storing the listed copy unchanged must not blank the fields the read-back checks.
        store.storeEntry(null, listed);
        read = store.findRecord(null, id);
        assertEquals("since school|{\"w\":3}", read.description + "|" + read.properties);
    }
}
