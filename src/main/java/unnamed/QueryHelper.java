/*
 * Validates the text parts of a record query, runs the query through a RecordDao and writes the
 * outcome as a compact JSON response. runQuery checks the selection, then the grouping column,
 * then the filter, and stops at the first failure with a status code in n. A malformed group-field
 * list or cursor is ignored rather than rejected. parseJson turns each input string into an
 * element or null, and isValidFilter walks the filter tree with a leaf counter shared across the
 * recursion. A grouped query returns bucket counts in b; an ungrouped one returns items in i with
 * an overflow flag and the last id and sort value.
 */
package unnamed;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.regex.Pattern;

public final class QueryHelper {
    /**
     * One to 64 ASCII letters, digits or underscores; selected column names and filter keys must
     * have this shape.
     */
    public static final Pattern identifierPattern = Pattern.compile("^[A-Za-z0-9_]{1,64}$");

    /**
     * Returns null both when parsing throws a RuntimeException and when the text is a JSON null,
     * so callers treat a malformed value and a literal null the same way.
     */
    public static JsonElement parseJson(String s) {
        try {
            JsonElement json = new JsonCodec().fromJson(s, TypeToken.get(JsonElement.class));
            if (json==null || json instanceof NullValue)
                return null;
            else
                return json;

        } catch (RuntimeException err) {
            return null;
        }

    }

    /**
     * Runs a record query and returns the JSON response. The "n" member holds the status:
     * 0 on success, 1 for an invalid filter, 2 for an invalid or missing selection,
     * 3 for an unsupported grouping column.
     */
    public static String runQuery(RecordDao dao,
                                  Connection conn,
                                  String filterJson,
                                  String selectJson,
                                  boolean distinct,
                                  int maxRows,
                                  String afterJson,
                                  int afterIndex,
                                  String groupByColumn,
                                  String groupFieldsJson) {
        // serializeNulls keeps members whose value is the null element, such as lv before any row
        // or an item's o without metadata, in the written JSON.
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        JsonCodec gson = new JsonCodec(builder);
        // All six members are set before any check, so an early error return still has i, b, m, lv
        // and li at their defaults and differs only in n.
        JsonObject response = new JsonObject();
        response.add("i", new ArrayValue());
        response.add("b", new ArrayValue());
        response.addNumber("m", 0);
        response.add("lv", NullValue.INSTANCE);
        response.addNumber("li", -1);
        response.addNumber("n", 0);
        // These are the same array objects stored in the response, so adding to them later fills
        // the response directly.
        ArrayValue items = response.getArray("i");
        ArrayValue buckets = response.getArray("b");
        // A one-element array lets every recursive isValidFilter call increment the same leaf
        // counter.
        int[] nodeCount = new int[]{0};
        JsonObject filterElement = null;
        // Null inputs become empty strings, so each later check only has to test for emptiness.
        String filterInput = filterJson == null ? "" : filterJson;
        String groupingInput = groupFieldsJson == null ? "" : groupFieldsJson;
        String paginationInput = afterJson == null ? "" : afterJson;
        String selectionInput = selectJson == null ? "" : selectJson;
        String groupCol = groupByColumn == null ? "" : groupByColumn;
        ArrayList<String> selectedColumns = new ArrayList<String>();
        boolean validSelect = true;
        // A selection is a JSON array of 1 to 8 identifier strings, a bare identifier, or empty
        // for no columns. For example, ["year","value"] gives two columns and year gives one; [],
        // [1] or a string like [oops that does not parse all fail.
        if (selectionInput.startsWith("[")) {
            JsonElement selection = parseJson(selectionInput);
            if (selection != null && selection instanceof ArrayValue) {
                ArrayList<JsonElement> elements = selection.getAsJsonArray().elements;
                if (elements.size() == 0 || elements.size() > 8) {
                    validSelect = false;
                } else {
                    for (JsonElement el : elements) {
                        // Only a primitive wrapping a String passes; numbers, booleans, objects,
                        // arrays and nulls end the loop as invalid.
                        if (!isStringValue(el)) {
                            validSelect = false;
                            break;
                        }
                        String colName = el.getAsString();
                        if (colName == null || !identifierPattern.matcher(colName).matches()) {
                            validSelect = false;
                            break;
                        }
                        selectedColumns.add(el.getAsString());
                    }
                }
            } else {
                validSelect = false;
            }
        } else if (!selectionInput.isEmpty()) {
            if (identifierPattern.matcher(selectionInput).matches()) {
                selectedColumns.add(selectionInput);
            } else {
                validSelect = false;
            }
        }
        // Null is the failure signal checked next; an empty list is still a valid selection of no
        // columns.
        if (!validSelect) {
            selectedColumns = null;
        }

        if (selectedColumns == null) {
            response.addNumber("n", 2);
            return gson.toJson(response);
        }
        // Grouping is allowed only on year, month, day or value; any other non-empty name gives
        // status 3.
        if (!groupCol.isEmpty() && !groupCol.equals("year") && !groupCol.equals("month") && !groupCol.equals("day")
                && !groupCol.equals("value")) {
            response.addNumber("n", 3);
            return gson.toJson(response);
        }
        // Grouping needs at least one selected column, so an empty selection with a group column
        // gives status 2 and runs nothing.
        if (!groupCol.isEmpty() && selectedColumns.isEmpty()) {
            response.addNumber("n", 2);
            return gson.toJson(response);
        }

        ArrayList<String> groupFields = null;
        // Group fields are optional. Unparseable or non-array input leaves groupFields null, so
        // each item gets its whole metadata, and non-string entries are skipped without failing.
        if (!groupingInput.isEmpty()) {
            JsonElement groupingElement = parseJson(groupingInput);
            if (groupingElement != null && groupingElement instanceof ArrayValue) {
                groupFields = new ArrayList<>();
                for (JsonElement el : groupingElement.getAsJsonArray().elements) {
                    if (isStringValue(el)) {
                        groupFields.add(el.getAsString());
                    }
                }
            }
        }

        // The cursor must be a single primitive; anything else is ignored and the query runs with
        // a null cursor.
        JsonPrimitive afterValue = null;
        if (!paginationInput.isEmpty()) {
            JsonElement afterElement = QueryHelper.parseJson(paginationInput);
            if (afterElement != null && afterElement instanceof JsonPrimitive) {
                afterValue = (JsonPrimitive) afterElement;
            }
        }

        // A non-empty filter must parse to an object that passes isValidFilter, otherwise status
        // is 1. An empty filter leaves filterElement null.
        if (!filterInput.isEmpty()) {
            JsonElement parsedFilter = parseJson(filterInput);
            if (parsedFilter == null || !(parsedFilter instanceof JsonObject)
                    || !QueryHelper.isValidFilter(parsedFilter, 0, nodeCount)) {
                response.addNumber("n", 1);
                return gson.toJson(response);
            }
            filterElement = parsedFilter.getAsJsonObject();
        }

        // Grouped queries ignore maxRows, distinct and the cursor. They fill only b with objects
        // holding the bucket key b and count c, and leave i, m, lv and li at their defaults.
        if (!groupCol.isEmpty()) {
            ArrayList<BucketCount> results = dao.queryFiltered(conn, filterElement, selectedColumns, groupCol);
            for (BucketCount rc : results) {
                JsonObject bobj = new JsonObject();
                JsonPrimitive bucketVal = rc.key;
                bobj.add("b", bucketVal);
                bobj.addNumber("c", rc.count);
                buckets.add(bobj);
            }
            return gson.toJson(response);
        }

        // Clamps to 1..100000: 0 or -5 become 1, and 250000 becomes 100000.
        if (maxRows < 1) {
            maxRows = 1;
        }
        if (maxRows > 100_000) {
            maxRows = 100_000;
        }

        // Requesting one row more than maxRows shows whether another page exists without a
        // separate count.
        ArrayList<Item> results = dao.queryComplex(
                conn,
                filterElement,
                selectedColumns,
                distinct,
                maxRows + 1,
                afterValue,
                afterIndex
        );

        // With maxRows 10 and 11 rows returned, m becomes 1 and the extra row is dropped, so
        // exactly 10 items are emitted.
        if (results.size() > maxRows) {
            response.addNumber("m", 1);
            results.remove(results.size() - 1);
        }

        for (Item t : results) {
            JsonObject metaObj = null;
            // properties holds JSON text. Only its ud member, and only when that member is an
            // object, becomes the item's metadata; otherwise metaObj stays null.
            String metaStr = t.properties;
            if (metaStr != null && !metaStr.isEmpty()) {
                JsonElement metaEl = parseJson(metaStr);
                if (metaEl != null && metaEl instanceof JsonObject) {
                    JsonElement udEl = metaEl.getAsJsonObject().getMember("ud");
                    if (udEl != null && udEl instanceof JsonObject) {
                        metaObj = udEl.getAsJsonObject();
                    }
                }
            }

            int index = t.id;
            int typeIndex = t.templateId;
            String name = t.name;
            JsonObject outObj = null;
            // Output is the whole ud object when no group fields were given, null when the item
            // has no metadata, and otherwise a new object with just the listed fields that are
            // present and not null. For example, fields ["a","z"] over {a:1,b:2} give {a:1}.
            if (groupFields == null) {
                outObj = metaObj;
            } else if (metaObj == null) {
                outObj = null;
            } else {
                JsonObject subset = new JsonObject();
                outObj = subset;
                for (String field : groupFields) {
                    JsonElement el = metaObj.getMember(field);
                    if (el != null && !(el instanceof NullValue)) {
                        subset.add(field, el);
                    }
                }
            }

            JsonObject elObj = new JsonObject();
            elObj.addNumber("i", index);
            elObj.addNumber("ti", typeIndex);
            elObj.addString("n", name);
            elObj.add("o", outObj == null ? NullValue.INSTANCE : outObj);
            items.add(elObj);
            // li and lv are overwritten on every row, so after the loop they describe the last
            // emitted item; with no rows they keep -1 and null.
            response.addNumber("li", t.id);
            // lv takes the first selected column, in selection order, that is present and not null
            // in the metadata, or null if none is. With no selected columns lv is never touched.
            if (!selectedColumns.isEmpty()) {
                JsonElement sortVal = null;
                if (metaObj != null) {
                    for (String col : selectedColumns) {
                        JsonElement el = metaObj.getMember(col);
                        if (el != null && !(el instanceof NullValue)) {
                            sortVal = el;
                            break;
                        }
                    }
                }
                if (sortVal == null) {
                    sortVal = NullValue.INSTANCE;
                }
                response.add("lv", sortVal);
            }
        }
        return gson.toJson(response);
    }

    /**
     * True only for a primitive wrapping a String; null, non-primitives, and number or boolean
     * primitives give false.
     */
    public static boolean isStringValue(JsonElement el) {
        if(el!=null && el instanceof JsonPrimitive) {
            return ((JsonPrimitive)el).value instanceof String;
        } else {
            return false;
        }
    }

    /**
     * Group nodes (and, or, not) must carry a non-empty array c whose children are all valid;
     * every other node is a leaf with an identifier key k and a value v that fits its operator.
     * Any node deeper than 8 fails. nodeCount[0] counts leaves across the whole tree, and group
     * nodes do not add to it.
     */
    public static boolean isValidFilter(JsonElement filterNode, int depth, int[] nodeCount) {
        if (filterNode == null || !(filterNode instanceof JsonObject) || depth > 8)
            return false;
        JsonObject obj = filterNode.getAsJsonObject();
        JsonElement opEl = obj.getMember("op");
        if (opEl == null || opEl instanceof NullValue) {
            opEl = null;
        }
        JsonElement childEl = obj.getMember("c");
        if (childEl == null || childEl instanceof NullValue) {
            childEl = null;
        }

        // Without an explicit op, a node with children defaults to and, otherwise to eq. For
        // example, {"c":[...]} is an and-group and {"k":"year","v":2020} is an equality test.
        String op = null;
        if (childEl != null) {
            op = "and";
        } else {
            op = "eq";
        }


        // An explicit op overrides the default but must be a string; an op of JSON null counts as
        // absent.
        if (opEl != null) {
            if (!isStringValue(opEl)) {
                return false;
            }
            op = opEl.getAsString();
        }
        if (op.equals("and") || op.equals("or") || op.equals("not")) {
            if (childEl == null || !(childEl instanceof ArrayValue)) {
                return false;
            }
            if (childEl.getAsJsonArray().elements.size() == 0) {
                return false;
            }
            for (JsonElement child : childEl.getAsJsonArray().elements) {
                if (!QueryHelper.isValidFilter(child, depth + 1, nodeCount)) {
                    return false;
                }
            }
            return true;
        }

        // The 65th leaf anywhere in the tree fails the whole filter, whatever its own content.
        nodeCount[0] = nodeCount[0] + 1;
        if (nodeCount[0] > 64) {
            return false;
        }

        JsonElement keyEl = obj.getMember("k");
        if (keyEl == null || keyEl instanceof NullValue) {
            keyEl = null;
        }

        if (!isStringValue(keyEl)) {
            return false;
        }

        String key = keyEl.getAsString();
        if (key == null || !identifierPattern.matcher(key).matches()) {
            return false;
        }

        JsonElement value = obj.getMember("v");
        if (value == null || value instanceof NullValue) {
            value = null;
        }

        // Comparison operators need one primitive value; a missing v or a JSON null fails.
        if (op.equals("eq") || op.equals("ne") || op.equals("lt") || op.equals("le")
                || op.equals("gt") || op.equals("ge")) {
            if (value == null || !(value instanceof JsonPrimitive)) {
                return false;
            }
            return true;
        }

        // between needs exactly two primitives, taken as lower then upper. For example, [1,5]
        // passes, while [1] or [1,[2]] fail.
        if (op.equals("between")) {
            if (value == null || !(value instanceof ArrayValue)) {
                return false;
            }
            ArrayValue arr = value.getAsJsonArray();
            if (arr.elements.size() != 2) {
                return false;
            }
            JsonElement lower = arr.get(0);
            if (lower == null || !(lower instanceof JsonPrimitive)) {
                return false;
            }
            JsonElement upper = arr.get(1);
            if (upper == null || !(upper instanceof JsonPrimitive)) {
                return false;
            }
            return true;
        }

        // in accepts 1 to 100 primitives; [] or a 101-element list fail.
        if (op.equals("in")) {
            if (value == null || !(value instanceof ArrayValue)) {
                return false;
            }
            ArrayList<JsonElement> values = value.getAsJsonArray().elements;
            if (values.size() == 0 || values.size() > 100) {
                return false;
            }
            for (JsonElement el : values) {
                if (el == null || !(el instanceof JsonPrimitive)) {
                    return false;
                }
            }
            return true;
        }

        if (op.equals("contains") || op.equals("startswith")) {
            if (value == null || !(value instanceof JsonPrimitive)) {
                return false;
            }
            return true;
        }

        // exists takes either no v, where JSON null counts as none, or a boolean. For example,
        // true passes and "yes" fails.
        if (op.equals("exists")) {
            if (value == null || value instanceof JsonPrimitive && ((JsonPrimitive) value).value instanceof Boolean) {
                return true;
            }
            return false;
        }

        // Any operator name not handled above fails.
        return false;
    }
}
