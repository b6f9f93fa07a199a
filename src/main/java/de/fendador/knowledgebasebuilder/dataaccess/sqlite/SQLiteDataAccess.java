/*
 * Turns JSON filter conditions into parameterized SQLite WHERE fragments that read fields from the
 * "ud" object inside a row's Properties column. It also holds helpers that compare values in
 * memory, insert into BigBlob and BigText, roll back a transaction and create the learning tables.
 * buildCondition recurses over the condition tree. Each leaf picks its property expression through
 * buildJsonExtract and wraps it in buildDateCoalesce when the operands are dates. Each leaf
 * appends its values to a shared bindings list in the same order as the "?" placeholders it emits,
 * so that list must later go unchanged to bindParameters. compareValues gives an ordering like
 * SQLite's default: nulls, then numbers, then text compared bytewise in UTF-8.
 */
package de.fendador.knowledgebasebuilder.dataaccess.sqlite;

import com.google.gson.reflect.TypeToken;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import unnamed.AbstractDataAccess;
import unnamed.ArrayValue;
import unnamed.Attachment;
import unnamed.BucketCount;
import unnamed.BucketKeyComparator;
import unnamed.ConnectionSettings;
import unnamed.ContentRecord;
import unnamed.SearchTextHit;
import unnamed.DataAccess;
import unnamed.FileMeta;
import unnamed.FileNames;
import unnamed.Item;
import unnamed.ItemTemplate;
import unnamed.JsonCodec;
import unnamed.JsonElement;
import unnamed.JsonObject;
import unnamed.JsonPrimitive;
import unnamed.NullValue;
import unnamed.RelationRecord;
import unnamed.RelationTemplate;
import unnamed.RepositoryRecord;
import unnamed.SuggestionRow;

/**
 * Provides access to a knowledge base which is stored within an SQLite
 * database.
 *
 */
public final class SQLiteDataAccess extends AbstractDataAccess implements DataAccess {

    /**
     * Accepts a four-digit year, year-month, full date, or date plus hours and minutes (joined by
     * T or a space) with optional seconds. Matching strings are therefore 4, 7, 10, 16 or 19
     * characters long, which is what normalizeDate switches on.
     */
    public static final Pattern datePattern = Pattern.compile("^[0-9]{4}(-[0-9]{2}(-[0-9]{2}([T ][0-9]{2}:[0-9]{2}(:[0-9]{2})?)?)?)?$");

    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Set only as a side effect of openConnection, so it holds the default user's id only after a
     * call that got past connecting, and -1 if the lookup and insert both failed. It selects whose
     * undo and redo positions and stacks, review log and learning progress are read and changed.
     */
    public int userId;

    /**
     * tagTablesChecked is set once hasTagTables has queried; tagTablesFound holds whether both tag
     * tables exist.
     */
    public boolean tagTablesChecked;
    public boolean tagTablesFound;

    public static final Pattern NUMBER_PATTERN = Pattern.compile("^[ \\t\\n\\r\\f]*[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?[ \\t\\n\\r\\f]*$");

    /**
     * Holds the supportsJson1 result. Null means not yet probed; otherwise the stored answer is
     * reused on every later call, whatever connection is passed. Setting it back to null forces a
     * new probe.
     */
    public Boolean json1Supported;

    /**
     * The byte argument is passed straight to the superclass constructor.
     */
    public SQLiteDataAccess(byte b) {
        super(b);
    }

    /**
     * Returns an empty list for null or non-array input. JSON nulls become Java null entries, so
     * the list length equals the array length and callers must test each entry.
     */
    public static ArrayList<JsonElement> elementsOf(JsonElement container) {

        var elements = new ArrayList<JsonElement>();

        if (container != null && container instanceof ArrayValue) {
            for (var value : container.getAsJsonArray().elements) {
                if (value == null || value instanceof NullValue) {
                    value = null;
                }
                elements.add(value);
            }
        }
        return elements;

    }

    /**
     * If the driver throws on getObject, the column is read again as a string. Numbers keep their
     * numeric form, everything else becomes text, and SQL NULL becomes an empty-string key.
     */
    public static JsonPrimitive readBucketKey(ResultSet results) throws SQLException {
        Object value;
        try {
            value = results.getObject("BucketKey");
        } catch (Exception exception) {
            value = results.getString("BucketKey");
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            return new JsonPrimitive(value == null ? "" : value.toString());
        }
    }

    /**
     * Parses the whole properties text but returns only its "ud" object. The result is null for
     * null or empty text, a root that is not an object, a missing or non-object "ud", or any
     * RuntimeException thrown while parsing.
     */
    public static JsonObject parseUserData(String properties) {

        if (properties != null && !properties.isEmpty()) {
            try {
                JsonElement container = new JsonCodec().fromJson(properties, new TypeToken<JsonElement>(){});
                if (container != null && container instanceof JsonObject) {
                    JsonElement userData = container.getAsJsonObject().getMember("ud");
                    if (userData != null && userData instanceof JsonObject) {
                        return userData.getAsJsonObject();
                    }
                }
            } catch (RuntimeException ignoredException) {
                // Unreadable properties yield no user data.
            }
        }
        return null;
    }

    /**
     * Folds both an absent member and a JSON null into Java null, so callers test a single case.
     */
    public static JsonElement getMember(JsonObject container, String name) {

        var member = container.getMember(name);
        if (member == null || member instanceof NullValue) {
            member = null;
        }
        return member;

    }

    /**
     * An explicit "op" counts only when it is a JsonPrimitive holding a String; otherwise the empty
     * string comes back, and buildCondition turns that into "0". Without "op", a "c" member
     * implies "and", else "eq", so {"k":"x","v":1} is an equality test.
     */
    public static String getOperator(JsonObject condition) {

        var operator = getMember(condition, "op");
        if (operator != null) {
            return operator instanceof JsonPrimitive && ((JsonPrimitive) operator).value instanceof String ? operator.getAsString() : "";
        } else {
            return getMember(condition, "c") != null ? "and" : "eq";
        }

    }

    /**
     * Text with no '.', 'e' or 'E' is returned untouched, so long integers keep every digit.
     * Otherwise the double is printed as a long when it is whole and below 1e15 in magnitude:
     * "2.0" gives "2" and "1e3" gives "1000", while "2.5" stays "2.5" and "1e20" gives "1.0E20".
     */
    public static String numberToText(JsonElement number) {

        var textValue = number.getAsString();
        if (!(textValue.indexOf('.') >= 0 || textValue.indexOf('e') >= 0 || textValue.indexOf('E') >= 0)) {
            return textValue;
        }
        double numberValue = number.getAsDouble();
        if (numberValue == Math.rint(numberValue) && Math.abs(numberValue) < 1e15) {
            return String.valueOf((long) numberValue);
        } else {
            return String.valueOf(numberValue);
        }

    }

    /**
     * Null gives "", true gives "1" and false gives "" (bindValue uses "0" instead). String keys
     * come back raw through getAsString; objects and arrays use toString.
     */
    public static String toSqlText(JsonElement value) {

        if (value == null || value instanceof NullValue) {
            return "";
        } else if (isBooleanValue(value)) {
            return value.getAsBoolean() ? "1" : "";
        } else if (isNumericValue(value)) {
            return numberToText(value);
        } else {
            return value instanceof JsonPrimitive ? value.getAsString() : value.toString();
        }

    }

    public static boolean isBooleanValue(JsonElement value) {

        return value != null && value instanceof JsonPrimitive && ((JsonPrimitive) value).value instanceof Boolean;

    }

    /**
     * Also true for booleans, so every caller checks isBooleanValue first to treat booleans as 1
     * or 0.
     */
    public static boolean isNumericValue(JsonElement value) {

        return value != null && value instanceof JsonPrimitive && (((JsonPrimitive) value).value instanceof Number || ((JsonPrimitive) value).value instanceof Boolean);

    }

    /**
     * Returns the new row id, or -1 for a null or empty chunk or a SQL error, whose message goes
     * to stderr. last_insert_rowid is per connection, so it is read straight after the insert on
     * the same connection.
     */
    public static int insertBigBlob(Connection database, byte[] chunk) {

        PreparedStatement statement = null;
        PreparedStatement query = null;

        int blobId = -1;

        if (chunk != null && chunk.length > 0) {
            try {
                statement = database.prepareStatement("INSERT INTO BigBlob VALUES(NULL, ?);");
                statement.setBytes(1, chunk);
                statement.executeUpdate();
                statement.close();
                // Selecting FROM BigBlob yields one row per table row, all carrying the same id;
                // only the first is read.
                query = database.prepareStatement("SELECT last_insert_rowid() AS BigBlobID FROM BigBlob;");
                var results = query.executeQuery();
                if (results.next()) {
                    blobId = results.getInt("BigBlobID");
                }
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                    }
                    if (query != null) {
                        query.close();
                    }
                } catch (SQLException e) {
                    System.err.println(e);
                }
            }
        }
        return blobId;

    }

    /**
     * Works like insertBigBlob but stores a string in BigText; null, empty input or an error gives
     * -1.
     */
    public static int insertBigText(Connection database, String chunk) {

        PreparedStatement statement = null;
        PreparedStatement query = null;

        int textId = -1;

        if (chunk != null && chunk.length() > 0) {
            try {
                statement = database.prepareStatement("INSERT INTO BigText VALUES(NULL, ?);");
                statement.setString(1, chunk);
                statement.executeUpdate();
                statement.close();
                query = database.prepareStatement("SELECT last_insert_rowid() AS BigTextID FROM BigText;");
                var results = query.executeQuery();
                if (results.next()) {
                    textId = results.getInt("BigTextID");
                }
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                try {
                    if (statement != null) {
                        statement.close();
                    }
                    if (query != null) {
                        query.close();
                    }
                } catch (SQLException e) {
                    System.err.println(e);
                }
            }
        }

        return textId;

    }

    /**
     * Only String keys that match datePattern qualify; anything else gives null, which tells
     * callers to compare as plain values. Shorter forms are padded to minute precision, so
     * "YYYY-MM" becomes "YYYY-MM-01T00:00". All results then share one fixed-width layout and sort
     * in time order bytewise.
     */
    public static String normalizeDate(JsonElement value) {

        if (value == null || !(value instanceof JsonPrimitive) || !(((JsonPrimitive) value).value instanceof String)) {
            return null;
        }

        String dateValue = value.getAsString();
        if (!datePattern.matcher(dateValue).matches()) {
            return null;
        }
        // Swapping the space separator for T first makes both accepted separator styles compare
        // equal.
        String normalized = dateValue.replace(' ', 'T');
        switch (normalized.length()) {
            case 4:
                return normalized + "-01-01T00:00";
            case 7:
                return normalized + "-01T00:00";
            case 10:
                return normalized + "T00:00";
            default:
                return normalized;
        }

    }

    /**
     * Errors are printed rather than thrown, so this can run inside an error path without masking
     * the original failure.
     */
    public static void rollbackTransaction(Connection database) {

        PreparedStatement statement = null;
        try {
            statement = database.prepareStatement("ROLLBACK TRANSACTION;");
            statement.execute();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException inner) {
                System.err.println(inner);
            }
        }

    }

    /**
     * Counts code points, not chars, so a surrogate pair is never split. With max 3, "ab" plus one
     * supplementary character plus "c" (5 chars, 4 code points) cuts at char offset 4 and keeps
     * the first three code points.
     */
    public static String truncateCodePoints(int maxCharCount, String text) {

        int charCount = text.codePointCount(0, text.length());
        if (charCount <= maxCharCount) {
            return text;
        } else {
            return text.substring(0, text.offsetByCodePoints(0, maxCharCount));
        }

    }

    /**
     * Appends exactly one binding and returns the placeholder that stands for it, keeping the SQL
     * and the list in step. Booleans ("1"/"0") and numbers are bound as text but cast to REAL, so
     * SQLite compares them numerically with extracted JSON numbers. Null binds SQL NULL, and "=
     * NULL" never matches.
     */
    public static String bindValue(JsonElement value, ArrayList<Object> bindings) {

        if (value == null || value instanceof NullValue) {
            bindings.add(null);
            return "?";
        } else if (isBooleanValue(value)) {
            bindings.add(value.getAsBoolean() ? "1" : "0");
            return "CAST(? AS REAL)";
        } else if (isNumericValue(value)) {
            bindings.add(numberToText(value));
            return "CAST(? AS REAL)";
        } else {
            bindings.add(toSqlText(value));
            return "?";
        }

    }

    /**
     * JDBC parameters are 1-based, hence i + 1. Numeric text from bindValue goes through setString
     * and relies on the CAST in the SQL to become REAL.
     */
    public static void bindParameters(PreparedStatement statement, ArrayList<Object> values) throws SQLException {

        for (int i = 0; i < values.size(); i++) {
            var value = values.get(i);
            if (value == null) {
                statement.setNull(i + 1, Types.NULL);
            } else if (value instanceof Long) {
                statement.setLong(i + 1, (Long) value);
            } else {
                statement.setString(i + 1, value.toString());
            }
        }

    }

    /**
     * Children of and/or/not that are not objects are skipped. "not" joins its children with AND
     * before negating, and COALESCE counts a NULL result as true. For example,
     * {"op":"not","c":[{"k":"a","v":1}]} gives COALESCE(NOT
     * (json_extract(i.Properties,'$.ud.a')=CAST(? AS REAL)), 1) with binding "1".
     */
    public static String buildCondition(JsonObject condition, ArrayList<Object> bindings) {

        var operator = getOperator(condition);
        if (operator.equals("and") || operator.equals("or") || operator.equals("not")) {
            int counter = 0;
            var builder = new StringBuilder("(");
            var members = elementsOf(getMember(condition, "c"));
            for (var member : members) {
                if (member != null && member instanceof JsonObject) {
                    if (counter > 0) {
                        builder.append(operator.equals("or") ? " OR " : " AND ");
                    }
                    builder.append(buildCondition(member.getAsJsonObject(), bindings));
                    counter++;
                }
            }
            builder.append(")");
            if (operator.equals("not")) {
                return "COALESCE(NOT " + builder.toString() + ", 1)";
            } else {
                return builder.toString();
            }
        }

        var fieldMember = getMember(condition, "k");
        String fieldName = fieldMember == null ? "" : fieldMember.getAsString();
        // The fragment reads from alias "i", so the enclosing query must name its table i. A
        // missing "k" yields the path '$.ud.'.
        var property = buildJsonExtract("i", new ArrayList<String>(Collections.nCopies(1, fieldName)));

        JsonElement value = getMember(condition, "v");
        var operands = new ArrayList<JsonElement>();
        if (operator.equals("between") || operator.equals("in")) {
            // Compare as dates only when every operand is a date
            var dates = new ArrayList<JsonElement>();
            for (var candidate : elementsOf(value)) {
                var normalized = normalizeDate(candidate);
                if (normalized == null) {
                    dates = null;
                    break;
                }
                dates.add(new JsonPrimitive(normalized));
            }
            // A between with other than two elements keeps the raw operands; since the between
            // branch below needs exactly two, it then falls through to "0".
            if (operator.equals("between") && elementsOf(value).size() != 2) {
                dates = null;
            }
            if (dates != null) {
                property = buildDateCoalesce(property);
                operands = dates;
            } else {
                operands = elementsOf(value);
            }
        } else if (!operator.equals("contains") && !operator.equals("startswith") && !operator.equals("exists")) {
            var normalized = normalizeDate(value);
            if (normalized != null) {
                property = buildDateCoalesce(property);
                value = new JsonPrimitive(normalized);
            }
        }

        if (operator.equals("eq")) {
            return FileNames.concat(property, "=", bindValue(value, bindings));
        } else if (operator.equals("ne")) {
            var bound = bindValue(value, bindings);
            // The explicit IS NULL keeps rows where the field is absent, because NULL<>x is NULL
            // and would drop them.
            return "(" + property + " IS NULL OR " + property + "<>" + bound + ")";
        } else if (operator.equals("lt")) {
            return FileNames.concat(property, "<", bindValue(value, bindings));
        } else if (operator.equals("le")) {
            return FileNames.concat(property, "<=", bindValue(value, bindings));
        } else if (operator.equals("gt")) {
            return FileNames.concat(property, ">", bindValue(value, bindings));
        } else if (operator.equals("ge")) {
            return FileNames.concat(property, ">=", bindValue(value, bindings));
        } else if (operator.equals("between") && operands.size() == 2) {
            var lower = bindValue(operands.get(0), bindings);
            var upper = bindValue(operands.get(1), bindings);
            // The range is half-open: the lower bound is inclusive and the upper bound exclusive.
            return "(" + property + ">=" + lower + " AND " + property + "<" + upper + ")";
        } else if (operator.equals("in")) {
            var list = new StringBuilder();
            for (var option : operands) {
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append(bindValue(option, bindings));
            }
            return property + " IN (" + list.toString() + ")";
        } else if (operator.equals("contains")) {
            // Backslashes are escaped first so the ones added for % and _ are not doubled again.
            // "50%_a" becomes "50\%\_a" and is bound as "%50\%\_a%".
            var needle = toSqlText(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            bindings.add("%" + needle + "%");
            return property + " LIKE ? ESCAPE '\\'";
        } else if (operator.equals("startswith")) {
            var needle = toSqlText(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            bindings.add(needle + "%");
            return property + " LIKE ? ESCAPE '\\'";
        } else if (operator.equals("exists")) {
            // A missing "v" or true tests that the field is present; any other value, including
            // false, numbers or text, tests that it is absent.
            return property + ((value == null || (isBooleanValue(value) && value.getAsBoolean())) ? " IS NOT NULL" : " IS NULL");
        } else {
            // Unknown operators, including the empty string from getOperator, produce "0", a
            // condition that matches no row.
            return "0";
        }

    }

    /**
     * Pads stored date-like text the same way normalizeDate pads operands, and puts T for the space
     * between date and time, so both sides compare in one layout. Text that fits none of the four
     * GLOB shapes passes through unchanged. The
     * expression is repeated in each branch, so it is evaluated per WHEN.
     */
    public static String buildDateCoalesce(String expression) {

        return "CASE WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]' THEN " + expression + " || '-01-01T00:00' " +
                "WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]' THEN " + expression + " || '-01T00:00' " +
                "WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]' THEN " + expression + " || 'T00:00' " +
                "WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9] *' THEN replace(" + expression + ", ' ', 'T') " +
                "ELSE " + expression + " END";

    }

    /**
     * A single name gives a bare json_extract; several names are wrapped in COALESCE, so the first
     * non-null field wins.
     */
    public static String buildJsonExtract(String alias, ArrayList<String> names) {

        var builder = new StringBuilder();
        for (var name : names) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            // Quotes are doubled so the name stays inside the SQL string literal
            builder.append("json_extract(" + alias + ".Properties,'$.ud." + name.replace("'", "''") + "')");
        }
        if (names.size() == 1) {
            return builder.toString();
        } else {
            return "COALESCE(" + builder.toString() + ")";
        }

    }

    /**
     * Bytes are masked with 0xFF to compare them unsigned; as signed Java bytes, multi-byte UTF-8
     * characters would sort below ASCII. When one side is a prefix of the other, the shorter sorts
     * first. This can differ from String.compareTo for supplementary characters.
     */
    public static int compareUtf8Bytes(String left, String right) {

        byte[] leftBytes = left.getBytes(utf8Charset);
        byte[] rightBytes = right.getBytes(utf8Charset);

        for (int i = 0, length = Math.min(leftBytes.length, rightBytes.length); i < length; i++) {
            int leftValue = leftBytes[i] & 0xFF;
            int rightValue = rightBytes[i] & 0xFF;
            if (leftValue == rightValue) {
                continue;
            } else if (leftValue < rightValue) {
                return -1;
            } else {
                return 1;
            }
        }
        return leftBytes.length < rightBytes.length ? -1 : leftBytes.length > rightBytes.length ? 1 : 0;

    }

    // Orders nulls first, then numbers, then text; text compares as dates when both sides are dates
    public static int compareValues(JsonElement left, JsonElement right) {

        // Booleans fall into class 1 through isNumericValue and compare as 1 or 0, so true against
        // 0.5 returns 1.
        int leftClass = left == null || left instanceof NullValue ? 0 : isNumericValue(left) ? 1 : 2;
        int rightClass = right == null || right instanceof NullValue ? 0 : isNumericValue(right) ? 1 : 2;

        if (leftClass != rightClass) {
            return leftClass < rightClass ? -1 : 1;
        }

        switch (leftClass) {
            case 0:
            default:
                return 0;

            case 1:
                var leftNumber = isBooleanValue(left) ? (left.getAsBoolean() ? 1d : 0d) : left.getAsDouble();
                var rightNumber = isBooleanValue(right) ? (right.getAsBoolean() ? 1d : 0d) : right.getAsDouble();
                return leftNumber < rightNumber ? -1 : leftNumber > rightNumber ? 1 : 0;

            case 2:
                var leftText = toSqlText(left);
                var rightText = toSqlText(right);
                var leftDate = normalizeDate(left);
                var rightDate = normalizeDate(right);
                // Dates replace the raw text only when both sides qualify, so a bare year and the
                // first day of that year at midnight compare equal.
                if (leftDate != null && rightDate != null) {
                    leftText = leftDate;
                    rightText = rightDate;
                }
                return compareUtf8Bytes(leftText, rightText);
        }

    }

    // Case-insensitive match of right at the start of left, or anywhere in left
    public static boolean matchesText(String left, boolean prefixOnly, String right) {

        // An empty needle matches everything, like the '%%' pattern built by buildCondition.
        if (right.isEmpty()) {
            return true;
        }
        if (prefixOnly) {
            // regionMatches returns false when right is longer than left, so an overlong prefix
            // never matches.
            return left.regionMatches(true, 0, right, 0, right.length());
        }

        // The loop stops once the remaining tail of left is shorter than right.
        for (int offset = 0; offset + right.length() <= left.length(); offset++) {
            if (left.regionMatches(true, offset, right, 0, right.length())) {
                return true;
            }
        }
        return false;

    }

    /**
     * IF NOT EXISTS makes repeated calls leave existing tables and rows alone. The statements run
     * in order, so the index is created after ReviewLog. Failures propagate to the caller.
     */
    public static void createTables(Connection target) throws SQLException {

        PreparedStatement command = null;
        try {
            String[] statements = {
                "CREATE TABLE IF NOT EXISTS LearnProgress(" +
                        "UserID INTEGER NOT NULL, " +
                        "TargetType INTEGER NOT NULL, " +
                        "TargetID INTEGER NOT NULL, " +
                        "CardType INTEGER NOT NULL, " +
                        "Direction INTEGER NOT NULL, " +
                        "State INTEGER, " +
                        "Stability REAL, " +
                        "Difficulty REAL, " +
                        "Due INTEGER, " +
                        "LastReview INTEGER, " +
                        "Reps INTEGER, " +
                        "Lapses INTEGER, " +
                        "ScheduledDays REAL, " +
                        "PRIMARY KEY(UserID, TargetType, TargetID, CardType, Direction));",
                "CREATE TABLE IF NOT EXISTS ReviewLog(" +
                        "ReviewID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "UserID INTEGER NOT NULL, " +
                        "TargetType INTEGER, " +
                        "TargetID INTEGER, " +
                        "CardType INTEGER, " +
                        "Direction INTEGER, " +
                        "Rating INTEGER, " +
                        "State INTEGER, " +
                        "Due INTEGER, " +
                        "Stability REAL, " +
                        "Difficulty REAL, " +
                        "ElapsedDays REAL, " +
                        "ScheduledDays REAL, " +
                        "ReviewTimeMs INTEGER, " +
                        "ReviewedAt INTEGER);",
                "CREATE INDEX IF NOT EXISTS ReviewLog_UserID_IDX ON " +
                        "ReviewLog(UserID, ReviewedAt);"
            };
            for (String statement : statements) {
                command = target.prepareStatement(statement);
                command.executeUpdate();
                command.close();
            }
            // Clearing command after the loop means the finally block closes only a statement left
            // open by a failure partway through.
            command = null;
        } finally {
            if (command != null) {
                command.close();
            }
        }
    }

    /*
     * SQLite-backed data access for a knowledge base: it evaluates JSON filter conditions against
     * records, reads and writes chunked large blobs and texts, and reads or deletes items, relation
     * tags, attachments, properties and undo/redo history. Each database method prepares one statement
     * on the caller's connection, closes it in a finally block, and prints SQL errors to stderr rather
     * than throwing. On failure, callers get a partial list, null or -1. The userId field must be set
     * before undo/redo descriptions are read, because it selects which user's stack is returned.
     */
	// Evaluates a filter condition against a record; null means the result cannot be decided.
	public static Boolean evaluateCondition(JsonObject condition, JsonObject record) {
		// Boolean operators combine their children in three-valued logic; every other operator
		// compares one record member, named by "k", with the operand "v".
		String operator = getOperator(condition);
		if(operator.equals("and") || operator.equals("or") || operator.equals("not")) {
			// The accumulator starts true for "and" and "not" and false for "or", so an empty
			// child list yields true for "and", false for "or" and false for "not".
			Boolean accumulated = Boolean.valueOf(!operator.equals("or"));
			ArrayList children = elementsOf(getMember(condition, "c"));
			boolean undecided = false;
			for(int j = 0, k = children.size(); j < k; j++) {
				JsonElement child = (JsonElement)children.get(j);
				// Only map children are evaluated; other elements in "c" are skipped without
				// affecting the result.
				if(child instanceof JsonObject) {
					Boolean childResult = evaluateCondition(child.getAsJsonObject(), record);
					// An undecided child does not change the accumulator but sets undecided, so a
					// definite answer can still win. For example, "or" over false and undecided
					// gives null, but over true and undecided gives true.
					if(childResult == null)
						undecided = true;
					else if(operator.equals("or")) {
						if(!accumulated.booleanValue() && !childResult.booleanValue())
							accumulated = Boolean.valueOf(false);
						else
							accumulated = Boolean.valueOf(true);
					} else if(accumulated.booleanValue() && childResult.booleanValue())
						accumulated = Boolean.valueOf(true);
					else
						accumulated = Boolean.valueOf(false);
				}
			}
			Boolean result;
			if(operator.equals("or")) {
				if(accumulated.booleanValue())
					result = Boolean.valueOf(true);
				else if(!undecided)
					result = Boolean.valueOf(false);
				else
					result = null;
			} else if(accumulated.booleanValue()) {
				if(!undecided)
					result = Boolean.valueOf(true);
				else
					result = null;
			} else
				result = Boolean.valueOf(false);
			// "not" negates the AND of all its children, and an undecided inner result comes out
			// as true.
			if(operator.equals("not")) {
				if(result == null)
					return true;
				return !result.booleanValue();
			}
			return result;
		}
		JsonElement key = getMember(condition, "k");
		JsonElement operand = getMember(condition, "v");
		JsonElement value;
		boolean present;
		if(key == null)
			value = null;
		else
			value = getMember(record, key.getAsString());
		// present records whether the record has the member named by "k"; a null "k" counts as
		// absent.
		if(value != null)
			present = true;
		else
			present = false;
		if(operator.equals("exists")) {
			// "exists" with no operand or a true operand tests presence; any other operand tests
			// absence.
			if(operand == null || isBooleanValue(operand) && operand.getAsBoolean())
				return present;
			return !present;
		} else if(operator.equals("ne"))
			return !present || compareValues(value, operand) != 0;
		else if(!present)
			return null;
		else if(operator.equals("eq"))
			return compareValues(value, operand) == 0;
		else if(operator.equals("lt"))
			return compareValues(value, operand) < 0;
		else if(operator.equals("le"))
			return compareValues(value, operand) <= 0;
		else if(operator.equals("gt"))
			return compareValues(value, operand) > 0;
		else if(operator.equals("ge"))
			return compareValues(value, operand) >= 0;
		else if(operator.equals("between")) {
			// "between" is half-open: with v = [18, 65], a value of 30 passes and 65 fails. An
			// operand without exactly two elements gives false.
			ArrayList bounds = elementsOf(operand);
			if(bounds.size() != 2)
				return Boolean.valueOf(false);
			return compareValues(value, (JsonElement)bounds.get(0)) >= 0 && compareValues(value, (JsonElement)bounds.get(1)) < 0;
		} else if(operator.equals("in")) {
			Iterator iterator = elementsOf(operand).iterator();
			while(iterator.hasNext())
				if(compareValues(value, (JsonElement)iterator.next()) == 0)
					return Boolean.valueOf(true);
			return Boolean.valueOf(false);
		} else if(operator.equals("contains"))
			return matchesText(toSqlText(value), false, toSqlText(operand));
		else if(operator.equals("startswith"))
			return matchesText(toSqlText(value), true, toSqlText(operand));
		// Unknown operators evaluate to false.
		return Boolean.valueOf(false);
	}

	// Reads the blob in chunks of 900000 bytes.
	public static byte[] readBigBlob(Connection connection, int i) {
		// Stays null on negative ids and on SQL or write errors; otherwise it becomes a byte
		// array, which is empty if no BigBlob row matches.
		byte abyte0[] = null;
		PreparedStatement preparedstatement = null;
		if(i < 0)
			return null;
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		try {
			// SQLite substr offsets are 1-based, so reading starts at position 1 and advances by
			// one full chunk per query.
			int j = 1;
			preparedstatement = connection.prepareStatement("SELECT substr(Data,?,?) FROM BigBlob WHERE BigBlobID=?");
			do {
				preparedstatement.clearParameters();
				preparedstatement.setInt(1, j);
				preparedstatement.setInt(2, 0xdbba0);
				preparedstatement.setInt(3, i);
				ResultSet resultset = preparedstatement.executeQuery();
				if(!resultset.next())
					break;
				byte abyte1[] = resultset.getBytes(1);
				if(abyte1.length > 0)
					bytearrayoutputstream.write(abyte1);
				// A chunk shorter than the chunk size ends the read; a blob of exactly one chunk
				// costs one further query that returns an empty chunk.
				if(abyte1.length != 0xdbba0)
					break;
				j += 0xdbba0;
			} while(true);
			abyte0 = bytearrayoutputstream.toByteArray();
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} catch(IOException ioexception1) {
			System.err.println(ioexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return abyte0;
	}

	// Reads the text in chunks of 400000 code points; null if not even the first chunk exists.
	public static String readBigText(Connection connection, int i) {
		String s = null;
		PreparedStatement preparedstatement = null;
		if(i < 0)
			return null;
		StringBuilder stringbuilder = new StringBuilder();
		try {
			int j = 1;
			boolean flag = true;
			boolean flag1 = false;
			// Casting to TEXT makes substr count characters rather than bytes, which is why chunk
			// length is checked by code points, not by Java chars.
			preparedstatement = connection.prepareStatement("SELECT substr(CAST(Data AS TEXT),?,?) FROM BigText WHERE BigTextID=?");
			do {
				preparedstatement.clearParameters();
				preparedstatement.setInt(1, j);
				preparedstatement.setInt(2, 0x61a80);
				preparedstatement.setInt(3, i);
				ResultSet resultset = preparedstatement.executeQuery();
				String s1;
				// A missing row or SQL NULL ends the loop; flag is set from flag1, so the text is
				// kept when earlier chunks were read and is null when nothing was found.
				if(resultset.next() && (s1 = resultset.getString(1)) != null) {
					stringbuilder.append(s1);
					if(s1.codePointCount(0, s1.length()) != 0x61a80)
						break;
				} else {
					flag = flag1;
					break;
				}
				j += 0x61a80;
				flag1 = true;
			} while(true);
			if(flag)
				s = stringbuilder.toString();
			else
				s = null;
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
			s = null;
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return s;
	}

	/**
	 * Returns 10 plus the highest existing Sequence for the item, or for the relation when flag is
	 * true. For example, a maximum of 30 gives 40, and no attachments or a NULL maximum gives 10,
	 * as does an SQL error.
	 */
	public static int nextAttachmentSequence(Connection connection, int i, boolean flag) {
		PreparedStatement preparedstatement;
		int j = 10;
		preparedstatement = null;
		try {
			if(flag)
				preparedstatement = connection.prepareStatement("SELECT MAX(Sequence) AS MaxSequence FROM RelationAttachments WHERE RelationID=?;");
			else
				preparedstatement = connection.prepareStatement("SELECT MAX(Sequence) AS MaxSequence FROM ItemAttachments WHERE ItemID=?;");
			preparedstatement.setInt(1, i);
			ResultSet resultset = preparedstatement.executeQuery();
			if(resultset.next()) {
				int k = resultset.getInt("MaxSequence");
				if(!resultset.wasNull())
					j += k;
			}
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return j;
	}

	@Override
	public final int getIdByName(Connection connection, String s) {
		// Delegates to the shared lookup, passing this instance so it can use this class's
		// database methods.
		return AbstractDataAccess.lookupIdForName(this, connection, s);
	}

	public final ArrayList getRelationTemplateIds(Connection connection, int i) {
		ArrayList arraylist = new ArrayList();
		// When hasTagTables reports no tag tables, an empty list is returned without querying.
		if(!hasTagTables(connection))
			return arraylist;
		PreparedStatement preparedstatement;
		preparedstatement = null;
		try {
			// Ids come back in tag Sequence order; an SQL error returns whatever was read before
			// it.
			preparedstatement = connection.prepareStatement("SELECT RelationTemplateID FROM RelationTags WHERE RelationID=? ORDER BY Sequence ASC;");
			preparedstatement.setInt(1, i);
			ResultSet resultset = preparedstatement.executeQuery();
			while(resultset.next())
				arraylist.add(Integer.valueOf(resultset.getInt("RelationTemplateID")));
		} catch(SQLException sqlexception1) {
			System.err.println(sqlexception1.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception) {
					System.err.println(sqlexception);
				}
		}
		return arraylist;
	}

	@Override
	public final ArrayList listItems(Connection connection) {
		ArrayList arraylist = new ArrayList();
		PreparedStatement preparedstatement = null;
		try {
			// Loads every Items row into an Item; the list can be large and is partial if
			// reading fails midway.
			preparedstatement = connection.prepareStatement("SELECT ItemID, ItemTemplateID, Name, Description, DirectLinkURL, Properties FROM Items");
			ResultSet resultset = preparedstatement.executeQuery();
			while(resultset.next()) {
				Item itemrecord = new Item();
				itemrecord.id = resultset.getInt("ItemID");
				itemrecord.templateId = resultset.getInt("ItemTemplateID");
				itemrecord.name = resultset.getString("Name");
				itemrecord.description = resultset.getString("Description");
				itemrecord.directLinkUrl = resultset.getString("DirectLinkURL");
				itemrecord.properties = resultset.getString("Properties");
				arraylist.add(itemrecord);
			}
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return arraylist;
	}

	public final ArrayList getUndoRedoDescriptions(Connection connection, boolean flag) {
		ArrayList arraylist = new ArrayList();
		PreparedStatement preparedstatement = null;
		try {
			String s = "SELECT Description FROM RedoStack WHERE UserID=? ORDER BY RedoStep DESC;";
			// flag true reads the undo stack, false the redo stack; both are listed newest step
			// first.
			if(flag)
				s = "SELECT Description FROM UndoStack WHERE UserID=? ORDER BY UndoStep DESC;";
			preparedstatement = connection.prepareStatement(s);
			preparedstatement.setInt(1, userId);
			ResultSet resultset = preparedstatement.executeQuery();
			// At most 10 descriptions are returned.
			while(resultset.next() && arraylist.size() < 10)
				arraylist.add(resultset.getString("Description"));
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return arraylist;
	}

	@Override
	public final void deleteRecord(Connection connection, int i) {
		PreparedStatement preparedstatement = null;
		try {
			// Each statement is closed and nulled before the next is prepared, so the finally
			// block closes only the one still open. An error stops the remaining deletes.
			preparedstatement = connection.prepareStatement("DELETE FROM Repository WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
			preparedstatement.close();
			preparedstatement = null;
			preparedstatement = connection.prepareStatement("DELETE FROM ItemAttachments WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
			preparedstatement.close();
			preparedstatement = null;
			preparedstatement = connection.prepareStatement("DELETE FROM RelationAttachments WHERE RecordID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
	}

	@Override
	public final void deleteItemAttachment(Connection connection, int i) {
		PreparedStatement preparedstatement = null;
		try {
			// Removes one item attachment by its AttachmentID, not by record.
			preparedstatement = connection.prepareStatement("DELETE FROM ItemAttachments WHERE AttachmentID=?;");
			preparedstatement.setInt(1, i);
			preparedstatement.executeUpdate();
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
	}

	@Override
	public final String getProperty(Connection connection, String name) {
		// Returns null when no Properties row has this name or the query fails.
		String s1 = null;
		PreparedStatement preparedstatement = null;
		try {
			preparedstatement = connection.prepareStatement("SELECT Value FROM Properties WHERE Name=?;");
			preparedstatement.setString(1, name);
			ResultSet resultset = preparedstatement.executeQuery();
			if(resultset.next())
				s1 = resultset.getString("Value");
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			if(preparedstatement != null)
				try {
					preparedstatement.close();
				} catch(SQLException sqlexception1) {
					System.err.println(sqlexception1);
				}
		}
		return s1;
	}

	@Override
	public final int insertRecord(Connection connection, ContentRecord contentrecord) {
		// An empty uniqueId is replaced with a generated one before insertion, so the caller's
		// record is updated in place.
		if(contentrecord.uniqueId.isEmpty())
			contentrecord.uniqueId = createUniqueId();
		// Payloads are stored first so their BigBlob and BigText ids can be written into the
		// Repository row.
		int i = insertBigBlob(connection, contentrecord.data);
		int j = insertBigText(connection, contentrecord.text);
		int k = insertBigBlob(connection, contentrecord.smallDataPreview);
		int l = insertBigBlob(connection, contentrecord.largeDataPreview);
		PreparedStatement preparedstatement;
		PreparedStatement statement;
		int i1;
		preparedstatement = null;
		statement = null;
		i1 = -1;
		try {
			// NULL in the first column lets SQLite assign the row id; the remaining values are
			// positional and must follow the table's column order.
			preparedstatement = connection.prepareStatement("INSERT INTO Repository VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			preparedstatement.setInt(1, i);
			preparedstatement.setInt(2, j);
			preparedstatement.setInt(3, k);
			preparedstatement.setInt(4, l);
			preparedstatement.setString(5, contentrecord.dataType);
			preparedstatement.setString(6, contentrecord.mimeType);
			preparedstatement.setString(7, contentrecord.name);
			preparedstatement.setString(8, contentrecord.description);
			preparedstatement.setString(9, contentrecord.uniqueId);
			preparedstatement.setString(10, contentrecord.properties);
			preparedstatement.executeUpdate();
			// last_insert_rowid is per connection, so this must run on the same connection right
			// after the insert; only the first returned row is read.
			statement = connection.prepareStatement("SELECT last_insert_rowid() AS RecordID FROM Repository;");
			ResultSet resultset = statement.executeQuery();
			if(resultset.next())
				i1 = resultset.getInt("RecordID");
		} catch(SQLException sqlexception) {
			System.err.println(sqlexception.getMessage());
		} finally {
			try {
				if(preparedstatement != null)
					preparedstatement.close();
				if(statement != null)
					statement.close();
			} catch(SQLException sqlexception1) {
				System.err.println(sqlexception1);
			}
		}
		// -1 signals that the insert or the id lookup failed.
		return i1;
	}

    /*
     * Reads and writes a SQLite knowledge base of items, item templates, relations, relation
     * attachments, a repository table and diagram properties. Each method prepares its SQL on a
     * connection the caller supplies. Reads fill blank item and relation fields from their template
     * through a LEFT OUTER JOIN and COALESCE, so a row without a template still loads. Inserts fill in
     * a missing unique id and then read back the generated row id. Every method catches SQLException,
     * prints it to standard error and returns a neutral value such as -1, null, false or a partial
     * list, so callers cannot tell a failure from an empty result.
     */
    @Override
    public final void updateItemTemplate(Connection connection, ItemTemplate template) {
        PreparedStatement statement = null;
        try {
            // Overwrites every editable template column, selected by ItemTemplateID. The unique id
            // column is never changed here, and an id that matches no row updates nothing without
            // raising an error.
            statement = connection.prepareStatement("UPDATE ItemTemplates SET TemplateName=?, Name=?, Description=?, DirectLinkURL=?, Properties=? WHERE ItemTemplateID=?;");
            statement.setString(1, template.templateName);
            statement.setString(2, template.name);
            statement.setString(3, template.description);
            statement.setString(4, template.directLinkUrl);
            statement.setString(5, template.properties);
            statement.setInt(6, template.id);
            statement.executeUpdate();
            // The early close is repeated in finally. JDBC defines closing an already closed
            // statement as having no effect, so the finally block only matters when an earlier
            // step threw.
            statement.close();
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
    }

    @Override
    public final boolean commitTransaction(Connection connection) {
        PreparedStatement statement = null;
        try {
            // Commits whatever transaction the connection has open. SQLite rejects END TRANSACTION
            // when no transaction is active, so that case lands in the catch and yields false,
            // like any other error.
            statement = connection.prepareStatement("END TRANSACTION;");
            statement.execute();
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
            return false;
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        // True means only that the statement ran; it says nothing about table contents.
        return true;
    }

    @Override
    public final void saveEntry(Connection connection, Item item, boolean searchTextStale) {
        PreparedStatement statement = null;
        try {
            // Only the Items row is written here. ItemID selects the row, and its ItemTemplateID
            // can be moved to a different template.
            statement = connection.prepareStatement("UPDATE Items SET ItemTemplateID=?, Name=?, Description=?, DirectLinkURL=?, Properties=? WHERE ItemID=?;");
            statement.setInt(1, item.templateId);
            statement.setString(2, item.name);
            statement.setString(3, item.description);
            statement.setString(4, item.directLinkUrl);
            statement.setString(5, item.properties);
            statement.setInt(6, item.id);
            statement.executeUpdate();
            statement.close();
            // A null tag list leaves the stored tags alone, while any non-null list is passed on,
            // so null means unchanged.
            if (item.tagIds != null) {
                setItemTags(connection, item.id, item.tagIds);
            }
            // Runs after the row update, so it sees the new values. If the update throws, neither
            // tags nor search text are touched.
            if (searchTextStale) {
                setSearchText(connection, item.id, true);
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
    }

    @Override
    public final ArrayList listByParentId(Connection connection, int parentId) {
        PreparedStatement statement = null;
        ArrayList relations = new ArrayList();
        try {
            // Runs the query at most twice. A second pass happens only when the first result holds
            // a negative order, and the second result is returned even if negatives remain.
            for (int iteration = 0; iteration < 2; iteration++) {
                // The UNION merges relations leaving parentId, ordered by SequenceFrom, with
                // relations arriving at it, ordered by SequenceTo, into one list sorted by that
                // per-side order. A blank name, back name or link falls back to the template's
                // value, then to an empty string, while VisibleUpToLevel prefers the template's
                // value. UNION drops identical rows, so a relation from parentId to itself appears
                // twice only when its SequenceFrom and SequenceTo differ, for example 3 and 5.
                statement = connection.prepareStatement("SELECT r.RelationID AS RelationID, r.RelationTemplateID AS RelationTemplateID, " +
                        "r.IDFrom AS IDFrom, r.IDTo AS IDTo, COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name, " +
                        "COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName, " +
                        "COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                        "r.Properties AS Properties, r.SequenceFrom AS RelationOrder, " +
                        "COALESCE(t.VisibleUpToLevel,r.VisibleUpToLevel) AS VisibleUpToLevel " +
                        "FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID " +
                        "WHERE r.IDFrom=? " +
                        "UNION SELECT r.RelationID AS RelationID, r.RelationTemplateID AS RelationTemplateID, " +
                        "r.IDFrom AS IDFrom, r.IDTo AS IDTo, COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name, " +
                        "COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName, " +
                        "COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                        "r.Properties AS Properties, r.SequenceTo AS RelationOrder, " +
                        "COALESCE(t.VisibleUpToLevel,r.VisibleUpToLevel) AS VisibleUpToLevel " +
                        "FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID " +
                        "WHERE r.IDTo=? " +
                        "ORDER BY RelationOrder ASC");
                statement.setInt(1, parentId);
                statement.setInt(2, parentId);
                ResultSet resultSet = statement.executeQuery();
                boolean hasNegative = false;
                while (resultSet.next()) {
                    RelationRecord relation = new RelationRecord();
                    relation.id = resultSet.getInt("RelationID");
                    relation.templateId = resultSet.getInt("RelationTemplateID");
                    relation.idFrom = resultSet.getInt("IDFrom");
                    // Both sequence fields get the same RelationOrder, which is SequenceFrom for
                    // outgoing rows and SequenceTo for incoming rows.
                    relation.sequenceFrom = resultSet.getInt("RelationOrder");
                    relation.idTo = resultSet.getInt("IDTo");
                    relation.sequenceTo = resultSet.getInt("RelationOrder");
                    // getInt turns SQL NULL into 0, so a level missing on both template and
                    // relation reads as 0.
                    relation.visibleUpToLevel = resultSet.getInt("VisibleUpToLevel");
                    relation.name = resultSet.getString("Name");
                    relation.backRelName = resultSet.getString("BackRelName");
                    relation.directLinkUrl = resultSet.getString("DirectLinkURL");
                    relation.properties = resultSet.getString("Properties");
                    // Because sequenceFrom holds RelationOrder, a negative order on either side
                    // sets the flag. For example, an incoming relation with SequenceTo -1 triggers
                    // the re-read.
                    if (relation.sequenceFrom < 0) {
                        hasNegative = true;
                    }
                    relations.add(relation);
                }
                statement.close();
                // Stops after the first pass when every order is non-negative, and always stops
                // after the second pass.
                if (!hasNegative || iteration != 0) {
                    break;
                }
                // Negative order values: call renumberRelations once and read the relations again
                renumberRelations(connection, parentId);
                // Discards the first pass so rows are not listed twice. Nulling the statement
                // keeps the finally block from closing the old statement again if preparing the
                // next one fails.
                relations = new ArrayList();
                statement = null;
            }
        } catch (SQLException sqlex) {
            // An error during either pass returns whatever was collected so far, which may be an
            // empty list.
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return relations;
    }

    public final boolean supportsJson1(Connection connection) {
        Boolean flag = this.json1Supported;
        if (flag == null) {
            boolean result = false;
            PreparedStatement statement = null;
            try {
                // Probes json_extract on a literal document and path and expects 1. If the
                // function is missing, prepare or execute throws, and the catch counts that as
                // unsupported.
                statement = connection.prepareStatement("SELECT json_extract(?, ?) AS Probe");
                statement.setString(1, "{\"a\":1}");
                statement.setString(2, "$.a");
                ResultSet resultSet = statement.executeQuery();
                // The result set is not closed on its own; closing the statement in finally
                // releases it, as JDBC specifies.
                if (resultSet.next() && resultSet.getInt("Probe") == 1) {
                    result = true;
                }
            } catch (Exception ex) {
                // probe failed: JSON functions are treated as unavailable
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException sqlex) {
                        System.err.println(sqlex);
                    }
                }
            }
            // The answer is cached even when false, so a probe that failed once is not retried
            // until json1Supported is reset.
            flag = result;
            this.json1Supported = flag;
        }
        return flag;
    }

    @Override
    public final Item findEntryById(Connection connection, int itemId) {
        PreparedStatement statement = null;
        Item item = null;
        try {
            // A blank item name, description or link is taken from the item's template, falling
            // back to an empty string; Properties is never inherited. An unknown ItemID yields no
            // row, and the method returns null.
            statement = connection.prepareStatement("SELECT i.ItemTemplateID AS ItemTemplateID, " +
                    "COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, " +
                    "COALESCE(NULLIF(i.Description,\"\"),t.Description,\"\") AS Description, " +
                    "COALESCE(NULLIF(i.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL, " +
                    "i.Properties AS Properties " +
                    "FROM Items i LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID " +
                    "WHERE i.ItemID=?");
            statement.setInt(1, itemId);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                item = new Item();
                // The id comes from the argument because the query does not select ItemID.
                item.id = itemId;
                item.templateId = resultSet.getInt("ItemTemplateID");
                item.name = resultSet.getString("Name");
                item.description = resultSet.getString("Description");
                item.directLinkUrl = resultSet.getString("DirectLinkURL");
                item.properties = resultSet.getString("Properties");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        // Tags are loaded only for a found item, and only after the first statement is closed;
        // getItemTemplateIds receives the item id.
        if (item != null) {
            item.tagIds = getItemTemplateIds(connection, itemId);
        }
        return item;
    }

    @Override
    public final int findRelationTemplateId(Connection connection, String name) {
        PreparedStatement statement = null;
        int templateId = -1;
        try {
            // Returns the RelationTemplateID of the first template whose TemplateName matches,
            // ignoring case. SQLite's NOCASE folds only ASCII letters, so "Part" matches "PART"
            // but other letters must match exactly. -1 means no match or an error.
            statement = connection.prepareStatement("SELECT RelationTemplateID FROM RelationTemplates WHERE TemplateName=? COLLATE NOCASE;");
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                templateId = resultSet.getInt("RelationTemplateID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return templateId;
    }

    @Override
    public final boolean redo(Connection connection, String description, String[] properties) {
        // Passes the arguments on with false as the last one and returns whatever
        // applyUndoRedoStep answers.
        return applyUndoRedoStep(connection, description, properties, false);
    }

    @Override
    public final int findRecordId(Connection connection, String name, String dataType) {
        PreparedStatement statement = null;
        int recordId = -1;
        try {
            // Looks up a Repository row by the exact pair of Name and DataType. If several rows
            // match, the first one the engine returns wins; -1 means none matched or an error
            // occurred.
            statement = connection.prepareStatement("SELECT RecordID FROM Repository WHERE Name=? AND DataType=?;");
            statement.setString(1, name);
            statement.setString(2, dataType);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                recordId = resultSet.getInt("RecordID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return recordId;
    }

    @Override
    public final int insertItemTemplate(Connection connection, ItemTemplate template) {
        // Fills in a unique id before the insert and writes it back into the passed template, so
        // the caller sees the stored id. A null uri throws NullPointerException before any
        // SQL runs.
        if (template.uri.isEmpty()) {
            template.uri = createUniqueId();
        }
        PreparedStatement statement = null;
        PreparedStatement idStatement = null;
        int newId = -1;
        try {
            // NULL in the first position lets SQLite assign the new ItemTemplateID. The six values
            // are positional and must follow the table's column order after that id.
            statement = connection.prepareStatement("INSERT INTO ItemTemplates VALUES(NULL, ?, ?, ?, ?, ?, ?);");
            statement.setString(1, template.templateName);
            statement.setString(2, template.name);
            statement.setString(3, template.description);
            statement.setString(4, template.directLinkUrl);
            statement.setString(5, template.uri);
            statement.setString(6, template.properties);
            statement.executeUpdate();
            statement.close();
            // last_insert_rowid() is per connection, so it returns the row just inserted. With
            // FROM ItemTemplates the query yields one identical row for each table row, and only
            // the first is read.
            idStatement = connection.prepareStatement("SELECT last_insert_rowid() AS ItemTemplateID FROM ItemTemplates;");
            ResultSet resultSet = idStatement.executeQuery();
            if (resultSet.next()) {
                newId = resultSet.getInt("ItemTemplateID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            // Both statements are closed in one try, so an error while closing the first one skips
            // closing idStatement.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (idStatement != null) {
                    idStatement.close();
                }
            } catch (SQLException sqlex) {
                System.err.println(sqlex);
            }
        }
        // -1 means the insert or the id read failed.
        return newId;
    }

    public final int insertRelationAttachment(Connection connection, Attachment attachment) {
        // Follows the template insert: assign a unique id if it is blank, insert with NULL for the
        // id, then read the id back through last_insert_rowid().
        if (attachment.uri.isEmpty()) {
            attachment.uri = createUniqueId();
        }
        PreparedStatement statement = null;
        PreparedStatement idStatement = null;
        int newId = -1;
        try {
            // Stores the relation id, record id and sort order as integers ahead of the unique id
            // and properties; the values are positional.
            statement = connection.prepareStatement("INSERT INTO RelationAttachments VALUES(NULL, ?, ?, ?, ?, ?);");
            statement.setInt(1, attachment.relationId);
            statement.setInt(2, attachment.recordId);
            statement.setInt(3, attachment.sequence);
            statement.setString(4, attachment.uri);
            statement.setString(5, attachment.properties);
            statement.executeUpdate();
            statement.close();
            idStatement = connection.prepareStatement("SELECT last_insert_rowid() AS AttachmentID FROM RelationAttachments;");
            ResultSet resultSet = idStatement.executeQuery();
            if (resultSet.next()) {
                newId = resultSet.getInt("AttachmentID");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
                if (idStatement != null) {
                    idStatement.close();
                }
            } catch (SQLException sqlex) {
                System.err.println(sqlex);
            }
        }
        return newId;
    }

    @Override
    public final String getDiagramProperty(Connection connection, String name) {
        // Null means no property of that name or an error.
        String result = null;
        PreparedStatement statement = null;
        try {
            // Looks up DiagramProperties by its Name key and returns the text Value of the first
            // match.
            statement = connection.prepareStatement("SELECT Value FROM DiagramProperties WHERE Name=?;");
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                result = resultSet.getString("Value");
            }
        } catch (SQLException sqlex) {
            System.err.println(sqlex.getMessage());
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException sqlex) {
                    System.err.println(sqlex);
                }
            }
        }
        return result;
    }

    /*
     * Reads and writes a SQLite knowledge base through a JDBC connection that the caller supplies. It
     * covers a name/value Properties table, searches over item property text, attachment ordering and
     * preview lookup, item tags, and review log counts. Every method opens its own prepared statements
     * and closes them in finally blocks. An SQLException is printed to standard error, not thrown, so
     * a failed query yields an empty, partial or null result. Other failures go through the inherited
     * rethrow, and findItems relies on inherited helpers for parsing user data, checking conditions
     * and comparing values.
     */
	/**
	 * Pairs a matched item with the value findItems sorts it by; sortValue stays null when no sort
	 * keys are given.
	 */
	public static final class ObjectPair {
		public Item item;
		public JsonElement sortValue;
	}

	/**
	 * Orders ObjectPairs by sortValue, then item id, both reversed if reverse is set: the order of
	 * queryComplex's SQL.
	 */
	public static final class ItemComparator implements Comparator {
		public final boolean reverse;

		public ItemComparator(SQLiteDataAccess dataAccess, ArrayList keys, boolean reverse) {
			this.reverse = reverse;
		}

		@Override
		public int compare(Object first, Object second) {
			ObjectPair left = (ObjectPair) first;
			ObjectPair right = (ObjectPair) second;
			int result = compareValues(left.sortValue, right.sortValue);
			if (result == 0) {
				result = Integer.compare(left.item.id, right.item.id);
			}
			return reverse ? -result : result;
		}
	}

	@Override
	public final void setProperty(Connection connection, String name, String value) {
		String existing = getProperty(connection, name);
		PreparedStatement statement = null;
		if (existing != null) {
			try {
				statement = connection.prepareStatement("UPDATE Properties SET Value=? WHERE Name=?;");
				statement.setString(1, value);
				statement.setString(2, name);
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}
		} else {
			try {
				statement = connection.prepareStatement("INSERT INTO Properties VALUES(?, ?);");
				statement.setString(1, name);
				statement.setString(2, value);
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}
		}
	}

	/**
	 * Loads every item whose properties mention user data and keeps those that pass the filter and
	 * have a sort value. It sorts them and returns up to limit items lying beyond the pivot. A
	 * pivotItemId below zero turns the pivot off, so the list starts from the first sorted item.
	 */
	public final ArrayList findItems(Connection connection, JsonObject filter, ArrayList keys, boolean reverse, int limit,
                                     JsonPrimitive pivotValue, int pivotItemId) {
		try {
			ArrayList matches = new ArrayList<>();
			ArrayList result = new ArrayList<>();
			PreparedStatement statement = null;
			try {
				// An item with an empty or null name takes its template's name, and with no
				// template it falls back to an empty name.
				statement = connection.prepareStatement(
						"SELECT i.ItemID AS ItemID, i.ItemTemplateID AS ItemTemplateID, COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, i.Properties AS Properties FROM Items i LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID WHERE i.Properties LIKE ?");
				// only items whose properties carry user data
				statement.setString(1, "%\"ud\":%");
				ResultSet set = statement.executeQuery();

				while (set.next()) {
					Item item = new Item();
					item.id = set.getInt("ItemID");
					item.templateId = set.getInt("ItemTemplateID");
					String name = set.getString("Name");
					if (name == null) {
						name = "";
					}

					item.name = name;
					String properties = set.getString("Properties");
					if (properties == null) {
						properties = "";
					}

					item.properties = properties;
					JsonObject userData = parseUserData(properties);
					// Items for which parseUserData gives null are dropped even when there is no
					// filter and there are no keys.
					if (userData == null) {
						continue;
					}

					if (filter != null) {
						Boolean matched = evaluateCondition(filter, userData);
						// Only an explicit TRUE keeps the item; a null or FALSE result drops it.
						if (!Boolean.TRUE.equals(matched)) {
							continue;
						}
					}

					// the first key present in the user data gives the sort value
					JsonElement sortValue = null;
					if (!keys.isEmpty()) {
						for (Object key : keys) {
							sortValue = getMember(userData, (String) key);
							if (sortValue != null) {
								break;
							}
						}

						// With keys [a, b], user data holding only b sorts by b, while user data
						// holding neither key drops the item.
						if (sortValue == null) {
							continue;
						}
					}

					ObjectPair pair = new ObjectPair();
					pair.item = item;
					pair.sortValue = sortValue;
					matches.add(pair);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			Collections.sort(matches, new ItemComparator(this, keys, reverse));

			for (Object o : matches) {
				ObjectPair pair = (ObjectPair) o;
				// skip items that do not lie beyond the pivot
				if (pivotItemId >= 0) {
					int comparison;
					if (keys.isEmpty()) {
						comparison = 0;
					} else {
						comparison = compareValues(pair.sortValue, pivotValue);
					}

					if (comparison == 0) {
						int itemId = pair.item.id;
						if (itemId < pivotItemId) {
							comparison = -1;
						} else if (itemId > pivotItemId) {
							comparison = 1;
						} else {
							comparison = 0;
						}
					}

					if (reverse ? comparison >= 0 : comparison <= 0) {
						continue;
					}
				}

				result.add(pair.item);
				// The size check follows the add, so a limit of zero or less still returns one
				// item when any qualifies.
				if (result.size() >= limit) {
					break;
				}
			}

			return result;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	@Override
	public final void setAttachmentOrder(Connection connection, ArrayList attachmentIds) {
		PreparedStatement statement = null;

		try {
			statement = connection.prepareStatement("UPDATE ItemAttachments SET Sequence=? WHERE AttachmentID=?;");
			int sequence = 10;

			for (Object o : attachmentIds) {
				int attachmentId = (Integer) o;
				statement.setInt(1, sequence);
				statement.setInt(2, attachmentId);
				statement.executeUpdate();
				statement.clearParameters();
				sequence += 10;
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException e) {
					System.err.println(e);
				}
			}
		}
	}

	@Override
	public final FileMeta findItemPreview(Connection connection, int itemId) {
		try {
			JsonCodec codec = new JsonCodec();
			PreparedStatement statement = null;
			FileMeta meta = null;

			try {
				statement = connection.prepareStatement(
						"SELECT b.Data AS SmallPreviewImg, r.Properties AS Properties FROM Repository r INNER JOIN ItemAttachments a ON (r.RecordID=a.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.ItemID=? ORDER BY a.Sequence ASC;");
				statement.setInt(1, itemId);
				ResultSet set = statement.executeQuery();

				while (set.next()) {
					if (meta == null) {
						meta = new FileMeta();
						meta.smallPreviewImage = null;
						meta.hasIft = false;
						meta.hasAttachments = true;
					}

					// the first attachment with a preview image wins
					if (meta.smallPreviewImage == null) {
						byte[] bytes = set.getBytes("SmallPreviewImg");
						if (bytes != null && bytes.length > 0) {
							meta.smallPreviewImage = bytes;
							String properties = set.getString("Properties");
							if (properties != null && !properties.isEmpty()) {
								Type type = new TypeToken<Map<String, Object>>(){}.getType();
								Map map = (Map) codec.fromJson(properties, type);
								if (map != null) {
									Object ift = map.get("ift");
									// A missing ift entry or a zero value leaves hasIft false; any
									// other number sets it.
									if (ift != null && ((Double) ift).doubleValue() != 0.0) {
										meta.hasIft = true;
									}
								}
							}
							// Stops at the first preview so that later attachments cannot replace
							// it.
							break;
						}
					}
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			return meta;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	/**
	 * Does nothing unless hasTagTables reports the tag tables. Null and negative ids are
	 * discarded, so [4, null, -1, 9] becomes [4, 9].
	 */
	public final void setItemTags(Connection connection, int itemId, List<Integer> tagIds) {
		try {
			if (hasTagTables(connection)) {
				ArrayList<Integer> validTagIds = new ArrayList<>();
				for (Integer tagId : tagIds) {
					if (tagId != null && tagId.intValue() >= 0) {
						validTagIds.add(tagId);
					}
				}

				// rewrite the tags only when they changed
				if (!getItemTemplateIds(connection, itemId).equals(validTagIds)) {
					PreparedStatement deleteStatement = null;
					PreparedStatement insertStatement = null;

					try {
						// Replaces the whole set: every existing row for the item is deleted, then
						// the kept ids are inserted with sequences 0, 1, 2 in list order, so [4,
						// 9] stores 4 at 0 and 9 at 1.
						deleteStatement = connection.prepareStatement("DELETE FROM ItemTags WHERE ItemID=?;");
						deleteStatement.setInt(1, itemId);
						deleteStatement.executeUpdate();
						deleteStatement.close();

						insertStatement = connection.prepareStatement("INSERT INTO ItemTags VALUES(NULL, ?, ?, ?);");
						int sequence = 0;

						for (Integer tagId : validTagIds) {
							insertStatement.setInt(1, itemId);
							insertStatement.setInt(2, tagId);
							insertStatement.setInt(3, sequence);
							insertStatement.executeUpdate();
							insertStatement.clearParameters();
							sequence++;
						}
					} catch (SQLException e) {
						System.err.println(e.getMessage());
					} finally {
						try {
							if (deleteStatement != null) {
								deleteStatement.close();
							}
							if (insertStatement != null) {
								insertStatement.close();
							}
						} catch (SQLException e) {
							System.err.println(e);
						}
					}
				}
			}
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

	@Override
	public final int[] countReviewedCards(Connection connection, double since) {
		try {
			PreparedStatement statement = null;
			if (this.userId < 0) {
				return null;
			}

			// Both counts stay zero when a query fails, because the exception is only printed.
			int[] counts = new int[]{0, 0};

			try {
				createTables(connection);
				statement = connection.prepareStatement(
						"SELECT COUNT(*) FROM (SELECT DISTINCT TargetType, TargetID, CardType, Direction FROM ReviewLog WHERE UserID=? AND ReviewedAt>=? AND State=0);");
				statement.setInt(1, this.userId);
				statement.setDouble(2, since);
				ResultSet set = statement.executeQuery();
				if (set.next()) {
					counts[0] = set.getInt(1);
				}

				statement.close();
				// The NOT EXISTS subquery reuses the same since bound, which is why since is bound
				// twice below.
				statement = connection.prepareStatement(
						"SELECT COUNT(*) FROM (SELECT DISTINCT r.TargetType, r.TargetID, r.CardType, r.Direction FROM ReviewLog r WHERE r.UserID=? AND r.ReviewedAt>=? AND r.State IN (2, 3) AND NOT EXISTS (SELECT 1 FROM ReviewLog n WHERE n.UserID=r.UserID AND n.TargetType=r.TargetType AND n.TargetID=r.TargetID AND n.CardType=r.CardType AND n.Direction=r.Direction AND n.State=0 AND n.ReviewedAt>=?));");
				statement.setInt(1, this.userId);
				statement.setDouble(2, since);
				statement.setDouble(3, since);
				set = statement.executeQuery();
				if (set.next()) {
					counts[1] = set.getInt(1);
				}

				statement.close();
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (statement != null) {
					try {
						statement.close();
					} catch (SQLException e) {
						System.err.println(e);
					}
				}
			}

			return counts;
		} catch (Throwable failure) {
			throw rethrow(failure);
		}
	}

    /*
     * Persists knowledge-base data in SQLite through JDBC: relations and their ordered tag lists,
     * search text for items, per-user review-log rows, and labels on a per-user undo stack. Every
     * method takes the caller's Connection, prepares its own statements and closes them in finally.
     * SQL errors are printed to standard error and swallowed, so callers get a default or partial
     * result instead of an exception. Tag work is gated by hasTagTables, whose answer is cached in
     * tagTablesChecked and tagTablesFound at the first call. storeEntry passes a relation's tags to
     * setRelationTags, and mapRelationTags reads them back in the same Sequence order.
     */
  /**
   * Replaces all tag rows of one relation with the given ids in list order, so Sequence runs 0, 1,
   * 2 and so on. Does nothing when the database lacks the tag tables.
   */
  public final void setRelationTags(Connection connection, int relationId, List<Integer> tagIds) {
    PreparedStatement delete = null;
    PreparedStatement add = null;

    try {
      if (!hasTagTables(connection)) {
        return;
      }

      // Null and negative ids are dropped and duplicates are kept: [5, null, -1, 7] becomes [5,
      // 7].
      final ArrayList<Integer> newTagIds = new ArrayList<Integer>();

      for (final Integer id : tagIds) {
        if (id == null || id < 0) {
          continue;
        }

        newTagIds.add(id);
      }

      // When getRelationTemplateIds returns something equal to the filtered list, nothing is
      // written; an empty filtered list that differs from the stored tags clears them all.
      if (getRelationTemplateIds(connection, relationId).equals(newTagIds)) {
        return;
      }

      // Every existing row for the relation is deleted before inserting, so rows from an earlier,
      // longer list cannot remain.
      delete = connection.prepareStatement("DELETE FROM RelationTags WHERE RelationID=?;");
      delete.setInt(1, relationId);
      delete.executeUpdate();
      delete.close();
      // Nulling the closed statement keeps the finally block from closing it a second time.
      delete = null;

      add = connection.prepareStatement("INSERT INTO RelationTags VALUES(NULL, ?, ?, ?);");

      // The example list [5, 7] inserts (relationId, 5, 0) and (relationId, 7, 1); the first
      // column is passed as NULL.
      int sequence = 0;

      for (final int id : newTagIds) {
        add.setInt(1, relationId);
        add.setInt(2, id);
        add.setInt(3, sequence++);
        add.executeUpdate();
        add.clearParameters();
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (delete != null) {
          delete.close();
        }

        if (add != null) {
          add.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Returns every relation's tag ids, keyed by relation in ascending RelationID order, each list
   * in Sequence order as written by setRelationTags. Relations without tags have no key; the map
   * is empty when the tag tables are absent, and holds only the rows read before any SQL error.
   */
  @Override
  public final LinkedHashMap<Integer, List<Integer>> mapRelationTags(Connection connection) {
    final LinkedHashMap<Integer, List<Integer>> result = new LinkedHashMap<>();

    if (!hasTagTables(connection)) {
      return result;
    }

    PreparedStatement s = null;

    try {
      s = connection.prepareStatement("SELECT RelationID, RelationTemplateID FROM RelationTags ORDER BY RelationID ASC, Sequence ASC;");

      final ResultSet rs = s.executeQuery();

      while (rs.next()) {
        final int relationId = rs.getInt("RelationID");
        // Rows arrive grouped by RelationID, so a list is created the first time an id appears and
        // appended to afterwards.
        List<Integer> tagIds = result.get(relationId);

        if (tagIds == null) {
          tagIds = new ArrayList<>();
          result.put(relationId, tagIds);
        }

        tagIds.add(rs.getInt("RelationTemplateID"));
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return result;
  }

  /**
   * Writes search rows for an item's name: the whole normalized, lowercased name first, then
   * shorter rows produced as deleteLeadingTerm strips leading terms.
   */
  public final void setSearchText(Connection connection, int itemId, boolean firstEntry) {
    PreparedStatement delete = null;
    PreparedStatement add = null;

    try {
      // Only the first call for an item clears its old rows; with firstEntry false, rows are
      // appended to those already stored.
      if (firstEntry) {
        delete = connection.prepareStatement("DELETE FROM SearchText WHERE ItemID=?;");
        delete.setInt(1, itemId);
        delete.executeUpdate();
        delete.close();
        delete = null;
      }

      add = connection.prepareStatement("INSERT INTO SearchText VALUES(?, ?, ?);");

      final int[] sequenceNumber = new int[] { 0 };
      String itemName = new String(AbstractDataAccess.normalizeText(getNameOf(connection, itemId).trim()).toLowerCase());

      // Strips leading symbol characters, so "★★ alpha" becomes " alpha" and then "alpha" after
      // trim. A name made only of symbols or spaces ends up empty and inserts no rows.
      itemName = itemName.replaceAll("^(\\p{S}|\\p{So})+", "");
      itemName = itemName.trim();

      boolean firstTerm = true;

      // The first row holds the whole text, each further row at most 20 characters of the remaining text.
      while (!itemName.isEmpty()) {
        // Math.min keeps substring in bounds when fewer than 20 characters remain.
        final String textToAdd = firstTerm? itemName: itemName.substring(0, Math.min(itemName.length(), 20));

        add.setInt(1, itemId);
        add.setInt(2, sequenceNumber[0]); // Given as a reference to deleteLeadingTerm().
        add.setString(3, textToAdd);
        add.executeUpdate();
        add.clearParameters();
        itemName = AbstractDataAccess.deleteLeadingTerm(itemName, sequenceNumber);
        firstTerm = false;
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (delete != null) {
          delete.close();
        }

        if (add != null) {
          add.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Overwrites every column of the Relations row matching relationId; when no row has that id, the
   * UPDATE changes nothing and no row is created.
   */
  @Override
  public final void storeEntry(Connection connection, final RelationRecord relationRecord) {
    PreparedStatement statement = null;

    try {
      statement = connection.prepareStatement("UPDATE Relations SET RelationTemplateID=?, IDFrom=?, SequenceFrom=?, "
          + "IDTo=?, SequenceTo=?, VisibleUpToLevel=?, Name=?, BackRelName=?, Description=?, "
          + "DirectLinkURL=?, Properties=? WHERE RelationID=?;");

      statement.setInt(1, relationRecord.templateId);
      statement.setInt(2, relationRecord.idFrom);
      statement.setInt(3, relationRecord.sequenceFrom);
      statement.setInt(4, relationRecord.idTo);
      statement.setInt(5, relationRecord.sequenceTo);
      statement.setInt(6, relationRecord.visibleUpToLevel);
      statement.setString(7, relationRecord.name);
      statement.setString(8, relationRecord.backRelName);
      statement.setString(9, relationRecord.description);
      statement.setString(10, relationRecord.directLinkUrl);
      statement.setString(11, relationRecord.properties);
      statement.setInt(12, relationRecord.id);
      statement.executeUpdate();
      statement.close();
      statement = null;

      final List<Integer> tagIds = relationRecord.tagIds;

      // A null tagIds leaves stored tags untouched, while an empty list clears them. Tags are only
      // reached when the UPDATE did not throw.
      if (tagIds != null) {
        setRelationTags(connection, relationRecord.id, tagIds);
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

  /**
   * Reads up to 50000 review-log rows of the current user with ReviewedAt at or after fromValue,
   * oldest first. Each row becomes a double[7] of ReviewedAt, Rating, State, TargetType, TargetID,
   * CardType and Direction, with the integer columns widened to double.
   */
  @Override
  public final List<double[]> listReviewLog(Connection connection, double fromValue) {
    // null here means no user is set, while an empty list means no matching rows or an SQL error.
    if (userId < 0) {
      return null;
    }

    PreparedStatement statement = null;
    final ArrayList<double[]> result = new ArrayList<>();

    try {
      // createTables runs before the SELECT on every call.
      createTables(connection);
      statement = connection.prepareStatement("SELECT ReviewedAt, Rating, State, TargetType, TargetID, CardType, Direction "
          + "FROM ReviewLog WHERE UserID=? AND ReviewedAt>=? ORDER BY ReviewedAt LIMIT 50000;");
      statement.setInt(1, userId);
      statement.setDouble(2, fromValue);
      final ResultSet rs = statement.executeQuery();

      while (rs.next()) {
        result.add(new double[] { rs.getDouble(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7) });
      }

      statement.close();
      statement = null;
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return result;
  }

  // Checks once whether both tag tables exist and caches the answer.
  public final boolean hasTagTables(Connection connection) {
    // Once tagTablesChecked is set, the cached tagTablesFound is returned unqueried, even if the
    // tables are created later.
    if (tagTablesChecked) {
      return tagTablesFound;
    }

    PreparedStatement statement = null;

    // tagTablesChecked is set first, so a failed query is not retried and tagTablesFound keeps its
    // value, false unless it was set before.
    tagTablesChecked = true;

    try {
      statement = connection.prepareStatement("SELECT COUNT(*) AS TableCount FROM sqlite_master WHERE type='table' AND name IN ('ItemTags','RelationTags');");

      final ResultSet resultSet = statement.executeQuery();

      if (resultSet.next()) {
        // The count must be exactly 2; a database with only one of ItemTags or RelationTags counts
        // as having no tag tables.
        tagTablesFound = resultSet.getInt("TableCount") == 2;
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }

    return tagTablesFound;
  }

  /**
   * Makes undoStep the user's current undo position. It drops every later UndoStack entry and
   * widens undoStep's StepCount to cover all sub-steps up to the end of the step that was current.
   * label must not be null, because isEmpty is called on it.
   */
  @Override
  public final void combineUndoSteps(int undoStep, String label, Connection connection) {
    PreparedStatement getPosition = null;
    PreparedStatement getFirstStepID = null;
    PreparedStatement getUndoStepInfo = null;
    PreparedStatement cleanUndoStack = null;
    PreparedStatement updateUndoPos = null;
    PreparedStatement setStepLabel = null;

    try {
      int cutOffPos = -1;
      int stepCount = -1;

      getPosition = connection.prepareStatement("SELECT Pos FROM UndoPos WHERE UserID=?;");
      getPosition.setInt(1, userId);

      ResultSet resultSet = getPosition.executeQuery();

      if (resultSet.next()) {
        final int position = resultSet.getInt("Pos");

        getFirstStepID = connection.prepareStatement("SELECT FirstStepID, StepCount FROM UndoStack WHERE UndoStep=? AND UserID=?;");
        getFirstStepID.setInt(1, position);
        getFirstStepID.setInt(2, userId);
        resultSet = getFirstStepID.executeQuery();

        if (resultSet.next()) {
          // cutOffPos is one past the last sub-step of the current step: FirstStepID 40 with
          // StepCount 3 gives 43.
          cutOffPos = resultSet.getInt("FirstStepID") + resultSet.getInt("StepCount");
        }

        getFirstStepID.close();
        getFirstStepID = null;

        if (cutOffPos >= 0) {
          getUndoStepInfo = connection.prepareStatement("SELECT FirstStepID FROM UndoStack WHERE UndoStep=? AND UserID=?;");
          getUndoStepInfo.setInt(1, undoStep);
          getUndoStepInfo.setInt(2, userId);
          resultSet = getUndoStepInfo.executeQuery();

          if (resultSet.next()) {
            // With cutOffPos 43 and undoStep's FirstStepID 30, stepCount becomes 13, the sub-steps
            // from 30 to 42.
            stepCount = cutOffPos - resultSet.getInt("FirstStepID");
          }

          getUndoStepInfo.close();
          getUndoStepInfo = null;
        }
      }

      // When stepCount is zero or negative, or a lookup found no row, nothing is written.
      if (stepCount > 0) {
        // Deletion comes first, so later steps' entries are gone before Pos moves back to
        // undoStep.
        cleanUndoStack = connection.prepareStatement("DELETE FROM UndoStack WHERE UndoStep>? AND UserID=?;");
        cleanUndoStack.setInt(1, undoStep);
        cleanUndoStack.setInt(2, userId);
        cleanUndoStack.executeUpdate();
        cleanUndoStack.close();
        cleanUndoStack = null;
        updateUndoPos = connection.prepareStatement("UPDATE UndoPos SET Pos=? WHERE UserID=?;");
        updateUndoPos.setInt(1, undoStep);
        updateUndoPos.setInt(2, userId);
        updateUndoPos.executeUpdate();
        updateUndoPos.close();
        updateUndoPos = null;

        // An empty label keeps the existing Description and updates only StepCount.
        if (!label.isEmpty()) {
          setStepLabel = connection.prepareStatement("UPDATE UndoStack SET StepCount=?, Description=? WHERE UndoStep=? AND UserID=?;");
          setStepLabel.setInt(1, stepCount);
          setStepLabel.setString(2, label);
          setStepLabel.setInt(3, undoStep);
          setStepLabel.setInt(4, userId);
          setStepLabel.executeUpdate();
          setStepLabel.close();
          setStepLabel = null;
        } else {
          setStepLabel = connection.prepareStatement("UPDATE UndoStack SET StepCount=? WHERE UndoStep=? AND UserID=?;");
          setStepLabel.setInt(1, stepCount);
          setStepLabel.setInt(2, undoStep);
          setStepLabel.setInt(3, userId);
          setStepLabel.executeUpdate();
          setStepLabel.close();
          setStepLabel = null;
        }
      }
    } catch (final SQLException e) {
      System.err.println(e.getMessage());
    } finally {
      try {
        if (getPosition != null) {
          getPosition.close();
        }

        if (getFirstStepID != null) {
          getFirstStepID.close();
        }

        if (getUndoStepInfo != null) {
          getUndoStepInfo.close();
        }

        if (cleanUndoStack != null) {
          cleanUndoStack.close();
        }

        if (updateUndoPos != null) {
          updateUndoPos.close();
        }

        if (setStepLabel != null) {
          setStepLabel.close();
        }
      } catch (final SQLException e) {
        System.err.println(e);
      }
    }
  }

    /*
     * Reads and writes a SQLite knowledge base through JDBC. It replays logged undo or redo steps,
     * finds a record ID by URI, reports an undo position count, inserts relations with their tags and
     * loads all relation templates. Every method takes a caller-owned Connection, prepares its own
     * statements and closes them in a finally block, so no statement outlives a call. SQL errors are
     * never thrown: they are printed to standard error and the method returns its default result
     * (false, -1, 1 or a partly filled list). The undo and redo position and stack tables are keyed by
     * userId, while UndoLog rows are addressed by StepID ranges.
     */
   /**
    * Runs the logged statements of the current undo (or redo) step, records the opposite step
    * and removes the step from its stack.
    */
   public final boolean applyUndoRedoStep (Connection conn, String undoDesc, String[] properties, boolean undo)
   {
      // Stays false unless a stack row exists at the current position and every step up to the log
      // deletion succeeds.
      boolean result = false;
      PreparedStatement posStmt = null;
      PreparedStatement pos2Stmt = null;
      PreparedStatement uStackDelStmt = null;
      PreparedStatement uLogStmt = null;
      PreparedStatement uStmt = null;
      PreparedStatement logDelStmt = null;
      PreparedStatement posDelStmt = null;
      PreparedStatement posUpdStmt = null;

      try
      {
         // The undo flag picks the table pair: UndoPos/UndoStack when true, RedoPos/RedoStack when
         // false.
         posStmt = conn.prepareStatement(undo ? "SELECT Pos FROM UndoPos WHERE UserID=?;" : "SELECT Pos FROM RedoPos WHERE UserID=?;");
         posStmt.setInt(1, userId);

         ResultSet rs = posStmt.executeQuery();

         // No position row means this user's stack is empty, so nothing changes and false is
         // returned.
         if (rs.next())
         {
            int pos = rs.getInt("Pos");
            pos2Stmt = conn.prepareStatement(undo ? "SELECT FirstStepID, StepCount, Description, Properties FROM UndoStack WHERE UndoStep=? AND UserID=?;" :
                                                    "SELECT FirstStepID, StepCount, Description, Properties FROM RedoStack WHERE RedoStep=? AND UserID=?;");
            pos2Stmt.setInt(1, pos);
            pos2Stmt.setInt(2, userId);

            rs = pos2Stmt.executeQuery();

            if (rs.next())
            {
               String desc = rs.getString("Description");

               // The caller must pass an array with at least one slot; it is written only when a
               // stack row is found.
               properties[0] = rs.getString("Properties");

               int firstStepId = rs.getInt("FirstStepID");
               // The range is half-open: FirstStepID 10 and StepCount 3 give end 13, which covers
               // log rows 10, 11 and 12.
               int end = firstStepId + rs.getInt("StepCount");
               // This value is read before the logged statements run and is later passed to
               // recordUndoStep.
               int stepId = nextUndoStepId(conn);

               // Descending order replays the step's statements last to first (12, 11, 10 in the
               // example), reversing the order in which they were logged.
               uLogStmt = conn.prepareStatement("SELECT UndoStatement FROM UndoLog WHERE StepID>=? AND StepID<? ORDER BY StepID DESC;");
               uLogStmt.setInt(1, firstStepId);
               uLogStmt.setInt(2, end);

               rs = uLogStmt.executeQuery();

               for (;  rs.next();)
               {
                  // Each log row holds a complete SQL statement that runs as-is with no
                  // parameters; it is closed on every pass, so only the last one is left for the
                  // finally block.
                  uStmt = conn.prepareStatement(rs.getString("UndoStatement"));
                  uStmt.executeUpdate();
                  uStmt.close();
               }

               uLogStmt.close();
               // Records the opposite kind of step (a redo step after an undo, an undo step after
               // a redo), passing the stack row's description, undoDesc and stepId.
               recordUndoStep(conn, stepId, desc, undoDesc, !undo);
               // Removes the replayed log rows so the same range cannot be replayed a second time.
               logDelStmt = conn.prepareStatement("DELETE FROM UndoLog WHERE StepID>=? AND StepID<?;");
               logDelStmt.setInt(1, firstStepId);
               logDelStmt.setInt(2, end);
               logDelStmt.executeUpdate();
               logDelStmt.close();
               result = true;
            }
            pos2Stmt.close();

            // The stack row at pos is deleted even when the lookup above found no row, so the
            // position is always consumed.
            String delStatement = undo ? "DELETE FROM UndoStack WHERE UndoStep=? AND UserID=?;" : "DELETE FROM RedoStack WHERE RedoStep=? AND UserID=?;";
            uStackDelStmt = conn.prepareStatement(delStatement);
            uStackDelStmt.setInt(1, pos);
            uStackDelStmt.setInt(2, userId);
            uStackDelStmt.executeUpdate();
            uStackDelStmt.close();

            // Pops the position: a Pos of 3 becomes 2 and is stored, while a Pos of 1 becomes 0
            // and the position row is deleted instead.
            if(--pos < 1)
            {
               posDelStmt = conn.prepareStatement(undo ? "DELETE FROM UndoPos WHERE UserID=?;" : "DELETE FROM RedoPos WHERE UserID=?;");
               posDelStmt.setInt(1, userId);
               posDelStmt.executeUpdate();
               posDelStmt.close();
            }
            else
            {
               posUpdStmt = conn.prepareStatement(undo ? "UPDATE UndoPos SET Pos=? WHERE UserID=?;" : "UPDATE RedoPos SET Pos=? WHERE UserID=?;");
               posUpdStmt.setInt(1, pos);
               posUpdStmt.setInt(2, userId);
               posUpdStmt.executeUpdate();
               posUpdStmt.close();
            }
         }

         posStmt.close();
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         // Statements already closed above are closed again here; JDBC defines a second close on a
         // statement as having no effect.
         try
         {
            if (posStmt != null)
            {
               posStmt.close();
            }
            if (pos2Stmt != null)
            {
               pos2Stmt.close();
            }
            if (uLogStmt != null)
            {
               uLogStmt.close();
            }
            if (uStmt != null)
            {
               uStmt.close();
            }
            if (logDelStmt != null)
            {
               logDelStmt.close();
            }
            if (uStackDelStmt != null)
            {
               uStackDelStmt.close();
            }
            if (posDelStmt != null)
            {
               posDelStmt.close();
            }
            if (posUpdStmt != null)
            {
               posUpdStmt.close();
            }
         }
         catch (SQLException e)
         {
            System.err.println(e);
         }
      }
      return result;
   }

   @Override
   public final int findRecordIdByUri(Connection conn, String uri)
   {
      PreparedStatement iStmt = null;
      // Returns the RecordID of the first Repository row whose URI matches, or -1 when there is no
      // match or an SQL error occurs.
      int result = -1;

      try
      {
         iStmt = conn.prepareStatement("SELECT RecordID FROM Repository WHERE URI=?;");
         iStmt.setString(1, uri);

         ResultSet rs = iStmt.executeQuery();

         if (rs.next())
         {
            result = rs.getInt("RecordID");
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (iStmt != null)
         {
            try
            {
               iStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return result;
   }

   @Override
   public final int nextUndoPosition(Connection conn)
   {
      PreparedStatement pStmt = null;
      // Starts at 1, so the result is the user's undo position plus one: a Pos of 4 gives 5, and a
      // missing UndoPos row or an error gives 1. Only the undo table is read.
      int count = 1;

      try
      {
         pStmt = conn.prepareStatement("SELECT Pos FROM UndoPos WHERE UserID=?;");
         pStmt.setInt(1, userId);

         ResultSet rs = pStmt.executeQuery();

         if (rs.next())
         {
            count += rs.getInt("Pos");
         }
         pStmt.close();
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (pStmt != null)
         {
            try
            {
               pStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return count;
   }

   @Override
   public final int insertEntry(Connection conn, RelationRecord r)
   {
      // r.uri must not be null. An empty URI is replaced by createUniqueId() and written back into the
      // caller's record, so the caller sees the generated URI.
      if (r.uri.isEmpty())
      {
         r.uri = createUniqueId();
      }

      int entryId = -1;
      PreparedStatement iStmt = null;
      PreparedStatement eStmt = null;

      try
      {
         // NULL in the first column lets SQLite assign the row ID; the twelve values that follow
         // must match the column order of Relations.
         iStmt = conn.prepareStatement("INSERT INTO Relations VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
         iStmt.setInt(1, r.idFrom);
         iStmt.setInt(2, r.sequenceFrom);
         iStmt.setInt(3, r.idTo);
         iStmt.setInt(4, r.sequenceTo);
         iStmt.setInt(5, r.templateId);
         iStmt.setInt(6, r.visibleUpToLevel);
         iStmt.setString(7, r.name);
         iStmt.setString(8, r.backRelName);
         iStmt.setString(9, r.description);
         iStmt.setString(10, r.directLinkUrl);
         iStmt.setString(11, r.uri);
         iStmt.setString(12, r.properties);
         iStmt.executeUpdate();
         iStmt.close();
         // last_insert_rowid() is tracked per connection, so it must run on the same connection as
         // the insert. With FROM Relations the value repeats on every row, and only the first row
         // is read.
         eStmt = conn.prepareStatement("SELECT last_insert_rowid() AS RelationID FROM Relations;");

         ResultSet rs = eStmt.executeQuery();

         if (rs.next())
         {
            entryId = rs.getInt("RelationID");

            // Tags are written only after an ID is obtained, and a null tagIds skips them. entryId
            // stays -1 if no row comes back or an error occurs.
            if (r.tagIds != null)
            {
               setRelationTags(conn, entryId, r.tagIds);
            }
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         try
         {
            if (iStmt != null)
            {
               iStmt.close();
            }
            if (eStmt != null)
            {
               eStmt.close();
            }
         }
         catch (SQLException e)
         {
            System.err.println(e);
         }
      }
      return entryId;
   }

   @Override
   public final ArrayList listRelationTemplates(Connection conn)
   {
      // One RelationTemplate per RelationTemplates row, in no guaranteed order. An empty table gives an empty list; on an
      // SQL error the list holds the rows read before the failure.
      ArrayList results = new ArrayList();
      PreparedStatement templateStmt = null;

      try
      {
         templateStmt = conn.prepareStatement("SELECT RelationTemplateID, " +
                                              "VisibleUpToLevel, " +
                                              "TemplateName, " +
                                              "Name, " +
                                              "BackRelName, " +
                                              "Description, " +
                                              "DirectLinkURL, " +
                                              "URI, " +
                                              "Properties " +
                                              "FROM RelationTemplates;");

         ResultSet rs = templateStmt.executeQuery();

         while (rs.next())
         {
            RelationTemplate template = new RelationTemplate();
            template.id = rs.getInt("RelationTemplateID");

            template.visibleUpToLevel = rs.getInt("VisibleUpToLevel");
            template.templateName = rs.getString("TemplateName");
            template.name = rs.getString("Name");
            template.backRelName = rs.getString("BackRelName");
            template.description = rs.getString("Description");
            template.directLinkUrl = rs.getString("DirectLinkURL");
            template.uri = rs.getString("URI");
            template.properties = rs.getString("Properties");

            results.add(template);
         }
      }
      catch (SQLException e)
      {
         System.err.println(e.getMessage());
      }
      finally
      {
         if (templateStmt != null)
         {
            try
            {
               templateStmt.close();
            }
            catch (SQLException e2)
            {
               System.err.println(e2);
            }
         }
      }
      return results;
   }

    /*
     * Opens a JDBC connection to a SQLite knowledge base file in a configured base directory and
     * prepares it for use. The URL prefix picks one of two drivers. After connecting, the code makes
     * sure a default user row exists and stores its id in userId. It then reads a stored schema
     * version and, if it is below 5, runs upgrade steps in order: tables, indexes and undo-logging
     * triggers are added, and version 5 is written at the end. Problems before the connection exists
     * print a message and return null, while SQL errors after that are printed and the connection is
     * still returned.
     */
//--- Attribute --------------------------------------------------------------
//--- openConnection ---------------------------------------------------------
	@Override
	public final Connection openConnection(
		final String url_p,
		final ConnectionSettings settings_p) {
		// result stays null on every early exit: an unknown prefix, a missing file, a missing
		// driver class or a failed connect.
		Connection result = null;
		final String URLPrefixSquare = "sqldroid://", URLPrefixLite = "sqlite://";
		// indexDriver only selects which prefix is stripped from url_p further down.
		final int DRIVER_SQUARE = 1, DRIVER_LITE = 0;
		int indexDriver;
		String driverName;
		String databaseUrl;
		// indexOf == 0 means url_p starts with the prefix; any other string, including a bare
		// path, returns null at once.
		if (url_p.indexOf(URLPrefixLite) == 0) {
			driverName = "org.sqlite.JDBC";
			indexDriver = DRIVER_LITE;
			databaseUrl = "sqlite:";
		} else if (url_p.indexOf(URLPrefixSquare) == 0) {
			driverName = "org.sqldroid.SQLDroidDriver";
			indexDriver = DRIVER_SQUARE;
			databaseUrl = "sqldroid:";
		} else
			return null;
		final String connectionString = url_p.substring((indexDriver == DRIVER_LITE ?
			URLPrefixLite : URLPrefixSquare).length());
		// Staying empty means no usable file was found, and the check below then skips connecting,
		// so null is returned.
		var connectionUrl = "";
		// Die Datenbank wird im Basisverzeichnis gesucht; bei sqlite nur, wenn der Name weder / noch \ enthält
		if (indexDriver != DRIVER_LITE ||
			(connectionString.indexOf('/') < 0 && connectionString.indexOf('\\') < 0)) {
			// A sqlite name containing / or \ never reaches this block, so connectionUrl stays
			// empty and no connection is made; sqldroid names are always joined to the base
			// directory. dataDir is cast to String, so it must hold one.
			final String filePath = FileNames.concat(
				new StringBuilder().append((String) settings_p.dataDir), File.separator, connectionString);
			// Only an existing file yields a URL, so no connection is attempted for a file that is
			// not there.
			connectionUrl = new File(filePath).exists() ?
				databaseUrl.concat(filePath) : "";
		}
		if (!connectionUrl.isEmpty()) {
			try {
				// Loading the class by name lets the driver register itself with DriverManager; if
				// the class is absent the stack trace is printed and null returned.
				Class.forName(driverName);
			} catch (ClassNotFoundException esec) {
				esec.printStackTrace();
				return null;
			}
			try {
				// Example: a sqlite file gives "jdbc:sqlite:" followed by the joined path.
				connectionUrl = "jdbc:".concat(connectionUrl);
				result = DriverManager.getConnection(connectionUrl);
			} catch (SQLException esql) {
				System.err.println(esql.getMessage());
				return null;
			}
			// From here on, failures no longer return null; the open connection is returned even
			// if user setup or the upgrade fails.
			if (result != null) {
				final String username = "_default_user_";
				final String LowerCaseUserName = username.toLowerCase();
				// -1 remains if neither query yields a row or an SQLException interrupts them, and
				// it is then copied into userId.
				int identityId = -1;
				PreparedStatement sql = null, sqlUser = null,
					sqlIdentity = null;
				try {
					sql = result.prepareStatement("SELECT UserID FROM Users WHERE UserNameLC=?;");
					sql.setString(1, LowerCaseUserName);
					ResultSet resultUser = sql.executeQuery();
					if (resultUser.next())
						identityId = resultUser.getInt("UserID");
					else { // Kein Benutzer in der Tabelle, also erzeugen wir einen
						// NULL goes into the first column, followed by the name, its lowercase
						// form and three empty strings.
						sqlUser = result.prepareStatement(
							"INSERT INTO Users VALUES(NULL, ?, ?, ?, ?, ?);");
						sqlUser.setString(1, username);
						sqlUser.setString(2, LowerCaseUserName);
						sqlUser.setString(3, "");
						sqlUser.setString(4, "");
						sqlUser.setString(5, "");
						sqlUser.executeUpdate();
						// It is nulled after closing so the finally block does not close it a
						// second time.
						sqlUser.close();
						// last_insert_rowid() gives the rowid of the latest insert on this
						// connection, i.e. the new user; FROM Users repeats that value once per
						// row, and only the first row is read.
						sqlIdentity = result.prepareStatement(
							"SELECT last_insert_rowid() AS UserID FROM Users;");
						sqlUser = null;
						resultUser = sqlIdentity.executeQuery();
						if (resultUser.next())
							identityId = resultUser.getInt("UserID");
					}
				} catch (SQLException esql) {
					System.err.println(esql.getMessage());
				} finally {
					try {
						// Each statement is closed only if it was created, since an exception may
						// have stopped the sequence early.
						if (sql != null) {
							sql.close();
							sql = null;
						}
						if (sqlUser != null) {
							sqlUser.close();
							sqlUser = null;
						}
						if (sqlIdentity != null) {
							sqlIdentity.close();
							sqlIdentity = null;
						}

					} catch(SQLException esql) {
						System.err.println(esql);
					}
				}
				// Und diese UserId nehmen wir als Standard
				userId = identityId;
				// A missing or non-numeric "dbvers" value counts as 0, so every upgrade step runs.
				String dbversion = getProperty(result, "dbvers");
				var dbv = 0;
				if (dbversion != null)
					try {
						dbv = Integer.parseInt(dbversion);
					} catch(NumberFormatException enfe) {
						dbv = 0;
					}
				// The steps are cumulative; for example dbv 3 skips the <2 and <3 blocks and runs
				// <4 and <5. A dbv of 5 or more skips everything, including commitTransaction.
				if (dbv < 5) {
					// beginTransaction runs before any schema change and its return value is ignored.
					beginTransaction(result);
					try {
						sql = null;
						// IF NOT EXISTS lets these steps run again without error if an earlier run
						// stopped partway, because the version stays below 5 until every step
						// succeeds.
						if (dbv < 2) {
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS DiagramProperties(Name TEXT, Value TEXT);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS DiagramProperties_Name_IDX ON DiagramProperties(Name);");
							sql.executeUpdate();
							sql.close();
							// Each trigger stores, as SQL text in UndoLog, the statement that
							// reverses the change; for an insert that is a DELETE of the new
							// rowid.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Insert_Trigger AFTER INSERT ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"DELETE " +
									"FROM DiagramProperties " +
									"WHERE rowid=\"||new.rowid" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							// The update trigger stores an UPDATE that puts back the old values;
							// quote() turns text into escaped SQL literals, so quotes inside a
							// value do not break the stored statement.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Update_Trigger AFTER UPDATE ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"UPDATE DiagramProperties " +
									"SET Name=\"||quote(old.Name)||\",Value=\"||quote(old.Value)||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							// The delete trigger stores an INSERT that recreates the removed row
							// from its old values.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS DiagramProperties_Delete_Trigger BEFORE DELETE ON DiagramProperties " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT " +
									"INTO DiagramProperties(Name,Value) " +
									"VALUES(\"||quote(old.Name)||\",\"||quote(old.Value)||\")\"" +
									"); " +
									"END;");
							sql.executeUpdate();
							sql.close();
							String dp = getProperty(result, "dp");
							if (dp != null)
								setDiagramProperty(result, "dp", dp);
						}
						if (dbv < 3) {
							// Repository is rebuilt by copying into a new table, dropping the old
							// one and renaming the copy. RecordID is copied, so attachments keep
							// their records, and the Deleted column does not carry over. Rows that
							// an earlier run which stopped partway already copied are not copied twice.
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS Repository_Temp(RecordID INTEGER PRIMARY KEY AUTOINCREMENT, DataID INTEGER, ContentID INTEGER, SmallPreviewImgID INTEGER, LargePreviewImgID INTEGER, DataType TEXT, MimeType TEXT, Name TEXT, Description TEXT, URI TEXT, Properties TEXT);");
							sql.executeUpdate();
							sql.close();

							sql = result.prepareStatement(
								"INSERT OR IGNORE INTO Repository_Temp(RecordID, DataID, ContentID, SmallPreviewImgID, LargePreviewImgID, DataType, MimeType, Name, Description, URI, Properties) " +
									"SELECT RecordID, DataID, ContentID, SmallPreviewImgID, LargePreviewImgID, DataType, MimeType, Name, Description, URI, Properties " +
									"FROM Repository;");
							sql.executeUpdate();
							sql.close();

							// This has to run while Repository still exists, before the DROP
							// below.
							sql = result.prepareStatement(
								"DELETE FROM Repository_Temp " +
									"WHERE RecordID IN (" +
									"SELECT RecordID " +
									"FROM Repository " +
									"WHERE Deleted=1);");
							sql.executeUpdate();
							sql.close();

							// Dropping the table also drops the index and triggers on it, which is
							// why they are created again after the rename.
							sql = result.prepareStatement(
								"DROP TABLE Repository;");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"ALTER TABLE Repository_Temp RENAME TO Repository;");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS Repository_URI_IDX ON Repository(URI);");
							sql.executeUpdate();
							sql.close();

							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Insert_Trigger AFTER INSERT ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"DELETE FROM Repository " +
									"WHERE rowid=\"||new.rowid" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
							// Every nullable column goes through quote(), so a NULL is written as
							// NULL instead of making the whole statement NULL.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Update_Trigger AFTER UPDATE ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"UPDATE Repository " +
									"SET RecordID=\"||old.RecordID||\",DataID=\"||quote(old.DataID)||\",ContentID=\"||quote(old.ContentID)||\"," +
									"SmallPreviewImgID=\"||quote(old.SmallPreviewImgID)||\",LargePreviewImgID=\"||quote(old.LargePreviewImgID)||\"," +
									"DataType=\"||quote(old.DataType)||\",MimeType=\"||quote(old.MimeType)||\",Name=\"||quote(old.Name)||\"," +
									"Description=\"||quote(old.Description)||\",URI=\"||quote(old.URI)||\",Properties=\"||quote(old.Properties)||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
							// The stored INSERT includes old.rowid, so an undo restores the row
							// under its original rowid.
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS Repository_Delete_Trigger BEFORE DELETE ON Repository " +
									"BEGIN " +
									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT " +
									"INTO Repository(" +
									"rowid," +
									"RecordID," +
									"DataID," +
									"ContentID," +
									"SmallPreviewImgID," +
									"LargePreviewImgID," +
									"DataType," +
									"MimeType," +
									"Name," +
									"Description," +
									"URI," +
									"Properties" +
									") " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.RecordID||\"," +
									"\"||quote(old.DataID)||\"," +
									"\"||quote(old.ContentID)||\"," +
									"\"||quote(old.SmallPreviewImgID)||\"," +
									"\"||quote(old.LargePreviewImgID)||\"," +
									"\"||quote(old.DataType)||\"," +
									"\"||quote(old.MimeType)||\"," +
									"\"||quote(old.Name)||\"," +
									"\"||quote(old.Description)||\"," +
									"\"||quote(old.URI)||\"," +
									"\"||quote(old.Properties)||\")\"" +
									"); " +
									"END;"
							);
							sql.executeUpdate();
							sql.close();
						}
						if (dbv < 4) {
							// Item and relation tag tables get the same pattern: a table, an index
							// on each id column, and three undo triggers.
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS ItemTags(ItemTagID INTEGER PRIMARY KEY AUTOINCREMENT, ItemID INTEGER, ItemTemplateID INTEGER, Sequence INTEGER);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS ItemTags_ItemID_IDX ON ItemTags(ItemID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS ItemTags_ItemTemplateID_IDX ON ItemTags(ItemTemplateID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Insert_Trigger AFTER INSERT ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"DELETE FROM ItemTags WHERE rowid=\"||new.rowid); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Update_Trigger AFTER UPDATE ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"UPDATE ItemTags SET " +
									"ItemTagID=\"||old.ItemTagID||\"," +
									"ItemID=\"||old.ItemID||\"," +
									"ItemTemplateID=\"||old.ItemTemplateID||\"," +
									"Sequence=\"||old.Sequence||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS ItemTags_Delete_Trigger BEFORE DELETE ON ItemTags " +

									"BEGIN " +

									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT INTO ItemTags(" +
									"rowid,ItemTagID,ItemID,ItemTemplateID,Sequence) " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.ItemTagID||\"," +
									"\"||old.ItemID||\"," +
									"\"||old.ItemTemplateID||\"," +
									"\"||old.Sequence||\")\"" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TABLE IF NOT EXISTS RelationTags(RelationTagID INTEGER PRIMARY KEY AUTOINCREMENT, RelationID INTEGER, RelationTemplateID INTEGER, Sequence INTEGER);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS RelationTags_RelationID_IDX ON RelationTags(RelationID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE INDEX IF NOT EXISTS RelationTags_RelationTemplateID_IDX ON RelationTags(RelationTemplateID);");
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Insert_Trigger AFTER INSERT ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"DELETE FROM RelationTags WHERE rowid=\"||new.rowid); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Update_Trigger AFTER UPDATE ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog VALUES(" +
									"NULL, \"UPDATE RelationTags SET " +
									"RelationTagID=\"||old.RelationTagID||\"," +
									"RelationID=\"||old.RelationID||\"," +
									"RelationTemplateID=\"||old.RelationTemplateID||\"," +
									"Sequence=\"||old.Sequence||\" " +
									"WHERE rowid=\"||old.rowid" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
							sql = result.prepareStatement(
								"CREATE TRIGGER IF NOT EXISTS RelationTags_Delete_Trigger BEFORE DELETE ON RelationTags " +

									"BEGIN " +

									"INSERT INTO UndoLog " +
									"VALUES(" +
									"NULL, \"INSERT INTO RelationTags(" +
									"rowid,RelationTagID,RelationID,RelationTemplateID,Sequence) " +
									"VALUES(" +
									"\"||old.rowid||\"," +
									"\"||old.RelationTagID||\"," +
									"\"||old.RelationID||\"," +
									"\"||old.RelationTemplateID||\"," +
									"\"||old.Sequence||\")\"" +
									"); " +

									"END;"
							);
							sql.executeUpdate();
							sql.close();
						}
						// Within the outer dbv < 5 block this is always true, so createTables runs
						// on every upgrade.
						if (dbv < 5) {
							createTables(result);
						}
						// This is reached only if nothing above threw, because an SQLException
						// jumps to the catch. A failed upgrade therefore keeps the old version and
						// runs again on the next open.
						setProperty(result, "dbvers", "5");
					} catch (SQLException esql) {
						System.err.println(esql.getMessage());
					} finally {
						try {
							// sql may still hold the statement whose execution failed, so it is
							// closed here.
							if (sql != null)
								sql.close();
						} catch(SQLException esql) {
							System.err.println(esql);
						}
					}
					// commitTransaction runs after every upgrade attempt, whether or not it succeeded.
					commitTransaction(result);
				}
			}
		}
		// Either an open connection, possibly with an incomplete upgrade, or null.
		return result;
	}

    /*
     * Reads and writes a SQLite knowledge base through JDBC: item templates, relations, relation
     * templates, repository records with their item and relation attachments, and the next step number
     * for the undo log. Every method takes an open Connection from the caller, prepares its own
     * statements and closes them in a finally block, so no statement or result set outlives a call.
     * The connection itself is never closed here. SQL errors never propagate: each method prints the
     * message to standard error and returns whatever it had built so far, or its default value.
     */
    /**
     * Loads every row of ItemTemplates into a new ItemTemplate. The query has no ORDER BY, so the
     * order is whatever SQLite returns. On an SQL error the rows read so far are still returned,
     * so an empty list can mean either an empty table or a failed query.
     */
    @Override
    public final ArrayList listItemTemplates(final Connection connection) {
        final ArrayList list;
        PreparedStatement prepareStatement = null;
        list = new ArrayList();
        try {
            try {
                prepareStatement = connection.prepareStatement("SELECT ItemTemplateID, TemplateName, Name, Description, DirectLinkURL, URI, Properties FROM ItemTemplates;");
                final ResultSet executeQuery = prepareStatement.executeQuery();
                while (executeQuery.next()) {
                    final ItemTemplate template = new ItemTemplate();
                    template.id = executeQuery.getInt("ItemTemplateID");
                    template.templateName = executeQuery.getString("TemplateName");
                    template.name = executeQuery.getString("Name");
                    template.description = executeQuery.getString("Description");
                    template.directLinkUrl = executeQuery.getString("DirectLinkURL");
                    template.uri = executeQuery.getString("URI");
                    template.properties = executeQuery.getString("Properties");
                    list.add(template);
                }
            }
            catch (SQLException ex) {
                System.err.println(ex.getMessage());
            }
            // The return sits inside the outer try, so the finally still closes the statement
            // after the list is chosen; under JDBC, closing a statement also closes its ResultSet.
            return list;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }

    // Renumbers the sequence of all relations of the given item in steps of 10.
    @Override
    public final void renumberRelations(final Connection connection, final int n) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        try {
            // The UNION merges relations where the item is the source, using SequenceFrom, with
            // relations where it is the target, using SequenceTo, into one list sorted by that
            // per-side value, so both sides share one numbering. For example, A (from,
            // SequenceFrom 5), B (to, SequenceTo 3) and C (from, SequenceFrom 7) come back as B,
            // A, C and get 10, 20, 30.
            prepareStatement = connection.prepareStatement("SELECT r.RelationID AS RelationID, r.SequenceFrom AS RelationOrder FROM Relations r WHERE r.IDFrom=? UNION SELECT r.RelationID AS RelationID, r.SequenceTo AS RelationOrder FROM Relations r WHERE r.IDTo=? ORDER BY RelationOrder ASC;");
            // Each update also filters on the item id, so only the column for the side the item is
            // on changes; for a relation seen from the other side, the update matches no row.
            prepareStatement2 = connection.prepareStatement("UPDATE Relations SET SequenceFrom=? WHERE RelationID=? AND IDFrom=?;");
            prepareStatement3 = connection.prepareStatement("UPDATE Relations SET SequenceTo=? WHERE RelationID=? AND IDTo=?;");
            prepareStatement.setInt(1, n);
            prepareStatement.setInt(2, n);
            final ResultSet executeQuery = prepareStatement.executeQuery();
            int n2 = 10;
            while (executeQuery.next()) {
                final int int1 = executeQuery.getInt("RelationID");
                // Both updates run for every relation because the result set does not say which
                // side the item is on; the WHERE clauses make the wrong one a no-op.
                prepareStatement2.setInt(1, n2);
                prepareStatement2.setInt(2, int1);
                prepareStatement2.setInt(3, n);
                prepareStatement2.executeUpdate();
                prepareStatement2.clearParameters();
                prepareStatement3.setInt(1, n2);
                prepareStatement3.setInt(2, int1);
                prepareStatement3.setInt(3, n);
                prepareStatement3.executeUpdate();
                prepareStatement3.clearParameters();
                // Steps of 10 leave nine unused values between neighbouring relations.
                n2 += 10;
            }
        }
        catch (SQLException ex) {
            // A failure mid-loop leaves the earlier relations renumbered and the later ones
            // unchanged, since there is no transaction here.
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
    }

    // Returns the next free undo step id.
    @Override
    public final int nextUndoStepId(final Connection connection) {
        PreparedStatement prepareStatement = null;
        // Stays 1 if the query fails or returns no row.
        int n = 1;
        try {
            // COALESCE turns the NULL that MAX gives on an empty UndoLog into 0, so an empty log
            // yields step 1; with steps 1 to 7 present the result is 8.
            prepareStatement = connection.prepareStatement("SELECT COALESCE(MAX(StepID),0) AS StepID FROM UndoLog;");
            final ResultSet executeQuery = prepareStatement.executeQuery();
            if (executeQuery.next()) {
                n = 1 + executeQuery.getInt("StepID");
            }
            // The finally closes the statement again, which JDBC treats as having no effect on an
            // already closed statement.
            prepareStatement.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
            return n;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
        return n;
    }

    /**
     * Loads all relations sorted by source item and then by SequenceFrom, so each item's outgoing
     * relations come back together in the order that renumberRelations sets. The sequence
     * columns themselves are not copied into RelationRecord. On failure, the rows read so far are
     * returned.
     */
    @Override
    public final ArrayList listEntries(final Connection connection) {
        final ArrayList list;
        PreparedStatement prepareStatement = null;
        list = new ArrayList();
        try {
            try {
                prepareStatement = connection.prepareStatement("SELECT RelationID, RelationTemplateID, IDFrom, IDTo, Name, BackRelName, Description, DirectLinkURL, Properties FROM Relations ORDER BY IDFrom ASC, SequenceFrom ASC");
                final ResultSet executeQuery = prepareStatement.executeQuery();
                while (executeQuery.next()) {
                    final RelationRecord relation = new RelationRecord();
                    relation.id = executeQuery.getInt("RelationID");
                    relation.templateId = executeQuery.getInt("RelationTemplateID");
                    relation.idFrom = executeQuery.getInt("IDFrom");
                    relation.idTo = executeQuery.getInt("IDTo");
                    relation.name = executeQuery.getString("Name");
                    relation.backRelName = executeQuery.getString("BackRelName");
                    relation.description = executeQuery.getString("Description");
                    relation.directLinkUrl = executeQuery.getString("DirectLinkURL");
                    relation.properties = executeQuery.getString("Properties");
                    list.add(relation);
                }
            }
            catch (SQLException ex) {
                System.err.println(ex.getMessage());
            }
            return list;
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }

    /**
     * Inserts a relation template and returns its new RelationTemplateID, or -1 if any step fails.
     * The uri filled in below stays on the passed template even when the insert fails.
     */
    @Override
    public final int insertRelationTemplate(final Connection connection, final RelationTemplate template) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        int int1 = -1;
        // A template without an id gets a newly generated one.
        if (template.uri.isEmpty()) {
            template.uri = createUniqueId();
        }
        try {
            // NULL in the first column lets SQLite assign the row id. No column list is given, so
            // the eight values must follow the table's column order.
            prepareStatement = connection.prepareStatement("INSERT INTO RelationTemplates VALUES(NULL, ?, ?, ?, ?, ?, ?, ?, ?);");
            prepareStatement.setInt(1, template.visibleUpToLevel);
            prepareStatement.setString(2, template.templateName);
            prepareStatement.setString(3, template.name);
            prepareStatement.setString(4, template.backRelName);
            prepareStatement.setString(5, template.description);
            prepareStatement.setString(6, template.directLinkUrl);
            prepareStatement.setString(7, template.uri);
            prepareStatement.setString(8, template.properties);
            prepareStatement.executeUpdate();
            prepareStatement.close();
            // last_insert_rowid() reports the most recent insert on this connection, so it must
            // run on the same connection right after the insert. The FROM clause yields one
            // identical row per table row, and only the first is read.
            prepareStatement2 = connection.prepareStatement("SELECT last_insert_rowid() AS RelationTemplateID FROM RelationTemplates;");
            final ResultSet executeQuery = prepareStatement2.executeQuery();
            if (executeQuery.next()) {
                int1 = executeQuery.getInt("RelationTemplateID");
            }
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
        return int1;
    }

    /**
     * Builds the repository listing in three passes: records sorted by name, then item
     * attachments, then relation attachments. Each attachment is added to the record it points at.
     * The map from RecordID to list index lets the later passes find that record directly instead
     * of searching the list.
     */
    @Override
    public final ArrayList listRepository(final Connection connection) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        final ArrayList<RepositoryRecord> list = new ArrayList<RepositoryRecord>();
        final LinkedHashMap<Integer, Integer> linkedHashMap = new LinkedHashMap<Integer, Integer>();
        try {
            // The LEFT OUTER JOIN keeps records without a preview image; for them, getBytes yields
            // null for SmallPreviewImg.
            prepareStatement = connection.prepareStatement("SELECT r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM Repository r LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) ORDER BY r.Name ASC;");
            final ResultSet executeQuery = prepareStatement.executeQuery();
            while (executeQuery.next()) {
                final RepositoryRecord record = new RepositoryRecord();
                record.recordId = executeQuery.getInt("RecordID");
                record.dataId = executeQuery.getInt("DataID");
                record.mimeType = executeQuery.getString("MimeType");
                record.dataType = executeQuery.getString("DataType");
                record.name = executeQuery.getString("Name");
                record.description = executeQuery.getString("Description");
                executeQuery.getString("Properties");
                record.smallPreviewImage = executeQuery.getBytes("SmallPreviewImg");
                final String mimeType = record.mimeType;
                // A null MimeType counts as not HTML. The comparison ignores case, so TEXT/HTML
                // also matches.
                boolean html = false;
                if (mimeType != null) {
                    html = record.mimeType.equalsIgnoreCase("text/html");
                }
                record.html = html;
                // The index is stored before add, so size() is exactly the position the record
                // takes; the third record read maps to 2.
                linkedHashMap.put(record.recordId, list.size());
                list.add(record);
            }
            prepareStatement.close();
            // The INNER JOIN drops attachments whose item row is missing. Ordering by Sequence
            // makes each record's item attachments follow that order.
            prepareStatement2 = connection.prepareStatement("SELECT a.AttachmentID, a.RecordID, a.ItemID, i.Name FROM ItemAttachments a INNER JOIN Items i ON (a.ItemID=i.ItemID) ORDER BY a.Sequence ASC;");
            final ResultSet executeQuery2 = prepareStatement2.executeQuery();
            while (executeQuery2.next()) {
                final Integer value = linkedHashMap.get(executeQuery2.getInt("RecordID"));
                // Attachments whose RecordID was not loaded in the first pass are skipped.
                if (value != null) {
                    final Attachment attachment = new Attachment();
                    attachment.attachmentId = executeQuery2.getInt("AttachmentID");
                    attachment.targetId = executeQuery2.getInt("ItemID");
                    attachment.forRelation = false;
                    attachment.targetName = executeQuery2.getString("Name");
                    ((RepositoryRecord)list.get(value)).attachments.add(attachment);
                }
            }
            prepareStatement2.close();
            // Joins both end items of the relation so the label can name its source and target; an
            // attachment whose relation or either item is missing produces no row.
            prepareStatement3 = connection.prepareStatement("SELECT a.AttachmentID, a.RecordID, a.RelationID, f.Name AS NameFrom, t.Name AS NameTo FROM RelationAttachments a INNER JOIN Relations rel ON (a.RelationID=rel.RelationID) INNER JOIN Items f ON (rel.IDFrom=f.ItemID) INNER JOIN Items t ON (rel.IDTo=t.ItemID) ORDER BY a.Sequence ASC;");
            final ResultSet executeQuery3 = prepareStatement3.executeQuery();
            while (executeQuery3.next()) {
                final Integer value2 = linkedHashMap.get(executeQuery3.getInt("RecordID"));
                if (value2 != null) {
                    final Attachment attachment2 = new Attachment();
                    attachment2.attachmentId = executeQuery3.getInt("AttachmentID");
                    attachment2.targetId = executeQuery3.getInt("RelationID");
                    attachment2.forRelation = true;
                    // A relation from item Paris to item France gives the label "Paris → France".
                    // Because this pass runs after the item pass, a record's item attachments
                    // always precede its relation attachments in its list.
                    attachment2.targetName = executeQuery3.getString("NameFrom") + " → " + executeQuery3.getString("NameTo");
                    ((RepositoryRecord)list.get(value2)).attachments.add(attachment2);
                }
            }
            prepareStatement3.close();
        }
        catch (SQLException ex) {
            // On error the list is returned as far as it was filled, possibly with some
            // attachments missing.
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
        return list;
    }

    /**
     * Deletes one relation by RelationID, together with its attachment links and, when the
     * database has tag tables, its tags. The deletes are separate statements with no transaction
     * here, so under auto-commit a failure midway leaves the earlier deletes applied.
     */
    @Override
    public final void deleteRelation(final Connection connection, final int n) {
        PreparedStatement prepareStatement = null;
        PreparedStatement prepareStatement2 = null;
        PreparedStatement prepareStatement3 = null;
        try {
            prepareStatement = connection.prepareStatement("DELETE FROM Relations WHERE RelationID=?;");
            prepareStatement.setInt(1, n);
            prepareStatement.executeUpdate();
            prepareStatement.close();
            // Only the link rows are removed; the Repository records they referred to remain.
            prepareStatement2 = connection.prepareStatement("DELETE FROM RelationAttachments WHERE RelationID=?;");
            prepareStatement2.setInt(1, n);
            prepareStatement2.executeUpdate();
            prepareStatement2.close();
            // When hasTagTables reports no tag tables, RelationTags is not touched; the early
            // return still runs the finally block.
            if (!this.hasTagTables(connection)) {
                return;
            }
            prepareStatement3 = connection.prepareStatement("DELETE FROM RelationTags WHERE RelationID=?;");
            prepareStatement3.setInt(1, n);
            prepareStatement3.executeUpdate();
            prepareStatement3.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            try {
                if (prepareStatement != null) {
                    prepareStatement.close();
                }
                if (prepareStatement2 != null) {
                    prepareStatement2.close();
                }
                if (prepareStatement3 != null) {
                    prepareStatement3.close();
                }
            }
            catch (SQLException ex2) {
                System.err.println(ex2);
            }
        }
    }

    /**
     * Overwrites every editable column of the relation template whose RelationTemplateID equals
     * template.id. uri is not written, so it keeps the value stored at insert. An id that
     * matches no row updates nothing and raises no error.
     */
    @Override
    public final void updateRelationTemplate(final Connection connection, final RelationTemplate template) {
        PreparedStatement prepareStatement = null;
        try {
            prepareStatement = connection.prepareStatement("UPDATE RelationTemplates SET VisibleUpToLevel=?,TemplateName=?,Name=?,BackRelName=?,Description=?,DirectLinkURL=?,Properties=? WHERE RelationTemplateID=?;");
            prepareStatement.setInt(1, template.visibleUpToLevel);
            prepareStatement.setString(2, template.templateName);
            prepareStatement.setString(3, template.name);
            prepareStatement.setString(4, template.backRelName);
            prepareStatement.setString(5, template.description);
            prepareStatement.setString(6, template.directLinkUrl);
            prepareStatement.setString(7, template.properties);
            prepareStatement.setInt(8, template.id);
            prepareStatement.executeUpdate();
            prepareStatement.close();
        }
        catch (SQLException ex) {
            System.err.println(ex.getMessage());
        }
        finally {
            if (prepareStatement != null) {
                try {
                    prepareStatement.close();
                }
                catch (SQLException ex2) {
                    System.err.println(ex2);
                }
            }
        }
    }

    /*
     * Reads and writes a SQLite knowledge base through a Connection supplied by the caller. It covers
     * item lists, name lookups, prefix search, template and category lookups, bucketed counts of JSON
     * user-data values, and batches of learning-progress and review-log rows. Each method prepares its
     * own statement and closes it in a finally block. On SQLException a method prints the message to
     * standard error and returns a fallback (empty list, empty string, null or -1) instead of
     * throwing. Writing a batch needs userId set to a non-negative value, and beginTransaction opens the
     * write transaction the batch runs inside.
     */
	@Override
	public final ArrayList listPage(Connection connection, int itemTemplateId, int limit)
	{
		ArrayList items = new ArrayList();
		PreparedStatement stmt = null;
		try
		{
			// When tag tables exist, an item also belongs to the template through an ItemTags row;
			// UNION merges both sources and drops rows that appear in both.
			if (hasTagTables(connection))
			{
				stmt = connection.prepareStatement(
						"SELECT ItemID, Name FROM Items WHERE ItemTemplateID=?" + " UNION SELECT i.ItemID AS ItemID, i.Name AS Name FROM Items i INNER JOIN ItemTags t ON i.ItemID=t.ItemID WHERE t.ItemTemplateID=?;");
				stmt.setInt(1, itemTemplateId);
				stmt.setInt(2, itemTemplateId);
			}
			else
			{
				stmt = connection.prepareStatement("SELECT ItemID, Name FROM Items WHERE " + "ItemTemplateID=?;");
				stmt.setInt(1, itemTemplateId);
			}
			ResultSet rs = stmt.executeQuery();
			int count = 0;
			while (rs.next())
			{
				Item item = new Item();
				item.id = rs.getInt("ItemID");
				item.name = rs.getString("Name");
				items.add(item);
				// The limit is checked after the add, so a limit of zero or less still returns the
				// first row, while a limit of 3 returns at most three items.
				if (++count >= limit)
				{
					break;
				}
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return items;
	}

	@Override
	public final String getNameOf(Connection connection, int id)
	{
		// Stays empty when no item has this id or the query fails.
		String name = "";
		PreparedStatement stmt = null;
		try
		{
			// An item with an empty or null name falls back to its template's name, and to an
			// empty string when the template has none either.
			stmt = connection
					.prepareStatement("SELECT COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name FROM Items i" + " LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID" + " WHERE i.ItemID=?");
			stmt.setInt(1, id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				name = rs.getString("Name");
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return name;
	}

	@Override
	public final ArrayList searchByName(int limit, String text, Connection connection)
	{
		ArrayList cursors = new ArrayList();
		PreparedStatement stmt = null;
		try
		{
			// Empty text lists each item once, by its row with StartPos 0, in name order.
			// Otherwise every row whose lowercased text starts with the text matches, so one item
			// can appear once per matching position.
			if (text.isEmpty())
			{
				stmt = connection.prepareStatement("SELECT ItemID FROM SearchText WHERE StartPos=0" + " ORDER BY TextLC ASC");
			}
			else
			{
				stmt = connection.prepareStatement("SELECT ItemID, StartPos FROM SearchText WHERE TextLC LIKE ?" + " ORDER BY TextLC ASC");
				stmt.setString(1, text + "%");
			}
			ResultSet rs = stmt.executeQuery();
			int count = 0;
			while (rs.next())
			{
				SearchTextHit cursor = new SearchTextHit();
				cursor.itemId = rs.getInt("ItemID");
				// The empty-text query selects no StartPos column, so the position is fixed at 0
				// there.
				cursor.startPos = text.isEmpty() ? 0 : rs.getInt("StartPos");
				cursors.add(cursor);
				if (++count >= limit)
				{
					break;
				}
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return cursors;
	}

	@Override
	public final ArrayList listUndoDescriptions(Connection connection)
	{
		// listUndoDescriptions and listRedoDescriptions share getUndoRedoDescriptions and differ
		// only in the flag, true here.
		return getUndoRedoDescriptions(connection, true);
	}

	@Override
	public final int findItemTemplateId(Connection connection, String name)
	{
		PreparedStatement stmt = null;
		try
		{
			// Returns the ItemTemplateID of the first template whose name matches ignoring case,
			// not a count; -1 means no match or a failed query.
			stmt = connection.prepareStatement("SELECT ItemTemplateID FROM ItemTemplates WHERE TemplateName=?" + " COLLATE NOCASE;");
			stmt.setString(1, name);
			ResultSet rs = stmt.executeQuery();
			return rs.next() ? rs.getInt("ItemTemplateID") : -1;
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return -1;
	}

	@Override
	public final ArrayList queryFiltered(Connection connection, JsonObject query, ArrayList fields, String granularity)
	{
		ArrayList counts = new ArrayList();
		ArrayList params = new ArrayList();
		boolean supportsJson1 = supportsJson1(connection);
		PreparedStatement stmt = null;
		try
		{
			if (!supportsJson1)
			{
				// Without JSON support in the database the buckets are counted in memory
				HashMap buckets = new HashMap();
				// Uses Integer.MAX_VALUE as the limit, so every matching item is loaded and held
				// before counting starts.
				ArrayList records = findItems(connection, query, fields, false, Integer.MAX_VALUE, null, -1);
				for (Iterator recordIter = records.iterator(); recordIter.hasNext();)
				{
					Item record = (Item) recordIter.next();
					JsonObject userDataObj = parseUserData(record.properties);
					JsonElement value = null;
					if (userDataObj != null)
					{
						// The first field present in the record decides its bucket
						Iterator fieldIter = fields.iterator();
						while (fieldIter.hasNext())
						{
							String field = (String) fieldIter.next();
							value = getMember(userDataObj, field);
							if (value != null)
								break;
						}
					}
					if (value != null)
					{
						// Worked example: a value normalized to the form YYYY-MM-DD... becomes
						// YYYY for year, YYYY-MM for month and YYYY-MM-DD for day; any other
						// granularity keeps the whole key.
						String bucketKey = toSqlText(value);
						String normalized = normalizeDate(value);
						if (normalized != null)
							bucketKey = normalized;
						if (granularity.equals("year"))
							bucketKey = truncateCodePoints(4, bucketKey);
						else if (granularity.equals("month"))
							bucketKey = truncateCodePoints(7, bucketKey);
						else if (granularity.equals("day"))
							bucketKey = truncateCodePoints(10, bucketKey);
						Integer current = (Integer) buckets.get(bucketKey);
						// Records with no user data, or with none of the fields present, are
						// skipped and count toward no bucket.
						buckets.put(bucketKey, current != null ? current + 1 : 1);
					}
				}
				ArrayList keys = new ArrayList(buckets.keySet());
				// Sorting with BucketKeyComparator gives the keys a defined order; HashMap
				// iteration order alone is unspecified.
				Collections.sort(keys, new BucketKeyComparator(this));
				Iterator keyIter = keys.iterator();
				while (keyIter.hasNext())
				{
					String key = (String) keyIter.next();
					BucketCount bc = new BucketCount();
					bc.key = new JsonPrimitive(key);
					bc.count = (Integer) buckets.get(key);
					counts.add(bc);
				}
				return counts;
			}

			// In the SQL path the value is extracted from the fields on alias i. The date form
			// from buildDateCoalesce is used only when a granularity cuts the value down;
			// otherwise the raw extracted value is grouped.
			String extractExpr = buildJsonExtract("i", fields);
			String coalesceExpr = buildDateCoalesce(extractExpr);
			String groupExpr = extractExpr;
			// SQLite's substr is 1-based, so substr(x,1,4) keeps the first four characters, the
			// same lengths 4, 7 and 10 used by the in-memory path.
			if (granularity.equals("year"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,4)";
			else if (granularity.equals("month"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,7)";
			else if (granularity.equals("day"))
				groupExpr = "substr(" + coalesceExpr + "" + ",1,10)";
			// Only items that carry user data
			params.add("%\"ud\":%");
			// This pattern goes into params before buildCondition runs, so it stays first in the
			// list, just as its placeholder is first in the WHERE clause.
			String where = "i.Properties LIKE ?";
			if (query != null)
			{
				where = where + " AND " + buildCondition(query, params);
			}

			where = where + " AND " + extractExpr + " IS NOT NULL";
			// The IS NOT NULL condition leaves out items where no field yields a value, so no NULL
			// bucket appears; the groups come back sorted by key.
			stmt = connection.prepareStatement("SELECT " + groupExpr + " AS BucketKey, COUNT(*) AS BucketCount FROM Items i WHERE " + where + " GROUP BY BucketKey ORDER BY BucketKey ASC");
			bindParameters(stmt, params);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				BucketCount bc = new BucketCount();
				bc.key = readBucketKey(rs);
				bc.count = rs.getInt("BucketCount");
				counts.add(bc);
			}
		}
		catch (SQLException e)
		{
			// An error returns whatever buckets were collected before it, possibly none.
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return counts;
	}

	@Override
	public final int saveLearnProgress(Connection connection, ArrayList items, ArrayList logs)
	{
		int count = -1;
		if (userId >= 0)
		{
			PreparedStatement stmt = null;
			try
			{
				// Tables are created first if needed. beginTransaction then starts an immediate
				// transaction, so the inserts below run inside one write transaction that is
				// rolled back on any SQLException; when it cannot start, nothing is written.
				createTables(connection);
				if (!beginTransaction(connection))
					return count;
				// INSERT OR REPLACE replaces a row that conflicts with a uniqueness constraint of
				// LearnProgress instead of failing.
				stmt = connection.prepareStatement("INSERT OR REPLACE INTO LearnProgress(UserID, TargetType, TargetID," + " CardType, Direction, State, Stability, Difficulty, Due, LastReview," + " Reps, Lapses, ScheduledDays)" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
				count = 0;
				Iterator rowIter = items.iterator();
				while (rowIter.hasNext())
				{
					// Each progress row is a double array read by position: 0–4 as TargetType,
					// TargetID, CardType, Direction and State; 5 and 6 as Stability and
					// Difficulty; 7–10 as Due, LastReview, Reps and Lapses; 11 as ScheduledDays.
					// Null or shorter rows are skipped and not counted.
					double[] item = (double[]) rowIter.next();
					if (item != null && item.length >= 12)
					{
						stmt.setInt(1, userId);
						for (int i = 0; i < 5; ++i)
							stmt.setLong(2 + i, (long) item[i]);
						stmt.setDouble(7, item[5]);
						stmt.setDouble(8, item[6]);
						stmt.setLong(9, (long) item[7]);
						stmt.setLong(10, (long) item[8]);
						stmt.setLong(11, (long) item[9]);
						stmt.setLong(12, (long) item[10]);
						stmt.setDouble(13, item[11]);
						stmt.executeUpdate();
						++count;
					}
				}
				stmt.close();
				// Log rows are plain inserts, so each one adds a row. Positions: 0–5 as
				// TargetType, TargetID, CardType, Direction, Rating and State; 6 as Due; 7–10 as
				// Stability, Difficulty, ElapsedDays and ScheduledDays; 11 as ReviewTimeMs; 12 as
				// ReviewedAt. Null or shorter rows are skipped, and logs never change the returned
				// count.
				stmt = connection.prepareStatement("INSERT INTO ReviewLog(UserID, TargetType, TargetID, CardType, Direction," + " Rating, State, Due, Stability, Difficulty, ElapsedDays, ScheduledDays," + " ReviewTimeMs, ReviewedAt)" + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
				rowIter = logs.iterator();
				while (rowIter.hasNext())
				{
					double[] log = (double[]) rowIter.next();
					if (log != null && log.length >= 13)
					{
						stmt.setInt(1, userId);
						for (int i = 0; i < 6; ++i)
							stmt.setLong(2 + i, (long) log[i]);
						stmt.setLong(8, (long) log[6]);
						stmt.setDouble(9, log[7]);
						stmt.setDouble(10, log[8]);
						stmt.setDouble(11, log[9]);
						stmt.setDouble(12, log[10]);
						stmt.setLong(13, (long) log[11]);
						stmt.setLong(14, (long) log[12]);
						stmt.executeUpdate();
					}
				}
				stmt.close();
				commitTransaction(connection);
			}
			catch (SQLException e)
			{
				System.err.println(e.getMessage());
				// Any failure resets the count to -1 even if some rows were inserted, and the
				// transaction is rolled back.
				count = -1;
				rollbackTransaction(connection);
			}
			finally
			{
				if (stmt != null)
				{
					try
					{
						stmt.close();
					}
					catch (SQLException e)
					{
						System.err.println(e);
					}
				}
			}
		}
		return count;
	}

	@Override
	public final ArrayList listRedoDescriptions(Connection connection)
	{
		return getUndoRedoDescriptions(connection, false);
	}

	@Override
	public final int insertAttachment(Connection connection, int recordId, int targetId, boolean isRelation)
	{
		int newId = -1;
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		try
		{
			// The repository record's Properties are copied onto the new attachment; when the
			// record is missing, nothing is inserted and -1 is returned.
			stmt1 = connection.prepareStatement("SELECT Properties FROM Repository WHERE RecordID=?;");
			stmt1.setInt(1, recordId);
			ResultSet rs = stmt1.executeQuery();
			String properties = null;
			boolean found = false;
			if (rs.next())
			{
				found = true;
				properties = rs.getString("Properties");
			}
			stmt1.close();
			if (!found)
				return newId;
			Attachment attachment = new Attachment();
			attachment.recordId = recordId;
			attachment.sequence = nextAttachmentSequence(connection, targetId, isRelation);
			attachment.uri = "";
			attachment.properties = properties;
			// isRelation decides between two routes: the target id goes into relationId and
			// insertRelationAttachment, or into itemId and insertLink. The sequence is taken for
			// that same id and flag.
			if (isRelation)
			{
				attachment.relationId = targetId;
				newId = insertRelationAttachment(connection, attachment);
			}
			else
			{
				attachment.itemId = targetId;
				newId = insertLink(connection, attachment);
			}
			if (newId >= 0)
			{
				// The record's rows with ItemID -1 are deleted only after a successful insert, so
				// a failed insert leaves them in place.
				stmt2 = connection.prepareStatement("DELETE FROM ItemAttachments WHERE RecordID=? AND ItemID=-1;");
				stmt2.setInt(1, recordId);
				stmt2.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt1 != null)
			{
				try
				{
					stmt1.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
			if (stmt2 != null)
			{
				try
				{
					stmt2.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return newId;
	}

	@Override
	public final RelationTemplate findRelationTemplate(Connection connection, int categoryId)
	{
		PreparedStatement stmt = null;
		// Stays null when no template has this id or the query fails.
		RelationTemplate category = null;
		try
		{
			stmt = connection.prepareStatement("SELECT VisibleUpToLevel, TemplateName, Name, BackRelName, Description," + " DirectLinkURL, URI, Properties FROM RelationTemplates" + " WHERE RelationTemplateID=?;");
			stmt.setInt(1, categoryId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				category = new RelationTemplate();
				category.id = categoryId;
				category.visibleUpToLevel = rs.getInt("VisibleUpToLevel");
				category.templateName = rs.getString("TemplateName");
				category.name = rs.getString("Name");
				category.backRelName = rs.getString("BackRelName");
				category.description = rs.getString("Description");
				category.directLinkUrl = rs.getString("DirectLinkURL");
				category.uri = rs.getString("URI");
				category.properties = rs.getString("Properties");
			}
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return category;
	}

	@Override
	public final boolean beginTransaction(Connection connection)
	{
		PreparedStatement stmt = null;
		try
		{
			// BEGIN IMMEDIATE takes SQLite's write lock at once rather than at the first write. It
			// fails, and the method returns false, when another writer holds the database or a
			// transaction is already open on this connection.
			stmt = connection.prepareStatement("BEGIN IMMEDIATE TRANSACTION;");
			stmt.execute();
		}
		catch (SQLException e)
		{
			System.err.println(e.getMessage());
			return false;
		}
		finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e)
				{
					System.err.println(e);
				}
			}
		}
		return true;
	}

    /*
     * Maintains and queries a knowledge base stored in SQLite. shrinkDatabase purges orphaned
     * Repository, BigBlob and BigText rows, empties every undo/redo table, rebuilds SearchText item by item and
     * then runs VACUUM. addUndoStep records an undo step and then drops the user's redo history.
     * listLearnProgress gives the user's LearnProgress rows as arrays; searchTemplateNames returns
     * template names matching a term, up to a limit. userId selects the rows that listLearnProgress
     * and addUndoStep read and delete.
     */
	/**
	 * Removes orphaned records and undo/redo data, rebuilds the search text of
	 * all items and compacts the database.
	 */
	@Override
	public final boolean shrinkDatabase(final Connection connection) {
		// beginTransaction and commitTransaction bracket each block of bulk changes here, and the search-text
		// rebuild below is bracketed the same way.
		beginTransaction(connection);
		boolean cleaned;
		Statement fillDatabase1 = null;
		Statement fillDatabase2 = null;
		Statement fillDatabase3 = null;
		Statement fillDatabase4 = null;
		Statement fillDatabase5a = null;
		Statement fillDatabase5b = null;
		Statement fillDatabase6a = null;
		Statement fillDatabase6b = null;
		try {
			fillDatabase1 = connection.createStatement();
			// Repository is purged first so that the BigBlob and BigText deletes below check only
			// references from records that survive; if the order were reversed, data of records
			// deleted in this run would stay until the next run.
			fillDatabase1.executeUpdate("DELETE FROM Repository WHERE RecordID NOT IN "
					+ "(SELECT RecordID FROM ItemAttachments) AND RecordID NOT IN "
					+ "(SELECT RecordID FROM RelationAttachments);");
			fillDatabase2 = connection.createStatement();
			fillDatabase2.executeUpdate("DELETE FROM BigBlob WHERE BigBlobID NOT IN "
					+ "(SELECT DataID FROM Repository WHERE DataID IS NOT NULL) AND BigBlobID NOT IN "
					+ "(SELECT LargePreviewImgID FROM Repository WHERE LargePreviewImgID IS NOT NULL) AND BigBlobID NOT "
					+ "IN (SELECT SmallPreviewImgID FROM Repository WHERE SmallPreviewImgID IS NOT NULL);");
			fillDatabase3 = connection.createStatement();
			fillDatabase3.executeUpdate("DELETE FROM BigText WHERE BigTextID NOT IN "
					+ "(SELECT ContentID FROM Repository WHERE ContentID IS NOT NULL);");
			fillDatabase4 = connection.createStatement();
			// These deletes have no UserID filter, so undo and redo data of every user is removed.
			fillDatabase4.executeUpdate("DELETE FROM RedoPos;");
			fillDatabase5a = connection.createStatement();
			fillDatabase5a.executeUpdate("DELETE FROM UndoPos;");
			fillDatabase5b = connection.createStatement();
			fillDatabase5b.executeUpdate("DELETE FROM RedoStack;");
			fillDatabase6a = connection.createStatement();
			fillDatabase6a.executeUpdate("DELETE FROM UndoStack;");
			fillDatabase6b = connection.createStatement();
			fillDatabase6b.executeUpdate("DELETE FROM UndoLog;");
			// Set only when every delete succeeded; the first failure skips the remaining deletes,
			// and finally closes only the statements created so far.
			cleaned = true;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
			cleaned = false;
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
				if (fillDatabase2 != null) {
					fillDatabase2.close();
				}
				if (fillDatabase3 != null) {
					fillDatabase3.close();
				}
				if (fillDatabase4 != null) {
					fillDatabase4.close();
				}
				if (fillDatabase5a != null) {
					fillDatabase5a.close();
				}
				if (fillDatabase5b != null) {
					fillDatabase5b.close();
				}
				if (fillDatabase6a != null) {
					fillDatabase6a.close();
				}
				if (fillDatabase6b != null) {
					fillDatabase6b.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		commitTransaction(connection);
		// Raw list holding boxed ItemIDs, cast back to Integer in the loop below.
		final ArrayList itemIds = new ArrayList();
		Statement fillDatabase8 = null;
		ResultSet rst1 = null;
		try {
			fillDatabase8 = connection.createStatement();
			rst1 = fillDatabase8.executeQuery("SELECT ItemID FROM Items;");
			while (rst1.next()) {
				itemIds.add(rst1.getInt("ItemID"));
			}
			// With no items, SearchText is left as it is rather than cleared.
			if (!itemIds.isEmpty()) {
				beginTransaction(connection);
				// Clears SearchText once, then setSearchText regenerates it for each collected
				// item.
				fillDatabase8.executeUpdate("DELETE FROM SearchText;");
				for (int i = 0; i < itemIds.size(); i++) {
					setSearchText(connection, (Integer) itemIds.get(i), false);
				}
				commitTransaction(connection);
			}
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
			// The cleared SearchText is restored and the failure is reported.
			rollbackTransaction(connection);
			cleaned = false;
		} finally {
			try {
				if (rst1 != null) {
					rst1.close();
				}
				if (fillDatabase8 != null) {
					fillDatabase8.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		Statement fillDatabase9 = null;
		try {
			fillDatabase9 = connection.createStatement();
			fillDatabase9.executeUpdate("VACUUM;");
			// The result reflects the cleanup phase and the search-text rebuild; if VACUUM fails,
			// execution falls through to return false.
			return cleaned;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase9 != null) {
					fillDatabase9.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		return false;
	}

	@Override
	public final List<double[]> listLearnProgress(final Connection connection) {
		// A negative user yields null, whereas a query failure yields a list instead.
		if (userId < 0) {
			return null;
		}
		PreparedStatement fillDatabase1 = null;
		final List<double[]> list1 = new ArrayList<>();
		try {
			createTables(connection);
			fillDatabase1 = connection.prepareStatement(
					"SELECT TargetType, TargetID, CardType, Direction, State, Stability, Difficulty, Due, "
							+ "LastReview, Reps, Lapses, ScheduledDays FROM LearnProgress WHERE UserID=?;");
			double[] values;
			fillDatabase1.setInt(1, userId);
			final ResultSet rst1 = fillDatabase1.executeQuery();
			while (rst1.next()) {
				// One slot per selected column, in SELECT order from TargetType to ScheduledDays;
				// getDouble turns an SQL NULL into 0.0.
				values = new double[12];
				for (int i = 0; i < values.length; i++) {
					values[i] = rst1.getDouble(i + 1);
				}
				list1.add(values);
			}
			// On an SQL error, the rows read before the failure are still returned below.
			return list1;
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		return list1;
	}

	@Override
	public final void addUndoStep(final Connection connection, final int undoStep, final String undoText, final String undoProperties) {
		PreparedStatement fillDatabase1 = null;
		PreparedStatement fillDatabase2 = null;
		PreparedStatement fillDatabase3 = null;
		PreparedStatement fillDatabase4 = null;
		try {
			// The undo step is written first; the redo history is discarded afterwards, so redo
			// data never outlives a new step.
			recordUndoStep(connection, undoStep, undoText, undoProperties, true);

			int from;
			int to;

			fillDatabase1 = connection.prepareStatement("SELECT FirstStepID, StepCount FROM RedoStack WHERE UserID=?;");
			fillDatabase1.setInt(1, userId);
			final ResultSet rst1 = fillDatabase1.executeQuery();
			while (rst1.next()) {
				from = rst1.getInt("FirstStepID");
				// The end bound is exclusive: FirstStepID 40 with StepCount 3 gives to = 43 and
				// deletes StepIDs 40, 41 and 42.
				to = rst1.getInt("StepCount") + from;
				// Prepared and closed once per redo entry, while rst1 is still open.
				fillDatabase2 = connection.prepareStatement("DELETE FROM UndoLog WHERE StepID>=? AND StepID<?;");
				fillDatabase2.setInt(1, from);
				fillDatabase2.setInt(2, to);
				fillDatabase2.executeUpdate();
				fillDatabase2.close();
			}
			fillDatabase1.close();
			// RedoStack rows are deleted only after their UndoLog ranges have been read; deleting
			// them earlier would lose the ranges.
			fillDatabase3 = connection.prepareStatement("DELETE FROM RedoStack WHERE UserID=?;");
			fillDatabase3.setInt(1, userId);
			fillDatabase3.executeUpdate();
			fillDatabase3.close();

			fillDatabase4 = connection.prepareStatement("DELETE FROM RedoPos WHERE UserID=?;");
			fillDatabase4.setInt(1, userId);
			fillDatabase4.executeUpdate();
			fillDatabase4.close();
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
				if (fillDatabase2 != null) {
					fillDatabase2.close();
				}
				if (fillDatabase3 != null) {
					fillDatabase3.close();
				}
				if (fillDatabase4 != null) {
					fillDatabase4.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
	}

	@Override
	public final boolean undo(final Connection connection, final String description, final String[] properties) {
		// Passes true as the last flag to applyUndoRedoStep and returns its result.
		return applyUndoRedoStep(connection, description, properties, true);
	}

	@Override
	public final ArrayList searchTemplateNames(final Connection connection, final String term, final int num,
			final int entityType) {
		final ArrayList<SuggestionRow> r = new ArrayList<>();
		PreparedStatement fillDatabase1 = null;
		try {
			// 0 selects item templates; any other value selects relation templates.
			if (entityType == 0) {
				if (term.isEmpty()) {
					fillDatabase1 = connection.prepareStatement(
							"SELECT ItemTemplateID AS TemplateID, TemplateName FROM ItemTemplates ORDER BY TemplateName ASC");
				} else {
					fillDatabase1 = connection.prepareStatement(
							"SELECT ItemTemplateID AS TemplateID, TemplateName FROM ItemTemplates WHERE TemplateName LIKE ? "
									+ "COLLATE NOCASE ORDER BY TemplateName ASC");
					// Wrapping the term in % gives a case-insensitive substring match; % or _ in
					// the term act as wildcards.
					fillDatabase1.setString(1, "%" + term + "%");
				}
			} else {
				if (term.isEmpty()) {
					fillDatabase1 = connection.prepareStatement(
							"SELECT RelationTemplateID AS TemplateID, TemplateName FROM RelationTemplates ORDER BY "
									+ "TemplateName ASC");
				} else {
					fillDatabase1 = connection.prepareStatement(
							"SELECT RelationTemplateID AS TemplateID, TemplateName FROM RelationTemplates WHERE TemplateName "
									+ "LIKE ? COLLATE NOCASE ORDER BY TemplateName ASC");
					fillDatabase1.setString(1, "%" + term + "%");
				}
			}
			final ResultSet rst1 = fillDatabase1.executeQuery();
			int cnt = 0;
			while (rst1.next()) {
				final SuggestionRow oneRow = new SuggestionRow();
				oneRow.templateId = rst1.getInt("TemplateID");
				oneRow.templateName = rst1.getString("TemplateName");
				r.add(oneRow);
				cnt++;
				// The count is checked after each add, so a num of 5 gives at most five rows, and
				// a num of 0 or less still yields the first row.
				if (!(cnt < num)) {
					break;
				}
			}
		} catch (final SQLException ex) {
			System.err.println(ex.getMessage());
		} finally {
			try {
				if (fillDatabase1 != null) {
					fillDatabase1.close();
				}
			} catch (final SQLException ex) {
				System.err.println(ex);
			}
		}
		// Holds the rows gathered before any SQL error, which is only logged.
		return r;
	}

    /*
     * Writes and reads rows of an SQLite knowledge base through JDBC prepared statements on a
     * connection the caller owns and keeps open. Deleting a template first detaches its items and tag
     * links. Inserting an attachment or item returns the new rowid. A JSON array of tag ids or names
     * becomes a list of distinct ids, and names not yet known are created. Relation sequences are
     * renumbered by the related item's name, and attachment lists are read from joins with Repository.
     * Every method catches SQLException, logs it to standard error and carries on, so callers learn of
     * failure only from a -1 id, an empty list or unchanged rows.
     */
  /**
   * Items using the template are first moved to template -1 so none is left pointing at a removed
   * row. Tag links are removed next, and finally the template row itself.
   */
  @Override
  public final void deleteItemTemplate(Connection handle, int itemTemplateId) {
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null , stmt3=null;
    try {
      stmt = handle.prepareStatement("UPDATE Items SET ItemTemplateID=-1 WHERE ItemTemplateID=?;");
      stmt.setInt(1, itemTemplateId);
      stmt.executeUpdate();
      stmt.close();

      // Runs only when hasTagTables returns true; a failing DELETE here would jump to the catch
      // and skip the template delete below.
      if (hasTagTables(handle)) {
        stmt2 = handle.prepareStatement("DELETE FROM ItemTags WHERE ItemTemplateID=?;");
        stmt2.setInt(1, itemTemplateId);
        stmt2.executeUpdate();
        stmt2.close();
      }

      stmt3 = handle.prepareStatement("DELETE FROM ItemTemplates WHERE ItemTemplateID=?;");
      stmt3.setInt(1, itemTemplateId);
      stmt3.executeUpdate();
      stmt3.close();
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      // Each statement was already closed after use; closing again here covers the path where an
      // exception left one open, and closing a closed JDBC statement does nothing.
      try {
        if (stmt != null) stmt.close();
        if (stmt2 != null) stmt2.close();
        if (stmt3 != null) stmt3.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }
  }

  /**
   * Returns the new AttachmentID, or -1 when the insert or the rowid lookup fails.
   */
  @Override
  public final int insertLink(Connection handle, Attachment aDto) {
    int id = -1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    // An empty uri is replaced on the caller's own object, so the caller sees the stored
    // value; this runs outside the try.
    if (aDto.uri.isEmpty())
      aDto.uri = createUniqueId();

    try {
      // NULL in the first column lets SQLite assign the rowid; the five values follow in table
      // column order.
      stmt = handle.prepareStatement("INSERT INTO ItemAttachments VALUES(NULL, ?, ?, ?, ?, ?);");
      stmt.setInt(1, aDto.itemId);
      stmt.setInt(2, aDto.recordId);
      stmt.setInt(3, aDto.sequence);
      stmt.setString(4, aDto.uri);
      stmt.setString(5, aDto.properties);
      stmt.executeUpdate();
      stmt.close();

      // last_insert_rowid() is tracked per connection, so it must run on the same handle straight
      // after the insert. Every returned row carries the same value, and only the first is read.
      stmt = handle.prepareStatement("SELECT last_insert_rowid() AS AttachmentID FROM ItemAttachments;");
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getInt("AttachmentID");
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }

    return id;
  }

  /**
   * Same insert-then-read-rowid pattern as insertLink, but for Items, returning the new ItemID or
   * -1.
   */
  @Override
  public final int insertEntryRecord(Connection handle, Item iDto) {
    int id = -1;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    if (iDto.uri.isEmpty())
      iDto.uri = createUniqueId();

    try {
      stmt = handle.prepareStatement("INSERT INTO Items VALUES(NULL, ?, ?, ?, ?, ?, ?);");
      stmt.setInt(1, iDto.templateId);
      stmt.setString(2, iDto.name);
      stmt.setString(3, iDto.description);
      stmt.setString(4, iDto.directLinkUrl);
      stmt.setString(5, iDto.uri);
      stmt.setString(6, iDto.properties);
      stmt.executeUpdate();
      stmt.close();

      stmt = handle.prepareStatement("SELECT last_insert_rowid() AS ItemID FROM Items;");
      rs = stmt.executeQuery();
      if (rs.next()) {
        id = rs.getInt("ItemID");

        // Search text and tag links need the new id, so they are written only after the rowid was
        // read; a failed insert leaves neither behind. Tag links are written only when tagIds is
        // non-null.
        setSearchText(handle, id, false);

        List<Integer> categories = iDto.tagIds;
        if (categories != null) setItemTags(handle, id, categories);
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
      } catch (SQLException dbex) {
        System.err.println(dbex);
      }
    }

    return id;
  }

  /**
   * Elements that are not JsonPrimitive are skipped. Example with onlyCategories true, category 3
   * existing and "red" unknown: elements 3, " red ", 3 and "" give 3; then "red" after trimming,
   * which findRelationTemplateId reports negative, so insertRelationTemplate creates it and, say, returns
   * 7; then the repeated 3 is skipped and the empty name is ignored. The result is [3, 7].
   */
  @Override
  public final ArrayList findOrCreateTagIds(Connection handle, ArrayValue criteria, boolean onlyCategories) {
    ArrayList<Integer> tagIDs = new ArrayList<Integer>();
    if (criteria != null) {
      List<JsonElement> tagsList = criteria.elements;
      int tagID;
      for (JsonElement jv : tagsList) {
        if (jv instanceof JsonPrimitive) {
          JsonPrimitive jp = (JsonPrimitive) jv;
          Serializable jo = jp.value;
          tagID = -1;

          if (jo instanceof Number) { // tag given by ID
            int givenID = jp.getAsInt();
            // A numeric id is kept only if findRelationTemplate (or findItemTemplate when onlyCategories is
            // false) returns an object. Negative ids pass this test but are still dropped by the
            // final non-negative check.
            if (givenID < 0 || (onlyCategories ? findRelationTemplate(handle, givenID) != null : findItemTemplate(handle, givenID) != null)
              ) {
              tagID = givenID;
            }
          } else if (jo instanceof String) { // tag given by name
            String tagName = jp.getAsString().trim();
            if (!tagName.isEmpty()) {
              if (onlyCategories) {
                tagID = findRelationTemplateId(handle, tagName);
                if (tagID < 0) {
                  RelationTemplate tagObject = new RelationTemplate();
                  tagObject.templateName = tagName;
                  tagID = insertRelationTemplate(handle, tagObject);
                }
              } else {
                // Outside categories, a name with a negative findItemTemplateId result is turned into
                // a fresh ItemTemplate carrying only the template name, and the value
                // insertItemTemplate returns for it is taken as the id.
                tagID = findItemTemplateId(handle, tagName);
                if (tagID < 0) {
                  ItemTemplate tDto = new ItemTemplate();
                  tDto.templateName = tagName;
                  tagID = insertItemTemplate(handle, tDto);
                }
              }
            }
          }

          // Keeps first-seen order and drops duplicates and every negative id, including those
          // from failed lookups or creations.
          if (tagID >= 0 && !tagIDs.contains(tagID)) tagIDs.add(tagID);
        }
      }
    }
    return tagIDs;
  }

  // renumbers the relations of the given item in order of the related item's name
  @Override
  public final void sortRelationsByName(Connection handle, int itemId, boolean descending) {
    PreparedStatement stmt = null;
    PreparedStatement ustmt1 = null;
    PreparedStatement ustmt2 = null;
    try {
      // The UNION gathers relations where the item is on either end and names each one by the
      // other end's search text at StartPos 0. The LEFT JOIN keeps relations that have no such
      // text; their Name is null, which SQLite sorts first ascending and last descending.
      stmt = handle.prepareStatement("SELECT r.RelationID AS RelationID, s.TextLC AS Name FROM Relations r LEFT OUTER JOIN SearchText s ON s.ItemID=r.IDTo AND s.StartPos=0 WHERE r.IDFrom=? UNION SELECT r.RelationID AS RelationID, s.TextLC AS Name FROM Relations r LEFT OUTER JOIN SearchText s ON s.ItemID=r.IDFrom AND s.StartPos=0 WHERE r.IDTo=? ORDER BY Name " + (descending ? "DESC;" : "ASC;"));
      ustmt1 = handle.prepareStatement("UPDATE Relations SET SequenceFrom=? WHERE RelationID=? AND IDFrom=?;");
      ustmt2 = handle.prepareStatement("UPDATE Relations SET SequenceTo=? WHERE RelationID=? AND IDTo=?;");

      stmt.setInt(1, itemId);
      stmt.setInt(2, itemId);
      ResultSet rs = stmt.executeQuery();
      // Sequences run 10, 20, 30 and so on in result order, leaving gaps of ten between
      // neighbours.
      int newSequence = 10;
      while (rs.next()) {
        int rID = rs.getInt("RelationID");

        // Both updates run for every row, and the IDFrom or IDTo condition decides which side
        // changes. A relation whose two ends are both this item gets both sequences set.
        ustmt1.setInt(1, newSequence);
        ustmt1.setInt(2, rID);
        ustmt1.setInt(3, itemId);
        ustmt1.executeUpdate();
        ustmt1.clearParameters();

        ustmt2.setInt(1, newSequence);
        ustmt2.setInt(2, rID);
        ustmt2.setInt(3, itemId);
        ustmt2.executeUpdate();
        ustmt2.clearParameters();

        newSequence += 10;
      }
    } catch (SQLException ex) {
      System.err.println(ex.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (ustmt1 != null) ustmt1.close();
        if (ustmt2 != null) ustmt2.close();
      } catch (SQLException ex) {
        System.err.println(ex);
      }
    }
  }

  /**
   * Returns an empty list without querying when both ids are negative. When relID is non-negative,
   * relation attachments are read and recordID is ignored; otherwise item attachments are read.
   * Rows come in ascending Sequence order.
   */
  @Override
  public final ArrayList listAttachments(Connection handle, int recordID, int relID, boolean getSmallImage) {
    ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    if (recordID >= 0 || relID >= 0) {
      PreparedStatement stmt = null;

      try {
        // Only the getSmallImage variants join BigBlob, so SmallPreviewImg may be read only when
        // that flag is set.
        stmt = handle.prepareStatement(
          relID >= 0 ?
            getSmallImage ?
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM RelationAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.RelationID=? ORDER BY a.Sequence ASC"
              :
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties FROM RelationAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) WHERE a.RelationID=? ORDER BY a.Sequence ASC"
            :
            getSmallImage ?
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties, b.Data AS SmallPreviewImg FROM ItemAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) LEFT OUTER JOIN BigBlob b ON (r.SmallPreviewImgID=b.BigBlobID) WHERE a.ItemID=? ORDER BY a.Sequence ASC"
              :
              "SELECT a.AttachmentID, r.RecordID, r.DataID, r.DataType, r.MimeType, r.Name, r.Description, r.Properties FROM ItemAttachments a INNER JOIN Repository r ON (a.RecordID=r.RecordID) WHERE a.ItemID=? ORDER BY a.Sequence ASC"
        );
        stmt.setInt(1, relID >= 0 ? relID : recordID);
        ResultSet rs = stmt.executeQuery();

        Attachment aDto;

        while (rs.next()) {
          aDto = new Attachment();
          aDto.attachmentId = rs.getInt("AttachmentID");
          aDto.recordId = rs.getInt("RecordID");
          aDto.dataId = rs.getInt("DataID");
          aDto.mimeType = rs.getString("MimeType");
          aDto.dataType = rs.getString("DataType");
          aDto.name = rs.getString("Name");
          aDto.description = rs.getString("Description");
          // Marks the attachment as loaded from the database.
          aDto.persisted = true;

          if (getSmallImage) {
            byte[] img = rs.getBytes("SmallPreviewImg");
            // A null or empty blob leaves smallPreviewImage unchanged.
            if (img != null && img.length > 0) {
              aDto.smallPreviewImage = img;
            }
          }

          String props = rs.getString("Properties");
          if (props != null && !props.isEmpty()) {
            // Properties holds JSON. A non-zero "ift" entry sets hasIft, while a missing, zero or
            // unparsable entry leaves it unset.
            Map<String, Object> parsed = (Map<String, Object>) new JsonCodec().fromJson(props, new TypeToken<Map<String, Object>>(){}.getType());
            Object o;
            if (parsed != null) {
              o = parsed.get("ift");
              if (o != null && ((Double) o) != 0.0) {
                aDto.hasIft = true;
              }
            }
          }

          attachments.add(aDto);
        }
      } catch (SQLException ex) {
        System.err.println(ex.getMessage());
      } finally {
        try {
          if (stmt != null) stmt.close();
        } catch (SQLException ex) {
          System.err.println(ex);
        }
      }
    }
    return attachments;
  }

    /*
     * Reads items, item tags, attachments, relations and database statistics from SQLite tables over a
     * JDBC Connection that the caller supplies and keeps open. Each method prepares its own statement,
     * copies rows into records or collections, and closes the statement in a finally block. No
     * SQLException reaches the caller: the message is printed to stderr and the method returns what it
     * has so far or a default such as -1, null, 0 or an empty collection. queryComplex builds a nested
     * SQL query and collects its positional parameters in a list that is bound in order.
     */
	/**
	 * Returns at most numEntriesReqd items ordered by ItemID, or by the value at pathToContent
	 * with ItemID as tie-breaker. A true alphabeticalOrderingReqd gives descending order. A
	 * nextItemIDReq of zero or more pages past a cursor, which is that item ID plus cursorValue
	 * when ordering by content.
	 */
	@Override
	public final ArrayList queryComplex(Connection cnx, JsonObject root, ArrayList pathToContent,
										boolean alphabeticalOrderingReqd, int numEntriesReqd, JsonPrimitive cursorValue, int nextItemIDReq) {
		ArrayList rv = new ArrayList();
		String firstSubSQL;
		String outerSubSQL;
		ArrayList structuredLikeParams = new ArrayList();

		// When supportsJson1 reports false, the whole request is handed to findItems with the same
		// arguments.
		if (!supportsJson1(cnx)) {
			return findItems(cnx, root, pathToContent, alphabeticalOrderingReqd, numEntriesReqd, cursorValue, nextItemIDReq);

		} else {
			// The parameter list must follow the order of the ? marks in the final SQL, so this
			// LIKE value comes first because its placeholder opens the WHERE clause.
			structuredLikeParams.add("%\"ud\":%");

			firstSubSQL = "i.Properties LIKE ?";
			if (root != null) {
				// buildCondition receives the same list, so any values it adds sit after the LIKE
				// value, in text order.
				firstSubSQL += " AND " + buildCondition(root, structuredLikeParams);
			}

			String primaryOrderingFrag;
			String secondaryOrderingFrag;
			String outerOrderingFrag;
			if (alphabeticalOrderingReqd) {
				secondaryOrderingFrag = " DESC";
			} else {
				secondaryOrderingFrag = " ASC";
			}
			if (pathToContent.isEmpty()) {
				// Keyset paging on ItemID alone: ascending with nextItemIDReq 40 adds "i.ItemID>?"
				// bound to 40, so the cursor item itself is left out of the page.
				if (nextItemIDReq >= 0) { // a paging condition is on hand
					primaryOrderingFrag = "i.ItemID" + secondaryOrderingFrag;
					if (alphabeticalOrderingReqd) { // descending ordering
						firstSubSQL += " AND i.ItemID<?";
					} else { // ascending (i.e. normal) ordering
						firstSubSQL += " AND i.ItemID>?";
					}
					structuredLikeParams.add((long)nextItemIDReq);
					outerOrderingFrag = "q.ItemID" + secondaryOrderingFrag;
				} else {
					primaryOrderingFrag = "i.ItemID" + secondaryOrderingFrag;
					outerOrderingFrag = "q.ItemID" + secondaryOrderingFrag;
				}

			} else { // ordering by data contents
				// leftExp is used both to order and to filter, so rows with no value there are
				// dropped by the IS NOT NULL test.
				String leftExp = buildJsonExtract("i", pathToContent);
				String rightExp;
				String pgCondOperator;
				if (alphabeticalOrderingReqd) { // descending ordering
					pgCondOperator = "<";
				} else { // ascending (i.e. normal) ordering
					pgCondOperator = ">";
				}
				primaryOrderingFrag = leftExp + secondaryOrderingFrag + ", i.ItemID" + secondaryOrderingFrag;
				firstSubSQL += " AND " + leftExp;
				firstSubSQL += " IS NOT NULL";
				// The condition reads (v > c OR (v = c AND ItemID > id)) for ascending order, so
				// items that tie on the cursor value still page by ID. bindValue is called
				// once for each comparison with the same list, and the ID is added last, matching
				// the order of the placeholders.
				if (nextItemIDReq >= 0) { // a paging condition is on hand
					rightExp = bindValue(cursorValue, structuredLikeParams);
					firstSubSQL += " AND (" + leftExp + pgCondOperator + rightExp;
					rightExp = bindValue(cursorValue, structuredLikeParams);
					firstSubSQL += " OR (" + leftExp + "=" + rightExp;
					firstSubSQL += " AND i.ItemID" + pgCondOperator + "?))";
					structuredLikeParams.add((long)nextItemIDReq);
				}
				// The outer ORDER BY repeats the inner ordering on alias q because the join does
				// not keep the order of the subquery.
				outerOrderingFrag = buildJsonExtract("q", pathToContent) + secondaryOrderingFrag + ", q.ItemID" + secondaryOrderingFrag;
			}

			firstSubSQL = "SELECT i.ItemID AS ItemID, i.Properties AS Properties FROM Items i WHERE " + firstSubSQL;
			firstSubSQL += " ORDER BY " + primaryOrderingFrag;
			// LIMIT is applied inside the subquery, so only the page's rows are joined with Items
			// and ItemTemplates.
			firstSubSQL += " LIMIT " + numEntriesReqd;
			// Name falls back from the item's own non-empty name to its template's name, then to
			// empty. The LEFT OUTER JOIN keeps items whose template row is missing.
			outerSubSQL = "SELECT q.ItemID AS ItemID, i.ItemTemplateID AS ItemTemplateID, COALESCE(NULLIF(i.Name,\"\"),t.Name,\"\") AS Name, q.Properties AS Properties FROM (";
			outerSubSQL += firstSubSQL;
			outerSubSQL += ") q INNER JOIN Items i ON i.ItemID=q.ItemID LEFT OUTER JOIN ItemTemplates t ON i.ItemTemplateID=t.ItemTemplateID ORDER BY ";
			outerSubSQL += outerOrderingFrag;

			PreparedStatement pstmt = null;
			try {
				pstmt = cnx.prepareStatement(outerSubSQL);

				bindParameters(pstmt, structuredLikeParams);

				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					Item item = new Item();
					item.id = rs.getInt("ItemID");
					item.templateId = rs.getInt("ItemTemplateID");
					String value = rs.getString("Name");
					// Null columns are stored as empty strings, so the resulting items never hold
					// null text.
					if (value == null) {
						value = "";
					}
					item.name = value;
					value = rs.getString("Properties");
					if (value == null) {
						value = "";
					}
					item.properties = value;

					rv.add(item);
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException ignore) {
						System.err.println(ignore);
					}
				}
			}
			return rv;
		}
	}

	@Override
	public final LinkedHashMap mapItemTags(Connection cnx) {
		LinkedHashMap rv = new LinkedHashMap();
		int itemID;
		Integer itemIDkey;

		if (hasTagTables(cnx)) {
			PreparedStatement pstmt = null;
			try {
				pstmt = cnx.prepareStatement( "SELECT ItemID, ItemTemplateID FROM ItemTags ORDER BY ItemID ASC, Sequence ASC;" );

				ResultSet rs = pstmt.executeQuery();
				List tags;
				while ( rs.next() ) {
					itemID = rs.getInt( "ItemID" );
					itemIDkey = Integer.valueOf(itemID);
					tags = (List)rv.get( itemIDkey );
					// The first row for an item creates its list; later rows for that ID add to
					// the same list.
					if ( tags == null ) {
						tags = new ArrayList();
						rv.put( itemIDkey, tags );
					}
					tags.add( Integer.valueOf( rs.getInt( "ItemTemplateID" ) ) );
				}
			} catch (SQLException e) {
				System.err.println(e.getMessage());
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException ignore) {
						System.err.println(ignore);
					}
				}
			}
		}
		return rv;
	}

	@Override
	public final int findItemAttachmentId(Connection cnx, int itemId, int recordId) {
		PreparedStatement pstmt = null;
		int rv = -1; /* in case no result is returned */
		try {
			pstmt = cnx.prepareStatement("SELECT AttachmentID FROM ItemAttachments WHERE ItemID=? AND RecordID=?;");
			pstmt.setInt(1, itemId);
			pstmt.setInt(2, recordId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("AttachmentID");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final int nextRelationSequence(Connection cnx, int objectID) {
		PreparedStatement pstmt = null;
		int rv = -1;
		try {
			pstmt = cnx.prepareStatement("SELECT SequenceFrom FROM Relations WHERE IDFrom=? ORDER BY SequenceFrom DESC;");
			pstmt.setInt(1, objectID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("SequenceFrom") + 1;
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final RelationRecord findRecord(Connection cnx, int relationID) {
		PreparedStatement pstmt = null;
		RelationRecord rv = null;
		try {
			pstmt = cnx.prepareStatement("SELECT r.RelationTemplateID AS RelationTemplateID," +
					" r.IDFrom AS IDFrom," +
					" r.SequenceFrom AS SequenceFrom," +
					" r.IDTo AS IDTo," +
					" r.SequenceTo AS SequenceTo," +
					" r.VisibleUpToLevel AS VisibleUpToLevel," +
					" COALESCE(NULLIF(r.Name,\"\"),t.Name,\"\") AS Name," +
					" COALESCE(NULLIF(r.BackRelName,\"\"),t.BackRelName,\"\") AS BackRelName," +
					" COALESCE(NULLIF(r.Description,\"\"),t.Description,\"\") AS Description," +
					" COALESCE(NULLIF(r.DirectLinkURL,\"\"),t.DirectLinkURL,\"\") AS DirectLinkURL," +
					" r.URI AS URI," +
					" r.Properties AS Properties FROM Relations r LEFT OUTER JOIN RelationTemplates t ON r.RelationTemplateID=t.RelationTemplateID WHERE r.RelationID=?");
			pstmt.setInt(1, relationID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = new RelationRecord();
				rv.id = relationID;
				rv.templateId = rs.getInt("RelationTemplateID");
				rv.idFrom = rs.getInt("IDFrom");
				rv.sequenceFrom = rs.getInt("SequenceFrom");
				rv.idTo = rs.getInt("IDTo");
				rv.sequenceTo = rs.getInt("SequenceTo");
				rv.visibleUpToLevel = rs.getInt("VisibleUpToLevel");
				rv.name = rs.getString("Name");
				rv.backRelName = rs.getString("BackRelName");
				rv.description = rs.getString("Description");
				rv.directLinkUrl = rs.getString("DirectLinkURL");
				rv.uri = rs.getString("URI");
				rv.properties = rs.getString("Properties");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		// getRelationTemplateIds runs only after this method's statement is closed, and only for a
		// relation that was found.
		if (rv != null) {
			rv.tagIds = getRelationTemplateIds(cnx, relationID);
		}
		return rv;
	}

	@Override
	public final ArrayList listRange(Connection cnx, int nextItemID, int numToFind) {
		ArrayList rv = new ArrayList();
		PreparedStatement pstmt = null;
		try {
			if (nextItemID < 0) {
				pstmt = cnx.prepareStatement(
						"SELECT ItemID FROM Items ORDER BY ItemID DESC;");
			} else {
				pstmt = cnx.prepareStatement(
						"SELECT ItemID FROM Items WHERE ItemID<=? ORDER BY ItemID DESC;");
				pstmt.setInt(1, nextItemID);
			}
			ResultSet rs = pstmt.executeQuery();
			int counter = 0;
			while (rs.next()) {
				rv.add(Integer.valueOf(rs.getInt("ItemID")));
				counter++;
				if (counter >= numToFind) {
					break;
				}
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final int firstItemId(Connection cnx) {
		PreparedStatement pstmt = null;
		int rv = -1; /* in case no result is returned */

		try {
			pstmt = cnx.prepareStatement("SELECT ItemID FROM Items");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				rv = rs.getInt("ItemID");
			}
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
					System.err.println(ignore);
				}
			}
		}
		return rv;
	}

	@Override
	public final Map<String, Integer> getDatabaseStatistics(Connection cnx) {
		Map<String, Integer> stats = new LinkedHashMap<>();
		LinkedHashMap<String, String> queries = new LinkedHashMap<>();
		
		// Statistic key mapped to the query that yields its value
		queries.put("item_count", "SELECT COUNT(*) FROM Items;");
		queries.put("relation_count", "SELECT COUNT(*) FROM Relations;");
		// Items and relations with template ID -1 are not counted among the used templates.
		queries.put("used_itemtemplates", "SELECT COUNT(DISTINCT ItemTemplateID) FROM Items WHERE ItemTemplateID <> -1;");
		queries.put("used_relationtemplates", "SELECT COUNT(DISTINCT RelationTemplateID) FROM Relations WHERE RelationTemplateID <> -1;");
		queries.put("defined_itemtemplates", "SELECT COUNT(*) FROM ItemTemplates;");
		queries.put("defined_relationtemplates", "SELECT COUNT(*) FROM RelationTemplates;");
		queries.put("repository_entries", "SELECT COUNT(*) FROM Repository;");
		queries.put("undo_entries", "SELECT COUNT(*) FROM UndoStack;");
		queries.put("database_size", "SELECT page_size * page_count FROM pragma_page_count(), pragma_page_size();");
		
		try {
			for (Map.Entry<String, String> queryEntry : queries.entrySet()) {
				String key = queryEntry.getKey();
				String sql = queryEntry.getValue();
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					pstmt = cnx.prepareStatement(sql);
					rs = pstmt.executeQuery();
					
					if (rs.next()) {
						stats.put(key, rs.getInt(1));
					} else {
						// A query that returns no row is recorded as 0.
						stats.put(key, 0);
					}
				} catch (SQLException e) {
					System.err.println("Query failed for key: " + key + " - " + e.getMessage());
					stats.put(key, 0);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException ignore) {
							// ignore
						}
					}
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (SQLException ignore) {
							// ignore
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Unexpected error in getDatabaseStatistics: " + e.getMessage());
		}
		
		return stats;
	}

    /*
     * Deletes stored knowledge-base data through a caller-supplied JDBC connection and keeps a
     * per-user undo and redo history in SQLite tables. deleteItem removes an item and everything
     * attached to it, recordUndoStep pushes a range of logged steps onto the undo or redo stack, and
     * archiveEntry removes a relation template. All three use hasTagTables to skip the tag tables when
     * it reports false, and the undo methods read the shared userId field. Each SQLException is
     * printed to standard error rather than thrown, so a failing statement ends the method early
     * without undoing the statements that already ran.
     */
    /**
     * Removes an item, its attachments, the relations that start or end at it together with their
     * attachments and tags, and its search text. If the ID matches nothing, every delete affects
     * zero rows and nothing fails.
     */
    @Override
    public final void deleteItem(Connection c, int itemID) {
        PreparedStatement itemPreparedStatement = null;
        PreparedStatement relationPreparedStatement = null;
        PreparedStatement attachmentPreparedStatement = null;
        PreparedStatement tagsPreparedStatement = null;
        PreparedStatement searchTextPreparedStatement = null;
        // The relation attachment and relation tag deletes find their rows through a subquery on
        // Relations, so they must run before the Relations delete; run after it, they would match
        // nothing and leave orphan rows behind.
        try {
            // Delete the item.
            itemPreparedStatement = c.prepareStatement(
                    "DELETE FROM Items WHERE ItemID=?;");
            itemPreparedStatement.setInt(1, itemID);
            itemPreparedStatement.executeUpdate();
            itemPreparedStatement.close();
            // Delete all item attachments.
            attachmentPreparedStatement = c.prepareStatement(
                    "DELETE FROM ItemAttachments WHERE ItemID=?;");
            attachmentPreparedStatement.setInt(1, itemID);
            attachmentPreparedStatement.executeUpdate();
            attachmentPreparedStatement.close();
            // Delete attachments of relations having item as an endpoint.
            attachmentPreparedStatement = c.prepareStatement(
                    "DELETE FROM RelationAttachments"
                    + " WHERE RelationID IN (SELECT RelationID FROM Relations WHERE (IDFrom=? OR IDTo=?));");
            // The same item ID is bound twice so that relations pointing either from or to the
            // item are covered.
            attachmentPreparedStatement.setInt(1, itemID);
            attachmentPreparedStatement.setInt(2, itemID);
            attachmentPreparedStatement.executeUpdate();
            attachmentPreparedStatement.close();
            // Delete tags of item and of its relations.
            if (hasTagTables(c)) {
                tagsPreparedStatement = c.prepareStatement(
                        "DELETE FROM ItemTags WHERE ItemID=?;");
                tagsPreparedStatement.setInt(1, itemID);
                tagsPreparedStatement.executeUpdate();
                tagsPreparedStatement.close();

                // The tags statement variable is reused, so the finally block only sees the last
                // statement assigned; the earlier one was already closed inline.
                tagsPreparedStatement = c.prepareStatement(
                        "DELETE FROM RelationTags"
                       + " WHERE RelationID IN (SELECT RelationID FROM Relations WHERE (IDFrom=? OR IDTo=?));");
                tagsPreparedStatement.setInt(1, itemID);
                tagsPreparedStatement.setInt(2, itemID);
                tagsPreparedStatement.executeUpdate();
                tagsPreparedStatement.close();
            }
            //Delete all relations.
            relationPreparedStatement = c.prepareStatement(
                    "DELETE FROM Relations WHERE (IDFrom=? OR IDTo=?);");
            // Runs after every subquery that depends on these relation rows has finished.
            relationPreparedStatement.setInt(1, itemID);
            relationPreparedStatement.setInt(2, itemID);
            relationPreparedStatement.executeUpdate();
            relationPreparedStatement.close();
            // Delete extracted search text.
            searchTextPreparedStatement = c.prepareStatement(
                    "DELETE FROM SearchText WHERE ItemID=?;");
            searchTextPreparedStatement.setInt(1, itemID);
            searchTextPreparedStatement.executeUpdate();
            searchTextPreparedStatement.close();
        } catch (SQLException err) {
            // Only the message is printed; statements that ran before the failure keep their
            // effect, and later deletes are skipped.
            System.err.println(err.getMessage());
        } finally {
            // Closing a JDBC statement that is already closed has no effect, so this block is only
            // needed for a statement left open when an exception cut the try block short.
            try {
                // Close the statements.
                if (itemPreparedStatement != null) {
                    itemPreparedStatement.close();
                }
                if (relationPreparedStatement != null) {
                    relationPreparedStatement.close();
                }
                if (attachmentPreparedStatement != null) {
                    attachmentPreparedStatement.close();
                }
                if (tagsPreparedStatement != null) {
                    tagsPreparedStatement.close();
                }
                if (searchTextPreparedStatement != null) {
                    searchTextPreparedStatement.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

    /**
     * Records the most recent undoSteps entries of UndoLog as one stack entry, pushed onto the
     * undo stack when addToUndoStack is true and onto the redo stack otherwise. On the undo side
     * only the newest 1000 entries per user are kept.
     */
    public final void recordUndoStep(Connection c, int undoSteps, String currentText,
            String originalText, boolean addToUndoStack) {
        int st, pos, firstId, stepCt;
        ResultSet rs;
        PreparedStatement stPrepStm = null, stackPrepStm = null,
                logPrepStm = null, setPosPrepStm = null, getPosPrepStm = null,
                getStPrepStm = null;
        try {
            // Get the highest step stored in the undo log.
            stPrepStm = c.prepareStatement(
                    "SELECT COALESCE(MAX(StepID),0) AS StepID FROM UndoLog;");
            // COALESCE turns an empty log into step 0, so the query always returns one row; for
            // example, with step IDs up to 10 it yields st = 10.
            rs = stPrepStm.executeQuery();
            if (rs.next()) {
                st = rs.getInt("StepID");
            } else {
                st = 0;
            }
            stPrepStm.close();
            // Record nothing if the log holds no step from the given one on.
            if (st >= undoSteps) {
                // Number of logged steps from the given one on.
                firstId = st - undoSteps + 1;
                // Get the new position.
                getPosPrepStm = c.prepareStatement(
                        (addToUndoStack ? "SELECT Pos FROM UndoPos WHERE UserID=?;"
                                : "SELECT Pos FROM RedoPos WHERE UserID=?;"));
                // The position counter is kept per user, so two users each have their own stack
                // positions.
                getPosPrepStm.setInt(1, userId);
                rs = getPosPrepStm.executeQuery();
                if (rs.next()) {
                    // A stored Pos of 4 yields position 5 for the new entry; a user with no row
                    // starts at 1.
                    pos = rs.getInt("Pos") + 1;
                } else {
                    pos = 1;
                }
                getPosPrepStm.close();
                // Write into the undo or redo stack.
                stackPrepStm = c.prepareStatement(
                        (addToUndoStack ? "INSERT INTO UndoStack VALUES(?, ?, ?, ?, ?, ?);"
                                : "INSERT INTO RedoStack VALUES(?, ?, ?, ?, ?, ?);"));
                // With st = 10 and undoSteps = 3, the entry stores step count 3 and first step 8,
                // meaning log steps 8 to 10.
                stackPrepStm.setInt(1, pos);
                stackPrepStm.setInt(2, userId);
                stackPrepStm.setInt(3, undoSteps);
                stackPrepStm.setInt(4, firstId);
                stackPrepStm.setString(5, currentText);
                stackPrepStm.setString(6, originalText);
                stackPrepStm.executeUpdate();
                stackPrepStm.close();
                // Create or update UndoPos/RedoPos.
                setPosPrepStm = c.prepareStatement(
                        pos == 1
                        ? (addToUndoStack ? "INSERT INTO UndoPos VALUES(?, ?);"
                                : "INSERT INTO RedoPos VALUES(?, ?);")
                        : (addToUndoStack ? "UPDATE UndoPos SET Pos=? WHERE UserID=?;"
                                : "UPDATE RedoPos SET Pos=? WHERE UserID=?;"));
                // Position 1 is taken to mean that the user has no position row yet, so it is
                // inserted; any higher position updates the existing row.
                setPosPrepStm.setInt(1, pos);
                setPosPrepStm.setInt(2, userId);
                setPosPrepStm.executeUpdate();
                setPosPrepStm.close();

                // Only the undo stack is trimmed; the redo stack has no limit here.
                if (addToUndoStack && pos > 1000) {
                    // Remove the oldest undo stack entries and their logged steps if more than
                    // 1000 undo steps are saved.
                    pos -= 999;
                    // After the shift, pos marks the oldest entry to keep; when a push reaches
                    // position 1001, pos becomes 2 and entry 1 is removed, leaving entries 2 to
                    // 1001.
                    getStPrepStm = c.prepareStatement(
                            "SELECT FirstStepID, StepCount"
                            + " FROM UndoStack WHERE UndoStep<? AND UserID=?;");
                    getStPrepStm.setInt(1, pos);
                    getStPrepStm.setInt(2, userId);
                    rs = getStPrepStm.executeQuery();
                    // Each old entry's logged steps are deleted before the entry itself, because
                    // the entry is what tells which log rows belong to it.
                    while (rs.next()) {
                        firstId = rs.getInt("FirstStepID");
                        // This is an exclusive end; a first step of 8 with a count of 3 deletes
                        // log steps 8, 9 and 10.
                        stepCt = firstId + rs.getInt("StepCount");
                        logPrepStm = c.prepareStatement(
                                "DELETE FROM UndoLog"
                                + " WHERE StepID>=? AND StepID<?;");
                        logPrepStm.setInt(1, firstId);
                        logPrepStm.setInt(2, stepCt);
                        logPrepStm.executeUpdate();
                        logPrepStm.close();
                    }
                    getStPrepStm.close();
                    // Reuses the stack variable, whose insert statement was already closed above.
                    stackPrepStm = c.prepareStatement(
                            "DELETE FROM " + "UndoStack"
                            + " WHERE UndoStep<? AND UserID=?;");
                    stackPrepStm.setInt(1, pos);
                    stackPrepStm.setInt(2, userId);
                    stackPrepStm.executeUpdate();
                    stackPrepStm.close();
                }
            }
        } catch (SQLException err) {
            // A failure part-way through can leave the stack entry written while the position row
            // is not updated; this method does not roll either back.
            System.err.println(err.getMessage());
        } finally {
            try {
                // Close the statements.
                if (stPrepStm != null) {
                    stPrepStm.close();
                }
                if (getPosPrepStm != null) {
                    getPosPrepStm.close();
                }
                if (stackPrepStm != null) {
                    stackPrepStm.close();
                }
                if (setPosPrepStm != null) {
                    setPosPrepStm.close();
                }
                if (getStPrepStm != null) {
                    getStPrepStm.close();
                }
                if (logPrepStm != null) {
                    logPrepStm.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

    /**
     * Deletes a relation template; relations that used it are detached from it.
     */
    @Override
    public final void archiveEntry(Connection c, int relTemplID) {
        // Relations are detached first so that none keeps pointing at the template once it is
        // removed; -1 stands in for no template.
        PreparedStatement relPrepStm = null, tagsPrepStm = null, rtPrepStm = null;
        try {
            // Relations are kept rather than deleted; only their template reference changes.
            relPrepStm = c.prepareStatement(
                    "UPDATE Relations SET RelationTemplateID=-1 WHERE RelationTemplateID=?;");
            relPrepStm.setInt(1, relTemplID);
            relPrepStm.executeUpdate();
            relPrepStm.close();
            // Delete tags of relation template.
            if (hasTagTables(c)) {
                // Only the tag rows keyed by this template ID are removed.
                tagsPrepStm = c.prepareStatement(
                        "DELETE FROM RelationTags"
                        + " WHERE RelationTemplateID=?;");
                tagsPrepStm.setInt(1, relTemplID);
                tagsPrepStm.executeUpdate();
                tagsPrepStm.close();
            }
            // Runs last, after every row that refers to the template has been updated or removed.
            rtPrepStm = c.prepareStatement(
                    "DELETE FROM RelationTemplates WHERE RelationTemplateID=?;");
            rtPrepStm.setInt(1, relTemplID);
            rtPrepStm.executeUpdate();
            rtPrepStm.close();
        } catch (SQLException err) {
            // As in the other methods, the error is printed and the remaining statements are
            // skipped without rolling back the earlier ones.
            System.err.println(err.getMessage());
        } finally {
            try {
                // Close the statements.
                if (relPrepStm != null) {
                    relPrepStm.close();
                }
                if (tagsPrepStm != null) {
                    tagsPrepStm.close();
                }
                if (rtPrepStm != null) {
                    rtPrepStm.close();
                }
            } catch (SQLException err) {
                System.err.println(err);
            }
        }
    }

    /*
     * Reads and writes item tag lists, diagram properties, item templates and repository records in a
     * SQLite database through JDBC prepared statements on a connection the caller supplies. Each
     * method prepares one statement, binds its parameters, runs it and closes the statement in a
     * finally block. SQL errors are printed to standard error and swallowed, so callers see an empty
     * list, a null result or no change rather than an exception. Repository records refer to their
     * large binary data and text by integer IDs, which readBigBlob, readBigText, insertBigBlob and
     * insertBigText turn into data and back.
     */
    /**
     * Returns the template IDs tagged on one item in ascending Sequence order, as boxed Integers
     * in a raw list; the list is empty when there are no tag tables, no matching rows, or the
     * query fails before the first row.
     */
    public final ArrayList getItemTemplateIds(Connection connection, int itemId) {
        ArrayList result = new ArrayList();
        // The ItemTags query runs only when hasTagTables reports true; otherwise the empty list is
        // returned without touching the database.
        if (hasTagTables(connection)) {
            PreparedStatement preparedStatement = null;
            try {
                preparedStatement =
                    connection.prepareStatement("SELECT ItemTemplateID FROM ItemTags WHERE ItemID=? ORDER BY Sequence ASC;");
                preparedStatement.setInt(1, itemId);
                ResultSet rs = preparedStatement.executeQuery();
                while (rs.next()) {
                    int itid = rs.getInt("ItemTemplateID");
                    result.add(itid);
                }
            } catch (SQLException e) {
                // On an error part-way through the rows, the IDs already added stay in the
                // returned list.
                System.err.println(e.getMessage());
            } finally {
                // Closing the statement also closes its ResultSet under JDBC rules, so rs is never
                // closed separately.
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void setDiagramProperty(Connection connection, String name, String value) {
        PreparedStatement preparedStatement = null;
        if (getDiagramProperty(connection, name) != null) {
            try {
                preparedStatement = connection.prepareStatement("UPDATE DiagramProperties SET Value=? WHERE Name=?;");
                preparedStatement.setString(1, value);
                preparedStatement.setString(2, name);
                preparedStatement.executeUpdate();
                // The statement is closed here and again in finally; JDBC treats closing an
                // already closed statement as a no-op.
                preparedStatement.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        } else {
            try {
                // The positional VALUES(?, ?) depends on the table's column order being Name then
                // Value, matching the bind order below.
                preparedStatement = connection.prepareStatement("INSERT INTO DiagramProperties VALUES(?, ?);");
                preparedStatement.setString(1, name);
                preparedStatement.setString(2, value);
                preparedStatement.executeUpdate();
                preparedStatement.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            } finally {
                if (preparedStatement != null) {
                    try {
                        preparedStatement.close();
                    } catch (SQLException ex) {
                        System.err.println(ex);
                    }
                }
            }
        }   // else
    }

    @Override
    public final ItemTemplate findItemTemplate(Connection connection, int itemTemplateId) {
        PreparedStatement preparedStatement = null;
        ItemTemplate result = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT TemplateName, Name, Description, DirectLinkURL, URI, "
                + "Properties FROM ItemTemplates WHERE ItemTemplateID=?;");
            preparedStatement.setInt(1, itemTemplateId);
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()) {
                result = new ItemTemplate();
                result.id = itemTemplateId;
                result.templateName = rs.getString("TemplateName");
                result.name = rs.getString("Name");
                result.description = rs.getString("Description");
                result.directLinkUrl = rs.getString("DirectLinkURL");
                result.uri = rs.getString("URI");
                result.properties = rs.getString("Properties");
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
        return result;
    }

    @Override
    public final ContentRecord findSummary(Connection connection, int recordId) {
        byte[] nullArray = null;
        ContentRecord result = null;
        PreparedStatement preparedStatement = null;
        try {
            // IFNULL turns missing IDs into -1 because getInt returns 0 for SQL NULL, which could
            // not be told apart from a real ID of 0.
            preparedStatement = connection.prepareStatement("SELECT IFNULL(r.DataID,-1) AS DataID, r.DataType, r.MimeType, r.Name, "
                + "IFNULL(r.ContentID,-1) AS ContentID, IFNULL(r.LargePreviewImgID,-1) AS LargePreviewImgID, "
                + "IFNULL(r.SmallPreviewImgID,-1) AS SmallPreviewImgID, r.Properties "
                + "FROM Repository r WHERE r.RecordID=?");
            preparedStatement.setInt(1, recordId);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                result = new ContentRecord();
                result.name = resultSet.getString("Name");
                result.mimeType = resultSet.getString("MimeType");
                result.dataType = resultSet.getString("DataType");
                result.data = readBigBlob(connection, resultSet.getInt("DataID"));
                int ldpid = resultSet.getInt("LargePreviewImgID");
                int sdpid = resultSet.getInt("SmallPreviewImgID");
                int cid = resultSet.getInt("ContentID");
                String props = resultSet.getString("Properties");

                byte[] imgArray = readBigBlob(connection, ldpid);
                // Preview blobs are normalized: a null or zero-length array, e.g. byte[0], is
                // stored as null, so callers only have to check for null. nullArray is never
                // assigned anything but null.
                if (imgArray != null && imgArray.length > 0) {
                    result.largeDataPreview = imgArray;
                } else {
                    result.largeDataPreview = nullArray;
                    nullArray = null;
                } // else

                imgArray = readBigBlob(connection, sdpid);
                if (imgArray != null && imgArray.length > 0) {
                    result.smallDataPreview = imgArray;
                } else {
                    result.smallDataPreview = nullArray;
                } // else

                // The content ID may be -1 here when the column was NULL; readBigText receives it
                // unchanged.
                result.text = readBigText(connection, cid);

                // Properties holds a JSON object of string values; only a non-empty "url" entry is
                // copied. For example {"url":"a.png","x":"1"} sets result.url to "a.png" and
                // ignores "x".
                if (props != null && !props.isEmpty()) {
                    JsonCodec jsonConverter = new JsonCodec();
                    // The anonymous subclass keeps the generic argument Map<String, String> in its
                    // class signature, and its type field is passed to fromJson as the target
                    // type.
                    Type propsType = new TypeToken<Map<String, String>>() {
                    }.getType();
                    Map<String, String> propsMap = (Map<String, String>) jsonConverter.fromJson(props, propsType);
                    if (propsMap != null) {
                        String url = propsMap.get("url");
                        if (url != null && !url.isEmpty()) {
                            result.url = url;
                        }   // if
                    }   // if
                }   // if
            }   // if
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
        return result;
    }

    @Override
    public final void saveSummary(Connection connection, ContentRecord summary) {
        int dataId = insertBigBlob(connection, summary.data);
        int contentId = insertBigText(connection, summary.text);
        int smallPreviewId = insertBigBlob(connection, summary.smallDataPreview);
        int largePreviewId = insertBigBlob(connection, summary.largeDataPreview);
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE Repository SET DataID=?, ContentID=?, SmallPreviewImgID=?, "
                + "LargePreviewImgID=?, DataType=?, MimeType=?, Name=?, "
                + "Description=?, Properties=? WHERE RecordID=?;");
            ps.setInt(1, dataId);
            ps.setInt(2, contentId);
            ps.setInt(3, smallPreviewId);
            ps.setInt(4, largePreviewId);
            ps.setString(5, summary.dataType);
            ps.setString(6, summary.mimeType);
            ps.setString(7, summary.name);
            ps.setString(8, summary.description);
            ps.setString(9, summary.properties);
            ps.setInt(10, summary.id);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    System.err.println(ex);
                }
            }
        }
    }
}
