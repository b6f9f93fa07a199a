/*
 * Serves as a static API that turns DataAccess queries into compact JSON strings and applies edits
 * to items, relations, templates and imported files. Every write path follows the same order:
 * beginTransaction, nextUndoStepId, the stores, addUndoStep, then commitTransaction, and nothing
 * is written when beginTransaction returns false. Request JSON is read through getIntOr,
 * getStringOr and the list helpers, while tag lists arrive as JSON array text that parseJsonArray
 * turns into an ArrayValue for findOrCreateTagIds. Alongside these sit standalone helpers for
 * lenient JSON parsing, scanning link syntax with a commonmark Scanner, writing length-prefixed
 * Parcel sections, locating emoji metadata in a font file, display scaling and window inset
 * padding. The static maps defaults, extras and properties and the instance field are shared by
 * every caller of the class.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;

import androidx.emoji2.text.flatbuffer.MetadataList;

import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;

import org.commonmark.parser.beta.Scanner;

import de.fendador.knowledgebasebuilder.android.JSInterface;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * applyInsets is the only instance method. Every other method is static and works only on the
 * DataAccess and Connection passed in.
 */
public class KnowledgeBaseApi implements InsetsListener {

    @Override
    public final InsetsState applyInsets(View v, InsetsState insets) {
        WindowInsets windowInsets =
            insets.impl;

        // The type mask 135 is passed to getInsets as it is. The keyboard insets on the next line
        // are requested separately through WindowInsets.Type.ime().
        Insets systemBars = windowInsets.getInsets(135);
        Insets keyboard = windowInsets.getInsets(WindowInsets.Type.ime());

        // The bottom padding is the larger of the two bottoms. With bars.bottom 48 and
        // keyboard.bottom 800 it is 800, and once the keyboard hides (bottom 0) it falls back to
        // 48.
        v.setPadding(
            systemBars.left, systemBars.top, systemBars.right,
            Math.max(systemBars.bottom, keyboard.bottom));

        return InsetsState.CONSUMED;
    }

    /**
     * Returns defaultValue when the key is missing or when getAsString yields null for the stored
     * member. Otherwise it returns the member's string form.
     */
    public static String getStringOr(JsonObject json, String key, String defaultValue) {

        if (json.members.containsKey(key)) {

            String value = json.getMember(key).getAsString();

            if (value != null) return value;
        }

        return defaultValue;
    }

    public static String stripHtml(String text) {

        // Only text that begins with "<html>" in any letter case is rewritten. "a<b>c" or "
        // <html>x" comes back untouched, and so does anything shorter than six characters, which
        // also keeps substring(0, 6) from throwing.
        if (text.length() < 6 || !text.substring(0, 6).equalsIgnoreCase("<html>")) return text;

        // <br> and </li> become spaces before the remaining tags are removed, so adjacent words do
        // not merge. &amp; is decoded after &lt; and &gt;, so "&amp;lt;" ends as the literal
        // "&lt;" rather than "<".
        text = text
            .replaceAll("(?i)[<]br[ /]*[>]", " ").replaceAll("(?i)[<][/]li[>]", " ")
            .replaceAll("(?i)[<][^>]+[>]", "")
            .replaceAll("(?i)[&]nbsp[;]", " ").replaceAll("(?i)[&]lt[;]", "<")
            .replaceAll("(?i)[&]gt[;]", ">").replaceAll("(?i)[&]quot[;]", "\"")
            .replaceAll("(?i)[&]amp[;]", "&").replaceAll("(?i)[&][#]39[;]", "'")
            .replaceAll("(?i)[&][#]x27[;]", "'");

        // Tag removal takes out the leading "<html>" marker too. A "<" with no closing ">"
        // survives. Entities are decoded only after tags are gone, so "&lt;b&gt;" ends as the
        // literal text "<b>". For example "<html>a<br>b</html>" returns "a b".
        return text;
    }

    /**
     * Guards BigDecimal construction in two steps: first the string length (checkNumberLength),
     * then the scale of the parsed value. "1e-9999" has scale 9999 and is accepted, while
     * "1e-10000" or "1e10000" has a scale magnitude of 10000 and throws NumberFormatException.
     */
    public static BigDecimal parseBigDecimal(String value) {

        checkNumberLength(value);

        BigDecimal result = new BigDecimal(value);

        // The scale is widened to long before Math.abs because Math.abs(Integer.MIN_VALUE) stays
        // negative in int arithmetic and would slip past the limit.
        if (Math.abs((long) result.scale()) >= 10000L) {

            throw new NumberFormatException("Number has unsupported scale: " + value);
        }

        return result;
    }

    public static ArrayValue parseJsonArray(String namelist) {

        // Returns null for null, empty or unparsable input; a parse failure (JsonSyntaxException) is swallowed.
        if (namelist == null || namelist.isEmpty()) return null;

        // array stays null unless fromJson returns a value, so a caught syntax error yields null
        // to callers such as findOrCreateTagIds.
        ArrayValue array = null;

        try {

            array = new JsonCodec().fromJson(namelist, TypeToken.get(ArrayValue.class));
        } catch (JsonSyntaxException e) {}

        return array;
    }

    /**
     * Parses one JSON value from reader into a JsonElement tree. Only LEGACY_STRICT is relaxed to
     * LENIENT, and a reader set to STRICT stays strict. The finally block restores the caller's
     * strictness whether parsing returns or throws. StackOverflowError and OutOfMemoryError from
     * deeply nested or huge input are rethrown as JsonParseException, so callers see a normal
     * parse failure instead of an Error.
     */
    public static JsonElement parseJsonReader(JsonReader reader) {

        Strictness oldLeniency = reader.getStrictness();

        if (oldLeniency == Strictness.LEGACY_STRICT) {

            reader.setStrictness(Strictness.LENIENT);
        }

        try {

            return JsonElementAdapter.parse(reader);
        } catch (StackOverflowError | OutOfMemoryError e) {

            throw new JsonParseException("Failed parsing JSON source: " + reader + " to Json", e);
        } finally {

            reader.setStrictness(oldLeniency);
        }
    }

    /**
     * Rows that are not arrays are skipped. A row containing any element that is not a JsonPrimitive holding
     * a Number is dropped entirely. "[[1,2],[3,\"x\"],5,[4]]" gives [[1,2],[4]]. A
     * RuntimeException is printed and the rows collected so far are returned.
     */
    public static ArrayList parseDoubleArrays(String matrixtext) {

        ArrayList matrixarray = new ArrayList<>();

        try {

            // A null argument is parsed as an empty array, so it yields an empty list rather than
            // an exception.
            if (matrixtext == null) matrixtext = "[]";

            JsonElement ele = parseJsonTree(matrixtext);

            // A top-level value that is not an array, such as an object or a number, also yields
            // an empty list.
            if (ele instanceof ArrayValue) {

                ArrayValue rows = ele.getAsJsonArray();

                ROW_LOOP: for (int i = 0; i < rows.elements.size(); i++) {

                    ele = rows.get(i);

                    if (!(ele instanceof ArrayValue)) continue;

                    ArrayValue columns = rows.get(i).getAsJsonArray();
                    // The row buffer is sized before the element checks run. A row abandoned
                    // midway is simply never added. An empty row "[]" gives a zero-length double[]
                    // and is kept.
                    double[] rowarray = new double[columns.elements.size()];

                    for (int j = 0; j < columns.elements.size(); j++) {

                        ele = columns.get(j);

                        // Only a JsonPrimitive whose value is a Number counts. The string "\"2\"",
                        // a nested array or null drops the whole row, even though the string holds
                        // digits.
                        if (!(ele instanceof JsonPrimitive) || !(((JsonPrimitive) ele).value instanceof Number)) continue ROW_LOOP;

                        rowarray[j] = ele.getAsDouble();
                    }

                    matrixarray.add(rowarray);
                }
            }
        } catch (RuntimeException e) {

            // Only the exception message is printed. Rows already added remain in matrixarray and
            // are returned.
            System.err.println(e.getMessage());
        }

        return matrixarray;
    }

    /**
     * Parses a complete JSON string into a tree. Malformed input and bad numbers surface as
     * JsonSyntaxException, and reader I/O failures as JsonIOException.
     */
    public static JsonElement parseJsonTree(String json) {

        StringReader stringReader = new StringReader(json);

        try {

            // A fresh JsonReader starts as LEGACY_STRICT, so parseJsonReader reads it leniently
            // and then restores strictness before the END_DOCUMENT check below.
            JsonReader reader = new JsonReader(stringReader);

            JsonElement ele = parseJsonReader(reader);

            // Any result other than a NullValue must have consumed the whole input. Trailing content
            // throws JsonSyntaxException.
            if (ele instanceof NullValue || reader.peek() == JsonToken.END_DOCUMENT) return ele;

            throw new JsonSyntaxException("Did not consume the entire document.");
        } catch (MalformedJsonException | NumberFormatException e) {

            throw new JsonSyntaxException(e);
        } catch (IOException e) {

            throw new JsonIOException(e);
        }
    }

    /**
     * Finds the OpenType "meta" table in a font file and returns a MetadataList over the
     * FlatBuffer payload of its emoji record. The table directory is walked in big-endian order.
     * The found payload is then read in little-endian order, as FlatBuffers requires. The returned
     * object keeps a reference to this duplicated buffer.
     */
    public static MetadataList readFontMetadata(MappedByteBuffer data) throws IOException {

        // duplicate() gives an independent position and byte order, so the caller's buffer is not
        // moved or switched to little-endian by the reads below.
        ByteBuffer buffer = data.duplicate();
        buffer.order(ByteOrder.BIG_ENDIAN);

        ((Buffer) buffer).position(buffer.position() + 4);

        // The table count comes from the file itself. It is capped at 100 so a corrupt header
        // cannot drive a long scan past the directory.
        final int MAX_LIMIT = 100;

        // numTables is an unsigned 16-bit field. Masking with 0xFFFF keeps values such as 0x8000
        // positive instead of sign-extending them.
        int limit = buffer.getShort() & 0xFFFF;

        if (limit > MAX_LIMIT) throw new IOException("Cannot read metadata.");

        ((Buffer) buffer).position(buffer.position() + 6);

        long metadataOffset = -1;

        // Each table record is 16 bytes: the tag, a checksum that is skipped, the offset from the
        // start of the file, and a length that is skipped.
        for (int i = 0; i < limit; i++) {

            int tag = buffer.getInt();

            ((Buffer) buffer).position(buffer.position() + 4);

            // The offset is read as an unsigned 32-bit value into a long, so offsets at or above
            // 2^31 stay positive.
            long offset = buffer.getInt() & 0xFFFFFFFFL;

            ((Buffer) buffer).position(buffer.position() + 4);

            // table tag "meta"
            if (1835365473 == tag) {

                metadataOffset = offset;

                break;
            }
        }

        // metadataOffset keeps its -1 sentinel when no "meta" record was seen, and then control
        // drops to the IOException at the end.
        if (metadataOffset != -1) {

            // The jump is relative to the current position. This lands on the absolute file offset
            // of the meta table, provided the duplicated buffer started at position 0.
            int metadataHeader = (int) (metadataOffset - buffer.position());

            ((Buffer) buffer).position(buffer.position() + metadataHeader);

            ((Buffer) buffer).position(buffer.position() + 12);

            final long RECORD_LIMIT = buffer.getInt() & 0xFFFFFFFFL;

            // Each data map is 12 bytes: the tag, an offset relative to the meta table, and a
            // length that is read and discarded.
            for (int i = 0; i < RECORD_LIMIT; i++) {

                int tag = buffer.getInt();

                long offset = buffer.getInt() & 0xFFFFFFFFL;

                buffer.getInt();

                // record tags "Emji" and "emji"
                if (1164798569 == tag || 1701669481 == tag) {

                    ((Buffer) buffer).position((int)(offset + metadataOffset));

                    MetadataList metadata = new MetadataList();

                    // Everything read after this point is FlatBuffer data, and FlatBuffers store
                    // their numbers little-endian.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    // The absolute getInt reads the root uoffset without moving the position.
                    // Adding it to the current position gives the root table's position u.
                    int uoffset = buffer.getInt(buffer.position());
                    int u = buffer.position() + uoffset;

                    metadata.bb = buffer;
                    metadata.bbPos = u;

                    // The vtable lies at the table position minus the signed offset stored there.
                    // Its first short is kept in metadata.vtableSize.
                    int vtable = metadata.vtableStart = u - buffer.getInt(u);

                    metadata.vtableSize = metadata.bb.getShort(vtable);

                    return metadata;
                }
            }
        }

        // Reached when the table count exceeds 100, there is no meta table, or no data map has an
        // emoji tag.
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Builds {"r":0} when listReviewLog returns null, and otherwise {"r":1,"v":[...]} with the
     * list serialized from its runtime class.
     */
    public static String serializeListResult(DataAccess dbAccess, Connection dbConnection, String lookupKey) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        double lookupValue = 0.0;

        try {
            // A null key is treated as "0". An unparsable key leaves lookupValue at 0.0 because
            // the exception is swallowed, so "abc" and null both query with 0.0.
            lookupValue = Double.parseDouble(lookupKey == null ? "0" : lookupKey);
        } catch (NumberFormatException e) {}

        List list = dbAccess.listReviewLog(dbConnection, lookupValue);

        if (list == null) {

            json.addNumber("r", 0);

            return gson.toJson(json);
        }

        json.addNumber("r", 1);

        json.add("v", gson.toJsonTree(list, list.getClass()));

        return gson.toJson(json);
    }

    /**
     * Scans a link destination in the two forms of CommonMark link syntax. The first form is
     * enclosed in angle brackets and must close with '>' before any newline or further '<'. The
     * second is a bare run that ends at a space or control character and has balanced parentheses.
     * The Scanner is left after what was accepted, so the caller reads on from there. Input with
     * no characters returns false.
     */
    public static boolean isValidFieldValue(Scanner chars) {

        if (chars.hasNext()) {

            // next('<') consumes the bracket only when it is present. Otherwise the Scanner is
            // untouched and the bare form below starts at the same character.
            if (chars.next('<')) {

                while (chars.hasNext()) {

                    char c = chars.peek();

                    switch (c) {

                        case '\n':
                        case '<':
                            return false;
                        // The closing '>' is consumed, so the Scanner ends just past the
                        // destination. "<a b>" returns true because spaces are allowed in this
                        // form.
                        case '>':
                            chars.next();

                            return true;
                        case '\\':
                            // The backslash is consumed first. If a punctuation character follows,
                            // it is consumed as well, so "\>" does not close the destination. Any
                            // other following character is examined on the next pass.
                            chars.next();
                            // an escaped ASCII punctuation character is consumed together with the backslash
                            switch (chars.peek()) {

                                case '!': case '"': case '#': case '$': case '%': case '&': case '\'':
                                case '(': case ')': case '*': case '+': case ',': case '-': case '.': case '/':
                                case ':': case ';': case '<': case '=': case '>': case '?': case '@':
                                case '[': case '\\': case ']': case '^': case '_': case '`':
                                case '{': case '|': case '}': case '~':
                                    chars.next();
                                    break;
                            }
                            // continue skips the generic chars.next() below, so the character
                            // after an unrecognised escape is not consumed twice.
                            continue;
                    }

                    chars.next();
                }

                return false;
            }

            // valid becomes true once at least one character has been handled. A space or control
            // character at the very start therefore returns false.
            int parenthesisDepth = 0;
            boolean valid = false;

            while (chars.hasNext()) {

                char c = chars.peek();

                switch (c) {

                    case ' ':
                        // A space ends the destination and is not consumed. "a(b c" stops at the
                        // space with depth 1 and returns false, while "ab c" returns true.
                        return valid && parenthesisDepth == 0;
                    case '\\':
                        chars.next();
                        switch (chars.peek()) {

                            case '!': case '"': case '#': case '$': case '%': case '&': case '\'':
                            case '(': case ')': case '*': case '+': case ',': case '-': case '.': case '/':
                            case ':': case ';': case '<': case '=': case '>': case '?': case '@':
                            case '[': case '\\': case ']': case '^': case '_': case '`':
                            case '{': case '|': case '}': case '~':
                                chars.next();
                                break;
                        }
                        break;
                    case '(':
                        // Nesting deeper than 32 open parentheses rejects the destination
                        // outright.
                        if (++parenthesisDepth > 32) return false;

                        chars.next();
                        break;
                    case ')':
                        // An unmatched ')' ends the destination without being consumed, so
                        // "foo(bar)) x" accepts "foo(bar)". This returns true even when it is the
                        // very first character.
                        if (parenthesisDepth == 0) return true;

                        parenthesisDepth--;
                        chars.next();
                        break;
                    default:
                        if (Character.isISOControl(c)) {

                            return valid && parenthesisDepth == 0;
                        }

                        chars.next();
                        break;
                }

                valid = true;
            }

            // End of input accepts the destination only if every parenthesis was closed.
            return parenthesisDepth == 0;
        }

        return false;
    }

    /**
     * Advances through link label text and stops without consuming the closing ']'. It returns
     * true at ']' or at end of input, and false at an unescaped '[', which labels may not contain.
     * For example "ab\]c]" stops at the final ']' because the escaped one is skipped.
     */
    public static boolean skipBracketExpression(Scanner chars) {

        while (chars.hasNext()) {

            switch (chars.peek()) {

                case '[': return false;
                case '\\':
                    chars.next();
                    switch (chars.peek()) {

                        case '!': case '"': case '#': case '$': case '%': case '&': case '\'':
                        case '(': case ')': case '*': case '+': case ',': case '-': case '.': case '/':
                        case ':': case ';': case '<': case '=': case '>': case '?': case '@':
                        case '[': case '\\': case ']': case '^': case '_': case '`':
                        case '{': case '|': case '}': case '~':
                            chars.next();
                            break;
                    }
                    continue;
                case ']': return true;
            }

            chars.next();
        }

        return true;
    }

    /**
     * Advances to the next unescaped untilChar without consuming it, and returns true there or at
     * end of input. When the target is ')', an unescaped '(' returns false instead. "x\)y)" stops
     * at the last ')' and "x(y)" fails at '('. The escape branch is checked first, so a backslash
     * before untilChar never stops the scan.
     */
    public static boolean skipUntil(Scanner chars, char untilChar) {

        while (chars.hasNext()) {

            char current = chars.peek();

            switch (current) {

                case '\\':
                    chars.next();
                    switch (chars.peek()) {

                        case '!': case '"': case '#': case '$': case '%': case '&': case '\'':
                        case '(': case ')': case '*': case '+': case ',': case '-': case '.': case '/':
                        case ':': case ';': case '<': case '=': case '>': case '?': case '@':
                        case '[': case '\\': case ']': case '^': case '_': case '`':
                        case '{': case '|': case '}': case '~':
                            chars.next();
                            break;
                    }
                    continue;
                default:
                    if (current == untilChar) return true;
                    if (untilChar == ')' && current == '(') return false;

                    chars.next();
                    break;
            }
        }

        return true;
    }

    /**
     * Maps each of the nine primitive Class objects, void included, to its wrapper class. Any
     * other class comes back unchanged.
     */
    public static Class toWrapperClass(Class primtiveClass) {

        if (primtiveClass == int.class) {
            return Integer.class;
        } else if (primtiveClass == float.class) {
            return Float.class;
        } else if (primtiveClass == byte.class) {
            return Byte.class;
        } else if (primtiveClass == double.class) {
            return Double.class;
        } else if (primtiveClass == long.class) {
            return Long.class;
        } else if (primtiveClass == char.class) {
            return Character.class;
        } else if (primtiveClass == boolean.class) {
            return Boolean.class;
        } else if (primtiveClass == short.class) {
            return Short.class;
        } else if (primtiveClass == void.class) {
            return Void.class;
        } else {
            return primtiveClass;
        }
    }

    /**
     * A null value writes nothing, not even a section header. Otherwise the value's own
     * writeToParcel output is wrapped in a header that records its byte length.
     */
    public static void writeParcelable(Parcel parcel, int tag, Parcelable value, int flags) {

        if (value == null) return;

        // beginParcelSection and endParcelSection must be paired around the body, with the
        // returned position passed back unchanged, because the size is patched in afterwards.
        int section = beginParcelSection(parcel, tag);

        value.writeToParcel(parcel, flags);
        endParcelSection(parcel, section);
    }

    public static int beginParcelSection(Parcel parcel, int tag) {

        // The header packs 0xFFFF into the high 16 bits and tag into the low bits. Tag 3 gives
        // 0xFFFF0003. The 0 written next is a placeholder for the body size.
        parcel.writeInt(tag | 0xFFFF0000);
        parcel.writeInt(0);

        // The returned position is the start of the body, four bytes after the size placeholder.
        return parcel.dataPosition();
    }

    public static void endParcelSection(Parcel parcel, int sizePosition) {

        int endPosition = parcel.dataPosition();

        // The code seeks back four bytes to the placeholder and writes the body length. A 12-byte
        // body stores 12. The position is then restored to the end so later writes append.
        parcel.setDataPosition(sizePosition - 4);

        parcel.writeInt(endPosition - sizePosition);
        parcel.setDataPosition(endPosition);
    }

    public static void writeShortPair(Parcel parcel, int tag, int p) {

        // Packs p into the high 16 bits and tag into the low 16. Tag 2 with p 4 writes 0x00040002.
        // Tag must fit in 16 bits or its upper bits merge into p, and bits of p above 16 are
        // shifted out.
        parcel.writeInt((p << 16) | tag);
    }

    /**
     * Two nulls are equal. A null a never equals a non-null b. Otherwise the result is
     * a.equals(b).
     */
    public static boolean equalsNullSafe(Object a, Object b) {

        if (a == null) return b == null;

        return a.equals(b);
    }

    /**
     * The message comes first and the checked object second. Only null throws.
     */
    public static void requireNonNull(String message, Object o) {

        if (o == null) {

            throw new NullPointerException(message);
        }
    }

    /**
     * Strings over 10000 characters are rejected before any parsing. The message shows only the
     * first 30 characters, which always exist because the length already exceeds 10000.
     */
    public static void checkNumberLength(String value) {

        if (value.length() > 10000) {

            throw new NumberFormatException("Number string too large: " + value.substring(0, 30) + "...");
        }
    }

    /**
     * Scales baseScale by whichever is smaller: the display density, or the shorter screen side
     * divided by 360 pixels. It returns both values as percentages. On 1080x2340 at density 3.0
     * the factor is 3.0, which is not greater, so density is used and baseScale 1.0 gives [300,
     * 300]. On 720x1280 at density 3.0 the factor 2.0 wins and gives [200, 300].
     */
    public static long[] computeScaledSize(Activity activity, double baseScale) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float dpScale = activity.getResources().getDisplayMetrics().density;

        double widthfactor = size.x / 360d;
        double heightfactor = size.y / 360d;

        double factor = Math.min(widthfactor, heightfactor);

        if (dpScale > factor) {

            baseScale *= factor;
        } else {

            baseScale *= dpScale;
        }

        return new long[]{ Math.round(baseScale * 100d), Math.round(dpScale * 100d) };
    }

    public static boolean containsAllKeywords(String text, ArrayList keywords) {

        // Only the text is lowercased. Keywords must already be lowercase, as searchPagesJson
        // ensures, or uppercase keywords never match. An empty keyword list returns true, and
        // every element must be a CharSequence.
        text = text.toLowerCase();

        for (int i = 0; i < keywords.size(); i++) {

            CharSequence keyword = (CharSequence) keywords.get(i);

            if (!text.contains(keyword)) return false;
        }

        return true;
    }

    /**
     * Builds {"i","n","t","u","a","r"} for one item. A negative recordId returns the defaults
     * unchanged. "r" stays 0 on every path here.
     */
    public static String getDocumentJson(int recordId, DataAccess dbAccess, Connection dbConnection) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        json.addNumber("i", -1);
        json.addString("n", "");
        json.addString("t", "");
        json.addString("u", "");
        json.add("a", new ArrayValue());
        json.addNumber("r", 0);

        // Attachment objects are appended through the array fetched back from json under "a".
        ArrayValue attachmentsArray = json.getArray("a");

        if (recordId >= 0) {

            // "i" is set before the lookup. An id with no stored item still reports that id, with
            // empty text fields and whatever attachments are listed.
            json.addNumber("i", recordId);

            Item item = dbAccess.findEntryById(dbConnection, recordId);

            if (item != null) {

                json.addString("n", item.name);
                json.addString("t", item.description);
                json.addString("u", item.directLinkUrl);
            }

            // The item id goes in the second argument and -1 in the third, the reverse of
            // getPageJson, which lists by link id.
            ArrayList attachments = dbAccess.listAttachments(dbConnection, recordId, -1, true);

            for (Object entry : attachments) {

                Attachment attachmentRef = (Attachment) entry;

                byte[] image = attachmentRef.smallPreviewImage;

                // Attachments without a small preview image are left out of the response entirely.
                if (image == null || image.length <= 0) continue;

                int contentId = attachmentRef.recordId;
                String encodedImage = Base64Codec.encode(image);
                boolean hasIft = attachmentRef.hasIft;
                boolean persisted = attachmentRef.persisted;

                JsonObject attachment = new JsonObject();

                attachment.addNumber("r", contentId);
                attachment.addString("i", encodedImage);
                // The booleans are sent as 0 or 1: "f" from hasIft and "c" from persisted.
                attachment.addNumber("f", hasIft ? 1 : 0);
                attachment.addNumber("c", persisted ? 1 : 0);

                attachmentsArray.add(attachment);
            }
        }

        return gson.toJson(json);
    }

    /**
     * Builds the view of one relation as seen from fromId toward toId: the endpoint names "nf" and
     * "nt", the relation name "nr", the description "t", the URL "u" and the previews "a". All
     * three ids must be non-negative, or the defaults are returned with "ri" -1.
     */
    public static String getPageJson(DataAccess dbAccess, Connection dbConnection, int linkId, int fromId, int toId) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        json.addNumber("ri", -1);
        json.addString("nf", "");
        json.addString("nt", "");
        json.addString("nr", "");
        json.addString("t", "");
        json.addString("u", "");
        json.add("a", new ArrayValue());
        json.addNumber("r", 0);

        ArrayValue attachmentsArray = json.getArray("a");

        if (linkId >= 0 && fromId >= 0 && toId >= 0) {

            json.addNumber("ri", linkId);

            RelationRecord link = dbAccess.findRecord(dbConnection, linkId);

            if (link != null) {

                String fromName = dbAccess.getNameOf(dbConnection, fromId);
                String toName = dbAccess.getNameOf(dbConnection, toId);
                String linkName = null;

                // The forward name is used only when fromId and toId match the stored direction.
                // Any other pairing, such as viewing from the target side, shows backRelName. Both
                // names must be non-null here because linkName is dereferenced below.
                if (fromId == link.idFrom && toId == link.idTo) {

                    linkName = link.name;
                } else {

                    linkName = link.backRelName;
                }

                json.addString("nf", fromName);
                json.addString("nt", toName);

                final String TOCS_TAG = "T:";
                // Comparing against a prefix cut to at most two characters lets one-character
                // names pass without throwing. "T:Chapter" is shown as "Chapter".
                if (TOCS_TAG.equals(linkName.substring(0, Math.min(linkName.length(), TOCS_TAG.length()))))
                    linkName = linkName.substring(TOCS_TAG.length());

                // An empty name, including a bare "T:", is shown as ">>".
                json.addString("nr", linkName.isEmpty() ? ">>" : linkName);
                json.addString("t", link.description);
                json.addString("u", link.directLinkUrl);
            }

            // This lists by link id, with -1 for the item. The same preview filter and fields as
            // getDocumentJson follow.
            ArrayList attachments = dbAccess.listAttachments(dbConnection, -1, linkId, true);

            for (Object entry : attachments) {

                Attachment attachmentRef = (Attachment) entry;

                byte[] image = attachmentRef.smallPreviewImage;

                if (image == null || image.length <= 0) continue;

                int contentId = attachmentRef.recordId;
                String encodedImage = Base64Codec.encode(image);
                boolean hasIft = attachmentRef.hasIft;
                boolean persisted = attachmentRef.persisted;

                JsonObject attachment = new JsonObject();

                attachment.addNumber("r", contentId);
                attachment.addString("i", encodedImage);
                attachment.addNumber("f", hasIft ? 1 : 0);
                attachment.addNumber("c", persisted ? 1 : 0);

                attachmentsArray.add(attachment);
            }
        }

        return gson.toJson(json);
    }

    /**
     * Edits an existing relation in one of two modes and returns "1" or "0". When fromId and toId
     * are both negative, names, description, template, visibility, properties and tags are edited.
     * Otherwise endpoints and sequence numbers are moved. "1" reports only changes to name,
     * backRelName, visibleUpToLevel, properties or template properties, or to endpoints and
     * sequences. A change to description, template or tags alone is stored but still returns "0".
     */
    public static String updateRelation(DataAccess dbAccess, Connection dbConnection, int linkId, int fromId, int sequenceFrom, int toId, int sequenceTo, int visibleUpToLevel, String name, String backRelName, String description, String templateName, int templateId, String properties, String templateProperties, String tagIdsJson, String undoText, String undoProperties) {

        boolean modified = false;

        if (linkId >= 0) {

            RelationRecord link = dbAccess.findRecord(dbConnection, linkId);

            if (link != null) {

                if (fromId < 0 && toId < 0) {

                    boolean recordChanged = false;

                    if (name != null && name.compareTo(link.name) != 0) {

                        modified = true;
                        recordChanged = true;
                        link.name = name;
                    }

                    if (backRelName != null && backRelName.compareTo(link.backRelName) != 0) {

                        modified = true;
                        recordChanged = true;
                        link.backRelName = backRelName;
                    }

                    if (description != null && description.compareTo(link.description) != 0) {

                        recordChanged = true;
                        link.description = description;
                    }

                    RelationTemplate template = null;

                    // templateName null leaves the template untouched, "" detaches it (templateId
                    // -1), and any other name resolves to an id. An id found by name is used when
                    // templateId is negative, and an unknown name creates a new template.
                    if (templateName != null) {

                        if (templateName.isEmpty()) {

                            if (link.templateId != -1) recordChanged = true;

                            link.templateId = -1;
                        } else {

                            if (templateId < 0) templateId = dbAccess.findRelationTemplateId(dbConnection, templateName);

                            if (templateId < 0) {

                                template = new RelationTemplate();
                                template.templateName = templateName;

                                // insertRelationTemplate runs here, before the transaction further
                                // down is begun, and the template is inserted even if nothing else
                                // about the link ends up stored.
                                int newTemplateId = dbAccess.insertRelationTemplate(dbConnection, template);

                                if (newTemplateId >= 0) {

                                    recordChanged = true;
                                    link.templateId = newTemplateId;
                                }
                            } else {

                                if (templateId != link.templateId) recordChanged = true;

                                link.templateId = templateId;
                                template = null;
                            }
                        }
                    }

                    // template is reloaded from storage here whenever a category is attached and
                    // style or meta are being set. This replaces any record created above.
                    if (link.templateId >= 0 && (templateProperties != null || visibleUpToLevel >= 0)) {

                        template = dbAccess.findRelationTemplate(dbConnection, link.templateId);
                    }

                    boolean metaChanged = false;

                    // Visibility lives on the template when the link has one and on the link
                    // itself otherwise. Only the link case sets recordChanged, and the template
                    // case sets metaChanged instead.
                    if (visibleUpToLevel >= 0) {

                        if (link.templateId >= 0) {

                            if (template != null && visibleUpToLevel != template.visibleUpToLevel) {

                                modified = true;
                                metaChanged = true;
                                template.visibleUpToLevel = visibleUpToLevel;
                            }
                        } else {

                            if (visibleUpToLevel != link.visibleUpToLevel) {

                                modified = true;
                                recordChanged = true;
                                link.visibleUpToLevel = visibleUpToLevel;
                            }
                        }
                    }

                    if (properties != null && properties.compareTo(link.properties) != 0) {

                        modified = true;
                        recordChanged = true;
                        link.properties = properties;
                    }

                    // Template properties are ignored when the link has no template or the
                    // template could not be loaded.
                    if (templateProperties != null && link.templateId >= 0) {

                        if (template != null && templateProperties.compareTo(template.properties) != 0) {

                            modified = true;
                            metaChanged = true;
                            template.properties = templateProperties;
                        }
                    }

                    // The stored tag ids are captured before clearing, so the comparison runs
                    // against the previous value.
                    List<Integer> previousTagIds = link.tagIds;

                    // Clearing tagIds means storeEntry receives a tag list only when a different
                    // one was computed below. Otherwise it receives null.
                    link.tagIds = null;

                    if (tagIdsJson != null) {

                        // An invalid tagIdsJson reaches findOrCreateTagIds as null from
                        // parseJsonArray. The last argument is true here and false in
                        // updateDocument.
                        ArrayList tagIds = dbAccess.findOrCreateTagIds(dbConnection, parseJsonArray(tagIdsJson), true);
                        // ArrayList.equals compares element by element in order, so [2,1] against
                        // a stored [1,2] counts as a change.
                        if (!tagIds.equals(previousTagIds)) {

                            recordChanged = true;
                            link.tagIds = tagIds;
                        }
                    }

                    // When beginTransaction returns false nothing is written, yet "1" can still be
                    // returned if modified was set.
                    if (recordChanged || metaChanged) {

                        // historyRecord is read before any write, and addUndoStep and commitTransaction run
                        // after all writes of this change.
                        if (dbAccess.beginTransaction(dbConnection)) {

                            // The undo step id is reserved before the writes so that the
                            // addUndoStep call can attach the whole change to it.
                            int historyRecord = dbAccess.nextUndoStepId(dbConnection);

                            if (recordChanged) {

                                dbAccess.storeEntry(dbConnection, link);
                            }

                            if (metaChanged) {

                                dbAccess.updateRelationTemplate(dbConnection, template);
                            }

                            dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
                            dbAccess.commitTransaction(dbConnection);
                        }
                    }
                } else {

                    boolean recordChanged = false;
                    boolean summaryChanged = false;

                    // In the move branch tags are never recomputed, so null is always what reaches
                    // storeEntry.
                    link.tagIds = null;

                    // A negative argument means keep the current value. Only values that differ
                    // from the stored ones mark the record as changed.
                    if (fromId >= 0 && fromId != link.idFrom) {

                        modified = true;
                        recordChanged = true;
                        summaryChanged = true;
                        link.idFrom = fromId;
                    }

                    if (toId >= 0 && toId != link.idTo) {

                        modified = true;
                        recordChanged = true;
                        summaryChanged = true;
                        link.idTo = toId;
                    }

                    if (sequenceFrom >= 0 && sequenceFrom != link.sequenceFrom) {

                        modified = true;
                        recordChanged = true;
                        summaryChanged = true;
                        link.sequenceFrom = sequenceFrom;
                    }

                    if (sequenceTo >= 0 && sequenceTo != link.sequenceTo) {

                        modified = true;
                        recordChanged = true;
                        summaryChanged = true;
                        link.sequenceTo = sequenceTo;
                    }

                    if (recordChanged) {

                        if (dbAccess.beginTransaction(dbConnection)) {

                            int historyRecord = dbAccess.nextUndoStepId(dbConnection);

                            dbAccess.storeEntry(dbConnection, link);

                            // In this branch summaryChanged is set together with recordChanged, so
                            // both current endpoints are renumbered whenever the link is stored.
                            if (summaryChanged) {

                                dbAccess.renumberRelations(dbConnection, link.idFrom);
                                dbAccess.renumberRelations(dbConnection, link.idTo);
                            }

                            dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
                            dbAccess.commitTransaction(dbConnection);
                        }
                    }
                }
            }
        }

        return modified ? "1" : "0";
    }

    /**
     * The link is created only for distinct non-negative endpoints and when records exist. The
     * response keeps i = -1 and r = -1 otherwise. toName and templateName must be non-null.
     */
    public static String createRelation(DataAccess dbAccess, Connection dbConnection, int fromId, int sequenceFrom, int toId, String toName, String name, String backRelName, String description, String templateName, int templateId, String properties, String tagIdsJson, String undoText, String undoProperties) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        json.addNumber("i", -1);
        json.addNumber("r", -1);

        // a named target node takes precedence over the given target id
        int targetId = -1;

        // With toName "Paris" resolving to 12, the link goes to 12 even if toId is 5. When the
        // name is empty or resolves below 0, toId is used.
        if (!toName.isEmpty()) targetId = dbAccess.getIdByName(dbConnection, toName);

        if (targetId < 0) targetId = toId;

        // beginTransaction comes last in the condition, so no transaction is opened for negative,
        // missing or self-referencing endpoints.
        if (fromId >= 0 && targetId >= 0 && fromId != targetId && dbAccess.beginTransaction(dbConnection)) {

            int historyRecord = dbAccess.nextUndoStepId(dbConnection);
            RelationRecord relation = new RelationRecord();

            relation.idFrom = fromId;
            relation.idTo = targetId;
            // A negative sequenceFrom means the current version is looked up; the target version is
            // always looked up.
            relation.sequenceFrom = sequenceFrom < 0 ? dbAccess.nextRelationSequence(dbConnection, fromId) : sequenceFrom;
            relation.sequenceTo = dbAccess.nextRelationSequence(dbConnection, targetId);
            relation.name = name;
            relation.backRelName = backRelName;
            relation.description = description;

            // An empty templateName leaves relation.templateId at whatever a new RelationRecord
            // holds.
            if (!templateName.isEmpty()) {

                RelationTemplate template = null;

                // With an explicit templateId the category is only looked up. A new category is
                // created only when no id was given and the name is unknown.
                if (templateId >= 0) {

                    template = dbAccess.findRelationTemplate(dbConnection, templateId);
                } else {

                    templateId = dbAccess.findRelationTemplateId(dbConnection, templateName);
                }

                // A template is created only when neither lookup produced anything. A given
                // templateId whose template is not found is still stored as it is, because
                // templateId is not negative.
                if (template == null && templateId < 0) {

                    template = new RelationTemplate();
                    template.templateName = templateName;

                    templateId = dbAccess.insertRelationTemplate(dbConnection, template);
                }

                relation.templateId = templateId;
            }

            relation.properties = properties;

            if (tagIdsJson != null) {

                relation.tagIds = dbAccess.findOrCreateTagIds(dbConnection, parseJsonArray(tagIdsJson), true);
            }

            // The relation is inserted before renumbering so the new link is included in both
            // endpoints' sequences.
            int id = dbAccess.insertEntry(dbConnection, relation);

            dbAccess.renumberRelations(dbConnection, fromId);
            dbAccess.renumberRelations(dbConnection, targetId);

            // "i" reports the resolved target, which may differ from toId when toName matched.
            json.addNumber("i", targetId);
            json.addNumber("r", id);

            dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
            dbAccess.commitTransaction(dbConnection);
        }

        return gson.toJson(json);
    }

    /**
     * Returns one page of search hits: "i" lists the matches, "li" is the last record id of the
     * raw page and "n" is 1 when the page was full. A record is kept when all keywords occur in
     * its title, its description, or any text/ or application/ attachment text.
     */
    public static String searchPagesJson(DataAccess dbAccess, Connection dbConnection, int recordId, int maxLength, ArrayList keywords) {

        JsonCodec gson = new JsonCodec();
        ArrayList documents = dbAccess.listRange(dbConnection, recordId, maxLength);
        int numberDocuments = documents.size();
        // "li" and "n" come from the unfiltered page, so paging continues even when every record
        // on this page is filtered out.
        int nextRecId = numberDocuments > 0 ? (int) documents.get(numberDocuments - 1) : -1;
        int showNext = numberDocuments >= maxLength ? 1 : 0;
        JsonObject json = new JsonObject();

        json.add("i", new ArrayValue());
        json.addNumber("li", nextRecId);
        json.addNumber("n", showNext);

        ArrayValue results = json.getArray("i");

        for (int i = 0; i < keywords.size(); i++) {

            String keyword = (String) keywords.get(i);
            // The caller's keyword list is lowercased in place, so the caller sees the change
            // after the call.
            keywords.set(i, keyword.toLowerCase());
        }

        for (int i = 0; i < documents.size(); i++) {

            Integer docRecord = (Integer) documents.get(i);
            int docId = docRecord;
            Item item = dbAccess.findEntryById(dbConnection, docId);

            if (item != null) {

                // Trimming before stripHtml lets a title with leading whitespace still match the
                // "<html>" prefix test.
                String title = item.name.trim();

                title = stripHtml(title);

                // The title is sent even when it does not match. Only the description is blanked
                // when it fails, as done below.
                boolean excludeDoc = !containsAllKeywords(title, keywords);

                String subTitle = item.description.trim();

                subTitle = stripHtml(subTitle);

                // With keywords ["rust"], title "Rust book" and description "a guide", the record
                // is kept and "t" becomes "".
                if (containsAllKeywords(subTitle, keywords)) {

                    excludeDoc = false;
                } else {

                    subTitle = "";
                }

                JsonObject result = new JsonObject();

                result.addNumber("i", docRecord);
                result.addString("n", title);
                result.addString("t", subTitle);
                result.add("a", new ArrayValue());

                ArrayValue resultArray = result.getArray("a");

                // The last argument is false here, while getDocumentJson and getPageJson pass
                // true.
                ArrayList attachments = dbAccess.listAttachments(dbConnection, docId, -1, false);

                for (Object entry : attachments) {

                    Attachment attachmentRef = (Attachment) entry;

                    // Only text/ and application/ attachments are searched. Images and other types
                    // never contribute content or keep a record.
                    if (!attachmentRef.mimeType.startsWith("text/") && !attachmentRef.mimeType.startsWith("application/")) continue;

                    int contentId = attachmentRef.recordId;

                    if (contentId < 0) continue;

                    ContentRecord content = dbAccess.findSummary(dbConnection, contentId);

                    if (content != null) {

                        String contentText = content.text;

                        if (contentText == null || contentText.length() <= 0) continue;

                        // An attachment that does not match is omitted, so "a" holds only matching
                        // texts, with each full text sent in "c".
                        if (!containsAllKeywords(contentText, keywords)) continue;

                        JsonObject attachment = new JsonObject();

                        attachment.addString("c", contentText);

                        resultArray.add(attachment);

                        excludeDoc = false;
                    }
                }

                // The record is dropped only when neither the title, the description nor any
                // attachment matched.
                if (excludeDoc) continue;

                results.add(result);
            }
        }

        return gson.toJson(json);
    }

    /**
     * Only the name is compared and stored. undoText and undoProperties go to addUndoStep only when
     * the name changed and records exist.
     */
    public static String renameItemTemplate(DataAccess dbAccess, Connection dbConnection, int templateId, String templateName, String undoText, String undoProperties) {

        boolean modified = false;

        if (templateId >= 0) {

            ItemTemplate template = dbAccess.findItemTemplate(dbConnection, templateId);
            if (template != null) {

                // An identical name writes nothing and returns "0".
                if (templateName != null && templateName.compareTo(template.templateName) != 0) {

                    modified = true;
                    template.templateName = templateName;
                }

                // If beginTransaction fails, the name change exists only in memory and "1" is
                // still returned.
                if (modified && dbAccess.beginTransaction(dbConnection)) {

                    int historyRecord = dbAccess.nextUndoStepId(dbConnection);

                    dbAccess.updateItemTemplate(dbConnection, template);
                    dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
                    dbAccess.commitTransaction(dbConnection);
                }
            }
        }

        return modified ? "1" : "0";
    }

    /**
     * Returns {"a": textNoteRecordId}; the id is replaced by the new one when an HTML attachment
     * is inserted. With historize set but no records, nothing is changed. textNoteHtml must be
     * non-null.
     */
    public static String updateDocument(DataAccess dbAccess, Connection dbConnection, int itemId, String name, String description, String directLinkUrl, String templateName, int templateId, String properties, String templateProperties, String tagIdsJson, int textNoteRecordId, String textNoteHtml, String textNoteText, String textNoteName, String textNoteDescription, String undoText, String undoProperties, boolean historize) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        json.addNumber("a", -1);

        if (itemId >= 0) {

            Item item = dbAccess.findEntryById(dbConnection, itemId);

            if (item != null) {

                boolean historyStarted = false;
                int historyRecord = -1;

                // With historize false, no transaction or undo step is opened here.
                // updateDocumentsBatch relies on this while it holds its own transaction.
                if (historize && dbAccess.beginTransaction(dbConnection)) {

                    historyRecord = dbAccess.nextUndoStepId(dbConnection);
                    historyStarted = true;
                }

                if (!historize || historyStarted) {

                    boolean modified = false;
                    // modifiedDataDep is set only by a name change and is passed to saveEntry
                    // together with the item.
                    boolean modifiedDataDep = false;

                    if (name != null && name.compareTo(item.name) != 0) {

                        modified = true;
                        modifiedDataDep = true;
                        item.name = name;
                    }

                    if (description != null && description.compareTo(item.description) != 0) {

                        modified = true;
                        item.description = description;
                    }

                    if (directLinkUrl != null && directLinkUrl.compareTo(item.directLinkUrl) != 0) {

                        modified = true;
                        item.directLinkUrl = directLinkUrl;
                    }

                    // The rules match updateRelation: null keeps the template, "" detaches it, and
                    // an unknown name creates a template outside any change check on the rest of
                    // the item.
                    if (templateName != null) {

                        if (templateName.isEmpty()) {

                            if (item.templateId != -1) modified = true;

                            item.templateId = -1;
                        } else {

                            if (templateId < 0) {

                                templateId = dbAccess.findItemTemplateId(dbConnection, templateName);
                            }

                            if (templateId < 0) {

                                ItemTemplate template = new ItemTemplate();
                                template.templateName = templateName;

                                int newTemplateId = dbAccess.insertItemTemplate(dbConnection, template);
                                if (newTemplateId >= 0) {

                                    modified = true;
                                    item.templateId = newTemplateId;
                                }
                            } else {

                                if (templateId != item.templateId) modified = true;

                                item.templateId = templateId;
                            }
                        }
                    }

                    if (properties != null && properties.compareTo(item.properties) != 0) {

                        modified = true;
                        item.properties = properties;
                    }

                    if (templateProperties != null) {

                        if (item.templateId >= 0) {

                            ItemTemplate template = dbAccess.findItemTemplate(dbConnection, item.templateId);

                            // Template properties are written immediately and do not count as
                            // a modification of the item.
                            if (template != null && templateProperties.compareTo(template.properties) != 0) {

                                template.properties = templateProperties;

                                dbAccess.updateItemTemplate(dbConnection, template);
                            }
                        }
                    }

                    List<Integer> previousTagIds = item.tagIds;

                    item.tagIds = null;
                    if (tagIdsJson != null) {

                        // The last argument is false here, true in the relation methods.
                        ArrayList tagIds = dbAccess.findOrCreateTagIds(dbConnection, parseJsonArray(tagIdsJson), false);
                        // The previous tag list is compared in order. An unchanged list leaves
                        // item.tagIds null for saveEntry.
                        if (!tagIds.equals(previousTagIds)) {

                            modified = true;
                            item.tagIds = tagIds;
                        }
                    }

                    // The item is saved once, after all fields have been compared. Template
                    // properties were already written separately above.
                    if (modified) dbAccess.saveEntry(dbConnection, item, modifiedDataDep);

                    // The attachment step is skipped only for textNoteRecordId -1 with empty HTML.
                    // The first text/html attachment is the one updated or removed.
                    if (textNoteRecordId != -1 || !textNoteHtml.isEmpty()) {

                        int contentId = -1;
                        int attachmentRecord = -1;

                        ArrayList attachments = dbAccess.listAttachments(dbConnection, itemId, -1, false);

                        // The first text/html attachment in listed order is used. Any further HTML
                        // attachments are ignored.
                        for (Object entry : attachments) {

                            Attachment attachmentRef = (Attachment) entry;

                            if (attachmentRef.mimeType.equals("text/html")) {

                                attachmentRecord = attachmentRef.attachmentId;
                                contentId = attachmentRef.recordId;

                                break;
                            }
                        }

                        // -2 removes the existing HTML attachment
                        if (attachmentRecord >= 0 && textNoteRecordId == -2) {

                            dbAccess.deleteItemAttachment(dbConnection, attachmentRecord);
                        }

                        if (!textNoteHtml.isEmpty()) {

                            ContentRecord html = new ContentRecord();

                            html.id = textNoteRecordId;

                            try {
                                // Every Java platform must support UTF-8, so the empty catch is
                                // never reached.
                                html.data = textNoteHtml.getBytes("UTF-8");
                            } catch (UnsupportedEncodingException ez) {}

                            html.dataType = "html";
                            html.mimeType = "text/html";
                            html.text = textNoteText;
                            html.name = textNoteName;
                            html.description = textNoteDescription;

                            // A new content record is inserted and linked when no key was given or
                            // the item has no HTML attachment yet. Otherwise the existing record
                            // with id textNoteRecordId is overwritten.
                            if (textNoteRecordId < 0 || contentId < 0) {

                                textNoteRecordId = dbAccess.insertRecord(dbConnection, html);

                                Attachment attachmentLinkage = new Attachment();

                                attachmentLinkage.itemId = itemId;
                                attachmentLinkage.recordId = textNoteRecordId;

                                dbAccess.insertLink(dbConnection, attachmentLinkage);
                            } else {

                                dbAccess.saveSummary(dbConnection, html);
                            }
                        }
                    }

                    // addUndoStep and commitTransaction run only in the historized case, and
                    // always after all of the writes above.
                    if (historize) {

                        dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
                        dbAccess.commitTransaction(dbConnection);
                    }
                }
            }
        }

        json.addNumber("a", textNoteRecordId);

        return gson.toJson(json);
    }

    /**
     * Imports one file described by imageJson and returns the undo step id as a bare JSON number.
     * Fields are read by getIntOr and getStringOr with defaults: "id" holds the base64 data and
     * "dt" the file type, and "i" is the target item. Before storing, missing text, previews and
     * optionally author and page metadata are derived from the file. "up" enables overwriting a
     * matching record. imageJson must be non-null.
     */
    public static String importFile(DataAccess dbAccess, Connection dbConnection, String imageJson, String undoText, String undoProperties) {

        JsonCodec gson = new JsonCodec();
        JsonObject doc = null;

        if (!imageJson.isEmpty()) {

            doc = gson.fromJson(imageJson, TypeToken.get(JsonObject.class));
        }

        int undoStep = -1;

        if (doc != null) {

            // The returned value is "u" by default. When "f" is non-zero (the default is 1) and
            // records exist, it is replaced by nextUndoStepId. It stays -1 for an empty
            // imageJson.
            undoStep = getIntOr(doc, "u", -1);
            boolean startUndoStep = getIntOr(doc, "f", 1) != 0;
            boolean generateTitle = getIntOr(doc, "l", 1) != 0;

            if (dbAccess.beginTransaction(dbConnection)) {

                if (startUndoStep) undoStep = dbAccess.nextUndoStepId(dbConnection);

                String mediatype = getStringOr(doc, "dt", "");
                ContentRecord attachment = new ContentRecord();

                // An empty "dt" treats the decoded "id" bytes as the large preview only.
                // attachment.data then stays null and all of the extraction below is skipped.
                if (mediatype.isEmpty()) {

                    attachment.largeDataPreview = Base64Codec.decode(getStringOr(doc, "id", ""));
                } else {

                    attachment.data = Base64Codec.decode(getStringOr(doc, "id", ""));
                }

                String sid = getStringOr(doc, "sid", "");

                // An empty "sid" leaves the small preview null, so it can be generated from the
                // large preview later.
                attachment.smallDataPreview = sid.isEmpty() ? null : Base64Codec.decode(sid);
                attachment.dataType = mediatype;
                attachment.mimeType = getStringOr(doc, "mt", "");
                attachment.text = getStringOr(doc, "c", "");
                attachment.name = getStringOr(doc, "n", "");
                attachment.description = getStringOr(doc, "d", "");
                attachment.properties = getStringOr(doc, "ip", "");
                attachment.uniqueId = getStringOr(doc, "uri", "");

                boolean autodetectMetadata = getIntOr(doc, "ag", 0) != 0;

                byte[] binary = attachment.data;

                String type = attachment.dataType;

                // Enrichment needs both non-empty data and a type. The lowercased type doubles as
                // the file extension that selects an extractor.
                if (binary != null && binary.length != 0 && type != null && !type.isEmpty()) {
                    // Locale.ENGLISH keeps the lowercasing independent of the device language, so
                    // "DOCX" always becomes "docx".
                    String ext = type.toLowerCase(Locale.ENGLISH);
                    String mimetype = attachment.mimeType;

                    if (mimetype == null) mimetype = "";

                    // Anything whose mime type starts with "image/" skips text extraction, preview
                    // search, thumbnailing and metadata alike.
                    if (mimetype.length() < 6 || !mimetype.substring(0, 6).equals("image/")) {

                        String content = attachment.text;

                        // Supplied text in "c" is kept. Extraction runs only when it is null or
                        // empty.
                        if (content == null || content.isEmpty()) {

                            content = null;

                            try {
                                if (ext.equals("txt") || ext.equals("csv") || ext.equals("md") || ext.equals("log")) {

                                    content = DocumentTextUtils.normalizeLines(DocumentTextUtils.decodeText(binary));
                                } else if (ext.equals("htm") || ext.equals("html")) {

                                    // Script and style blocks are removed with their content.
                                    // (?is) matches across lines in any case, and \1 requires the
                                    // same closing tag name.
                                    content = DocumentTextUtils.decodeText(binary).replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ");
                                    // Line-ending tags become newlines and other tags become
                                    // spaces, and &nbsp; is replaced before the remaining entities
                                    // are decoded.
                                    content = DocumentTextUtils.unescapeEntities(
                                        content.replaceAll("(?i)<br[ /]*>", "\n").replaceAll("(?i)</(p|div|li|tr|h[1-6])>", "\n").replaceAll("<[^>]*>", " ").replaceAll("(?i)&nbsp;", " "));

                                    content = DocumentTextUtils.normalizeLines(content);
                                } else if (ext.equals("rtf")) {

                                    content = DocumentTextUtils.normalizeLines(DocumentTextUtils.stripRtf(DocumentTextUtils.decodeText(binary)));
                                } else if (ext.equals("docx")) {

                                    content = DocumentTextUtils.normalizeLines(DocumentTextUtils.extractZipText(binary, new String[] { "word/document.xml" }, null));
                                } else if (ext.equals("xlsx")) {

                                    content = DocumentTextUtils.normalizeLines(
                                        DocumentTextUtils.extractZipText(binary, new String[] { "xl/sharedStrings.xml" }, "xl/worksheets/"));
                                } else if (ext.equals("pptx")) {

                                    content = DocumentTextUtils.normalizeLines(DocumentTextUtils.extractZipText(binary, null, "ppt/slides/"));
                                } else if (ext.equals("odt") || ext.equals("ods") || ext.equals("odp")) {

                                    content = DocumentTextUtils.normalizeLines(DocumentTextUtils.extractZipText(binary, new String[] { "content.xml" }, null));
                                }
                            } catch (Exception e) {
                                content = null;
                            }

                            // The static extractor hook is tried for every type still without
                            // text, unknown extensions included. Even Errors it throws are
                            // swallowed, leaving the text unchanged.
                            if (content == null) {
                                JSInterface.PdfTextExtractor extractor = DocumentTextUtils.pdfTextExtractor;
                                if (extractor != null) {
                                    try {
                                        content = DocumentTextUtils.normalizeLines(extractor.extractPdfText(ext, binary));
                                    } catch (Throwable th) {
                                    }
                                }
                            }

                            if (content != null) attachment.text = content;
                        }

                        if (attachment.largeDataPreview == null) {

                            byte[] preview = null;
                            String[] probes;
                            // OOXML files are probed for the first of three thumbnail names, and
                            // ODF files for Thumbnails/thumbnail.png. Other types go straight to
                            // the renderer hook.
                            if (ext.equals("docx") || ext.equals("xlsx") || ext.equals("pptx")) {

                                probes = new String[]{ "docProps/thumbnail.jpeg", "docProps/thumbnail.jpg", "docProps/thumbnail.png" };
                            } else if (ext.equals("odt") || ext.equals("ods") || ext.equals("odp")) {

                                probes = new String[]{ "Thumbnails/thumbnail.png" };
                            } else {

                                probes = null;
                            }

                            if (probes != null) {

                                try {
                                    preview = DocumentTextUtils.extractZipEntry(binary, probes);

                                    // A probe result is accepted only if detectImageExtension
                                    // recognises the bytes as an image.
                                    if (preview == null || (preview.length <= 0 || DocumentTextUtils.detectImageExtension(preview) == null)) {

                                        preview = null;
                                    }
                                } catch (Exception e) {
                                    preview = null;
                                }
                            }

                            if (preview == null) {

                                JSInterface.PdfPreviewRenderer renderer = DocumentTextUtils.pdfPreviewRenderer;

                                if (renderer != null) {

                                    try {
                                        preview = renderer.renderPdfPreview(ext, binary);
                                    } catch (Throwable th) {
                                        preview = null;
                                    }
                                }
                            }

                            // The renderer's output must pass the same image check before it
                            // becomes the large preview.
                            if (preview != null && (preview.length > 0 && DocumentTextUtils.detectImageExtension(preview) != null)) {

                                attachment.largeDataPreview = preview;
                            }
                        }

                        // A small preview is generated only when none came in "sid" and a large
                        // preview exists, whether supplied or derived.
                        if (attachment.smallDataPreview == null && attachment.largeDataPreview != null) {

                            JSInterface.ImageThumbnailer thumbnailer = DocumentTextUtils.imageThumbnailer;

                            if (thumbnailer != null) {

                                try {
                                    byte[] scaled = thumbnailer.makeThumbnail(attachment.largeDataPreview);

                                    if (scaled != null && (scaled.length > 0 && DocumentTextUtils.detectImageExtension(scaled) != null)) {

                                        attachment.smallDataPreview = scaled;
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        }

                        // With a description "Report", author "Team" and pages "3", the
                        // description becomes "Report, Team, 3 Seiten". With one page the suffix
                        // is " Seite". An author already contained in the description is not
                        // appended again.
                        if (autodetectMetadata) {

                            String metadata = attachment.description;
                            String author = null;
                            String pages = null;

                            if (metadata == null) metadata = "";

                            try {
                                String xml;

                                if (ext.equals("docx") || ext.equals("xlsx") || ext.equals("pptx")) {

                                    byte[] coreXml = DocumentTextUtils.extractZipEntry(binary, new String[] { "docProps/core.xml" });

                                    if (coreXml != null) author = DocumentTextUtils.extractTagText(DocumentTextUtils.decodeText(coreXml), "dc:creator");

                                    byte[] appXml = DocumentTextUtils.extractZipEntry(binary, new String[] { "docProps/app.xml" });

                                    if (appXml != null) {

                                        xml = DocumentTextUtils.decodeText(appXml);

                                        pages = DocumentTextUtils.extractTagText(xml, "Pages");

                                        // Presentations store no Pages element, so Slides is used
                                        // as the count instead.
                                        if (pages == null) pages = DocumentTextUtils.extractTagText(xml, "Slides");
                                    }
                                } else if (ext.equals("odt") || ext.equals("ods") || ext.equals("odp")) {

                                    byte[] metaXml = DocumentTextUtils.extractZipEntry(binary, new String[] { "meta.xml" });

                                    if (metaXml != null) {

                                        xml = DocumentTextUtils.decodeText(metaXml);

                                        author = DocumentTextUtils.extractTagText(xml, "dc:creator");

                                        if (author == null) author = DocumentTextUtils.extractTagText(xml, "meta:initial-creator");

                                        // \Q...\E quotes the attribute name literally. The page
                                        // count is read from the attribute value inside double
                                        // quotes.
                                        Matcher pageMatcher = Pattern.compile("(?is)\\Qmeta:page-count\\E\\s*=\\s*\"([^\"]*)\"").matcher(xml);

                                        pages = pageMatcher.find() ? pageMatcher.group(1) : null;
                                    }
                                }
                            } catch (Exception e) {
                            }

                            if (author != null && author.length() > 0 && metadata.indexOf(author) < 0) {

                                metadata = (metadata.length() > 0 ? metadata + ", " : metadata) + author;
                            }

                            if (pages != null) {

                                try {
                                    // The value is trimmed before parsing. Non-numeric, zero or
                                    // negative counts add nothing.
                                    int n = Integer.parseInt(pages.trim());

                                    if (n > 0) {

                                        metadata = (metadata.length() > 0 ? metadata + ", " : metadata) + n + (n == 1 ? " Seite" : " Seiten");
                                    }
                                } catch (NumberFormatException nf) {}
                            }

                            attachment.description = metadata;
                        }
                    }
                }

                int contentId = -1;

                // With "up" set, an existing record is matched first by a non-empty "uri" and then
                // by name and data type. Without it a new record is always inserted.
                if (getIntOr(doc, "up", 0) != 0) {

                    if (!attachment.uniqueId.isEmpty()) contentId = dbAccess.findRecordIdByUri(dbConnection, attachment.uniqueId);

                    if (contentId < 0) contentId = dbAccess.findRecordId(dbConnection, attachment.name, attachment.dataType);
                }

                int storedId;

                if (contentId >= 0) {

                    // The found id is assigned before saveSummary so the existing record is
                    // overwritten instead of duplicated.
                    attachment.id = contentId;

                    dbAccess.saveSummary(dbConnection, attachment);

                    storedId = contentId;
                } else {

                    storedId = dbAccess.insertRecord(dbConnection, attachment);
                }

                int targetId = getIntOr(doc, "i", -1);

                // Parsed as contentId < 0 || (targetId >= 0 && ...). A new record is always
                // linked, even to targetId -1. An existing record is linked only to a valid target
                // that the findItemAttachmentId check reports as not yet linked.
                if (contentId < 0 || targetId >= 0 && dbAccess.findItemAttachmentId(dbConnection, targetId, storedId) < 0) {
                    Attachment link = new Attachment();

                    link.itemId = targetId;
                    link.recordId = storedId;

                    dbAccess.insertLink(dbConnection, link);
                }

                // The same undoStep is passed to addUndoStep only when "l" is non-zero; the
                // default is 1.
                if (generateTitle) dbAccess.addUndoStep(dbConnection, undoStep, undoText, undoProperties);

                dbAccess.commitTransaction(dbConnection);
            }
        }

        // undoStep is serialized as a plain number, such as "42", not an object.
        return gson.toJson(undoStep);
    }

    /**
     * Creates a relation template when the name is unknown and returns {"i": id}. An empty name
     * returns -1 without touching the database. An existing name returns its id with nothing
     * changed and no undo step. If beginTransaction fails, "i" carries the negative lookup result.
     */
    public static String createRelationTemplate(DataAccess dbAccess, Connection dbConnection, String templateName, String name, String backRelName, String description, String properties, String undoText, String undoProperties) {

        JsonCodec gson = new JsonCodec();
        JsonObject json = new JsonObject();

        json.addNumber("i", -1);

        if (templateName.isEmpty()) return gson.toJson(json);

        int templateId = dbAccess.findRelationTemplateId(dbConnection, templateName);

        if (templateId < 0 && dbAccess.beginTransaction(dbConnection)) {

            int historyRecord = dbAccess.nextUndoStepId(dbConnection);

            RelationTemplate template = new RelationTemplate();

            template.templateName = templateName;
            template.name = name;
            template.backRelName = backRelName;
            template.description = description;
            template.properties = properties;

            templateId = dbAccess.insertRelationTemplate(dbConnection, template);

            dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
            dbAccess.commitTransaction(dbConnection);
        }

        json.addNumber("i", templateId);

        return gson.toJson(json);
    }

    /**
     * Undoes (or redoes) at most steps steps and stops at the first that cannot be applied.
     * stepProperties receives the properties of each step applied, and the last are returned. With
     * steps <= 0, properties is returned unchanged.
     */
    public static String applyUndoRedoSteps(DataAccess dbAccess, Connection dbConnection, boolean undo, int steps, String properties) {

        JsonCodec gson = new JsonCodec();
        // The one-element array serves as an out parameter that undo or redo fills with the
        // properties of the step just applied.
        String[] stepProperties = new String[1];

        if (dbAccess.beginTransaction(dbConnection)) {

            for (int i = 0; i < steps; i++) {

                if ((undo ? dbAccess.undo(dbConnection, properties, stepProperties) : dbAccess.redo(dbConnection, properties, stepProperties))) {

                    properties = stepProperties[0];

                    continue;
                }

                break;
            }

            // The transaction is committed even when no step could be applied.
            dbAccess.commitTransaction(dbConnection);
        }

        // The final properties string is returned as a JSON string literal, so quotes and
        // backslashes in it come back escaped.
        return gson.toJson(properties);
    }

    /**
     * Sets properties on many items as a single undoable change. The lists must be non-empty and
     * of equal length, or nothing happens. Each item goes through updateDocument with historize
     * false, so it joins this one transaction and this one undo step.
     */
    public static void updateDocumentsBatch(DataAccess dbAccess, Connection dbConnection, ArrayList itemIds, ArrayList properties, String undoText, String undoProperties) {

        if (itemIds.size() <= 0 || itemIds.size() != properties.size()) return;

        if (!dbAccess.beginTransaction(dbConnection)) return;

        int historyRecord = dbAccess.nextUndoStepId(dbConnection);

        for (int i = 0; i < itemIds.size(); i++) {

            // All other fields are passed as null, -1 or "" so they count as unchanged. Id -1
            // together with empty HTML skips the attachment step. Elements must be Integer and
            // String respectively.
            updateDocument(dbAccess, dbConnection, (int) itemIds.get(i), null, null, null, null, -1, (String) properties.get(i), null, null, -1, "", "", "", "", "", "", false);
        }

        dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
        dbAccess.commitTransaction(dbConnection);
    }

    /**
     * Only the name is compared and stored. undoText and undoProperties go to addUndoStep only when
     * the name changed and records exist.
     */
    public static String renameRelationTemplate(DataAccess dbAccess, Connection dbConnection, int templateId, String templateName, String undoText, String undoProperties) {

        boolean modified = false;

        if (templateId >= 0) {

            RelationTemplate template = dbAccess.findRelationTemplate(dbConnection, templateId);
            if (template != null) {

                // An identical name writes nothing and returns "0".
                if (templateName != null && templateName.compareTo(template.templateName) != 0) {

                    modified = true;
                    template.templateName = templateName;
                }

                // If beginTransaction fails, the rename stays in memory only and "1" is still
                // returned.
                if (modified && dbAccess.beginTransaction(dbConnection)) {

                    int historyRecord = dbAccess.nextUndoStepId(dbConnection);

                    dbAccess.updateRelationTemplate(dbConnection, template);
                    dbAccess.addUndoStep(dbConnection, historyRecord, undoText, undoProperties);
                    dbAccess.commitTransaction(dbConnection);
                }
            }
        }

        return modified ? "1" : "0";
    }

    /**
     * Returns {"r":0} when listLearnProgress returns null, and otherwise {"r":1,"p":[...]}. A "c"
     * object {"n","r"} taken from countReviewedCards is added when inputValue is non-empty and a
     * result comes back.
     */
    public static String listWithScale(DataAccess dbAccess, Connection dbConnection, String inputValue) {

        JsonCodec gson = new JsonCodec();
        List list = dbAccess.listLearnProgress(dbConnection);

        if (list == null) {

            JsonObject result = new JsonObject();

            result.addNumber("r", 0);

            return gson.toJson(result);
        }

        JsonObject result = new JsonObject();

        result.addNumber("r", 1);

        result.add("p", gson.toJsonTree(list, list.getClass()));

        if (inputValue != null && inputValue.length() > 0) {

            double inputDouble = 0.0;

            try {
                // An unparsable value is queried as 0.0 rather than rejected.
                inputDouble = Double.parseDouble(inputValue);
            } catch (NumberFormatException e) {}

            int[] resultRecord = dbAccess.countReviewedCards(dbConnection, inputDouble);

            if (resultRecord != null) {

                JsonObject active = new JsonObject();

                active.addNumber("n", resultRecord[0]);
                active.addNumber("r", resultRecord[1]);

                result.add("c", active);
            }
        }

        return gson.toJson(result);
    }

    /**
     * Reads "scalefact" as a double. It falls back to 1.0 when the key is missing, getAsString
     * yields null, or the text does not parse, so "1.5" gives 1.5 and "x" gives 1.0.
     */
    public static double getScaleFactor(JsonObject json) {

        if (json.members.containsKey("scalefact")) {

            String value = json.getMember("scalefact").getAsString();

            if (value != null) {

                try {

                    return Double.parseDouble(value);
                } catch (NumberFormatException e) {

                    return 1.0;
                }
            }
        }

        return 1.0;
    }

    /**
     * Collects the elements of the array under key whose string form parses as an int, in order.
     * Values "1", "x" and "7" give [1, 7], and a missing array gives an empty list.
     */
    public static ArrayList getIntList(JsonObject json, String key) {

        ArrayList list = new ArrayList<>();
        ArrayValue array = json.getArray(key);

        if (array != null) {

            for (int i = 0; i < array.elements.size(); i++) {

                String value = array.get(i).getAsString();

                if (value != null) {

                    int intValue;

                    try {

                        intValue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {

                        continue;
                    }

                    list.add(intValue);
                }
            }
        }

        return list;
    }

    /**
     * The member under key holds JSON array text, which is parsed a second time here. Each integer
     * becomes a map key with value 1, so duplicates collapse. "[\"4\",\"4\",\"a\"]" gives {4=1}.
     */
    public static HashMap getIntSet(JsonObject json, String key) {

        HashMap map = new HashMap<>();
        String inputMembers = getStringOr(json, key, "");

        if (!inputMembers.isEmpty()) {
            JsonCodec gson = new JsonCodec();
            ArrayValue array = gson.fromJson(inputMembers, TypeToken.get(ArrayValue.class));

            if (array != null) {

                for (int i = 0; i < array.elements.size(); i++) {

                    String value = array.get(i).getAsString();
                    int intValue;

                    try {

                        // A null string also lands in the catch, because Integer.parseInt(null)
                        // throws NumberFormatException.
                        intValue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {

                        continue;
                    }

                    map.put(intValue, 1);
                }
            }
        }

        return map;
    }

    /**
     * Returns the member as an int, or defaultValue when the key is absent, getAsString yields
     * null, or the text is not an integer. "12" gives 12, while "1.0" gives the default.
     */
    public static int getIntOr(JsonObject json, String key, int defaultValue) {

        if (json.members.containsKey(key)) {

            String value = json.getMember(key).getAsString();

            if (value != null) {

                try {

                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {

                    return defaultValue;
                }
            }
        }

        return defaultValue;
    }

    /**
     * Boxes primitive types given as a Kotlin KClass, matching on the name of the underlying Java
     * class. The cast requires a KClass that is also a ClassBasedDeclarationContainer.
     * Non-primitive classes are returned as they are.
     */
    public static final Class boxedTypeOf(KClass typeProvider) {

        Class codeType = ((ClassBasedDeclarationContainer) typeProvider).getJClass();

        if (codeType.isPrimitive()) {

            switch (codeType.getName()) {

                case "int":
                    return Integer.class;
                case "float":
                    return Float.class;
                case "byte":
                    return Byte.class;
                case "double":
                    return Double.class;
                case "long":
                    return Long.class;
                case "char":
                    return Character.class;
                case "boolean":
                    return Boolean.class;
                case "short":
                    return Short.class;
                case "void":
                    return Void.class;
            }
        }

        return codeType;
    }

    public static HashMap defaults;
    /**
     * The map is created on the first call with one entry under "_database_id". Later calls return
     * the same map, so changes callers make to it persist.
     */
    public static HashMap getDefaultParams() {

        if (defaults == null) {

            defaults = new HashMap();

            defaults.put("_database_id", "6763dae4-0038-47ea-aac5-348b5d8730ca");
        }

        return defaults;
    }

    /**
     * Collects the string forms of the array elements under key and skips those whose getAsString
     * yields null. A missing array gives an empty list.
     */
    public static ArrayList getStringList(JsonObject json, String key) {

        ArrayList list = new ArrayList<>();
        ArrayValue array = json.getArray(key);

        if (array != null) {

            for (int i = 0; i < array.elements.size(); i++) {

                String value = array.get(i).getAsString();

                if (value != null) {

                    list.add(value);
                }
            }
        }

        return list;
    }

    public static HashMap extras;

    public static HashMap properties;

    public static KnowledgeBaseApi instance;
}
