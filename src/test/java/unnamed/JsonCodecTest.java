/*
 * Builds an answer object and checks its JSON text. The default codec omits the null member; a
 * builder with serializeNulls keeps it, and toString matches that form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;

import org.junit.Test;

/** Answers serialize to the text the page reads. */
public class JsonCodecTest {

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
        // addNumber(1) writes 1, while the double 1.0 keeps its decimal. The quote inside the
        // string is escaped.
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]]}", new JsonCodec().toJson(answer));
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]],\"o\":null}", new JsonCodec(builder).toJson(answer));
        assertEquals("{\"r\":1,\"v\":[[1.0,\"a\\\"b\"]],\"o\":null}", answer.toString());
    }
}
