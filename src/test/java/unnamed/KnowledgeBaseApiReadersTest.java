/*
 * Parses one request and reads it through the static readers of KnowledgeBaseApi. It covers
 * present, missing, JSON null, out-of-range and mixed-type values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;

import org.junit.Test;

/** The readers processAction takes every request value through: a missing key or a JSON null gives the default. */
public class KnowledgeBaseApiReadersTest {

    @Test
    public void missingKeysAndNullMembersGiveTheDefault() {
        JsonObject json = new JsonCodec().fromJson(
                "{\"id\":7,\"big\":3000000000,\"itemname\":\"x\",\"itemtags\":null,\"steps\":null,"
                        + "\"ids\":[\"3\",4,5.5,\"x\",null],\"searchterms\":[\"a\",null,\"b\"]}",
                new TypeToken<JsonObject>() {});
        assertEquals(7, KnowledgeBaseApi.getIntOr(json, "id", -1));
        // 3000000000 exceeds the int maximum of 2147483647, so the default -1 is returned.
        assertEquals(-1, KnowledgeBaseApi.getIntOr(json, "big", -1));
        assertEquals(-1, KnowledgeBaseApi.getIntOr(json, "missing", -1));
        // An explicit JSON null is read like a missing key.
        assertEquals(1, KnowledgeBaseApi.getIntOr(json, "steps", 1));
        assertEquals("x", KnowledgeBaseApi.getStringOr(json, "itemname", ""));
        assertEquals("", KnowledgeBaseApi.getStringOr(json, "missing", ""));
        // A null default passes straight through for a JSON null member.
        assertNull(KnowledgeBaseApi.getStringOr(json, "itemtags", null));
        assertEquals("", KnowledgeBaseApi.getStringOr(json, "itemtags", ""));
        // unparsable entries are skipped, order and duplicates kept
        assertEquals(Arrays.asList(3, 4), KnowledgeBaseApi.getIntList(json, "ids"));
        assertTrue(KnowledgeBaseApi.getIntList(json, "missing").isEmpty());
        // The null entry is dropped between "a" and "b".
        assertEquals(Arrays.asList("a", "b"), KnowledgeBaseApi.getStringList(json, "searchterms"));
    }
}
