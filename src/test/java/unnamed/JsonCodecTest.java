package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

/** The page's requests parse into the JSON tree, and answers serialize to the text the page reads. */
public class JsonCodecTest {

    @Test
    public void requestReadsBackWithDefaultsForMissingAndNullMembers() {
        JsonObject json = new JsonCodec().fromJson(
                "{\"action\":\"getitem\",\"id\":5,\"scale\":2.50,\"name\":null,\"ids\":[\"3\",4,5.5,\"x\"]}",
                new TypeToken<JsonObject>() {});
        assertEquals("getitem", json.getMember("action").getAsString());
        // numbers keep their text: an id sent as 5 reads back as "5"
        assertEquals("5", json.getMember("id").getAsString());
        assertEquals("2.50", json.getMember("scale").getAsString());
        // a JSON null member gives a null string, so the readers use their default
        assertTrue(json.members.containsKey("name"));
        assertNull(json.getMember("name").getAsString());
        assertNull(json.getMember("missing"));
        ArrayValue ids = json.getArray("ids");
        assertEquals(4, ids.elements.size());
        assertEquals("4", ids.get(1).getAsString());
        assertEquals("5.5", ids.get(2).getAsString());
        assertNull(new JsonCodec().fromJson("", new TypeToken<JsonObject>() {}));
    }

    @Test
    public void answerSerializesWithNamesNestedArraysAndNulls() {
        JsonObject answer = new JsonObject();
        answer.addNumber("r", 1);
        ArrayValue rows = new ArrayValue();
        ArrayValue row = new ArrayValue();
        row.add(new JsonPrimitive(1.0));
        row.add(new JsonPrimitive("a\"b"));
        rows.add(row);
        answer.add("v", rows);
        answer.addString("o", null);
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]]}", new JsonCodec().toJson(answer));
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]],\"o\":null}", new JsonCodec(builder).toJson(answer));
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]],\"o\":null}", answer.toString());
        JsonElement tree = new JsonCodec().toJsonTree(java.util.Arrays.asList(1, 2), new TypeToken<java.util.List<Integer>>() {}.getType());
        assertEquals("[1,2]", tree.toString());
    }
}
