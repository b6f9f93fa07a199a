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
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;
import unnamed.AbstractDataAccess;
import unnamed.ArrayValue;
import unnamed.BucketKey;
import unnamed.FileNames;
import unnamed.JsonCodec;
import unnamed.JsonElement;
import unnamed.JsonObject;
import unnamed.NullValue;
import unnamed.RecordDao;

public final class SQLiteDataAccess extends AbstractDataAccess implements RecordDao {

    /**
     * Accepts a four-digit year, year-month, full date, or date plus hours and minutes (joined by
     * T or a space) with optional seconds. Matching strings are therefore 4, 7, 10, 16 or 19
     * characters long, which is what normalizeDate switches on.
     */
    public static final Pattern datePattern = Pattern.compile("^[0-9]{4}(-[0-9]{2}(-[0-9]{2}([T ][0-9]{2}:[0-9]{2}(:[0-9]{2})?)?)?)?$");

    public static final Charset utf8Charset = Charset.forName("UTF-8");


    public int userId;

    public boolean ready;
    public boolean dirty;


    public static final Pattern NUMBER_PATTERN = Pattern.compile("^[ \\t\\n\\r\\f]*[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?[ \\t\\n\\r\\f]*$");

    public Boolean cachedFlag;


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
    public static BucketKey readBucketKey(ResultSet results) throws SQLException {
        Object value;
        try {
            value = results.getObject("BucketKey");
        } catch (Exception exception) {
            value = results.getString("BucketKey");
        }
        if (value instanceof Number) {
            return new BucketKey((Number) value);
        } else {
            return new BucketKey(value == null ? "" : value.toString());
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
     * An explicit "op" counts only when it is a BucketKey holding a String; otherwise the empty
     * string comes back, and buildCondition turns that into "0". Without "op", a "c" member
     * implies "and", else "eq", so {"k":"x","v":1} is an equality test.
     */
    public static String getOperator(JsonObject condition) {

        var operator = getMember(condition, "op");
        if (operator != null) {
            return operator instanceof BucketKey && ((BucketKey) operator).value instanceof String ? operator.getAsString() : "";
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
            return value instanceof BucketKey ? value.getAsString() : value.toString();
        }

    }


    public static boolean isBooleanValue(JsonElement value) {

        return value != null && value instanceof BucketKey && ((BucketKey) value).value instanceof Boolean;

    }


    /**
     * Also true for booleans, so every caller checks isBooleanValue first to treat booleans as 1
     * or 0.
     */
    public static boolean isNumericValue(JsonElement value) {

        return value != null && value instanceof BucketKey && (((BucketKey) value).value instanceof Number || ((BucketKey) value).value instanceof Boolean);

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

        if (value == null || !(value instanceof BucketKey) || !(((BucketKey) value).value instanceof String)) {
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
                dates.add(new BucketKey(normalized));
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
                value = new BucketKey(normalized);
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
     * Pads stored date-like text the same way normalizeDate pads operands, so both sides compare
     * in one layout. Text that fits none of the three GLOB shapes passes through unchanged. The
     * expression is repeated in each branch, so it is evaluated per WHEN.
     */
    public static String buildDateCoalesce(String expression) {

        return "CASE WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]' THEN " + expression + " || '-01-01T00:00' " +
                "WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]' THEN " + expression + " || '-01T00:00' " +
                "WHEN " + expression + " GLOB '[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9]' THEN " + expression + " || 'T00:00' " +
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

}
