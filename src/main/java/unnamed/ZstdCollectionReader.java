/*
 * Reads a zipped flashcard collection. The constructor builds a map from media file names to index
 * strings, taken either from a JSON object or from a binary protobuf list that may be
 * zstd-compressed. A caller assigns database, calls loadNewSchema or loadOldSchema to fill
 * noteTypes and deckNames, and then calls forEachNote or countNotes. Protobuf bytes are split by
 * decodeFields and readVarint. Zip entries and decompressed data are copied through copyLimited,
 * which caps them at MAX_BYTES. If the zstd native library fails to load, the error surfaces as
 * ZstdUnavailableException; problems reading the media list go into messages instead of being
 * thrown.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZstdCollectionReader {
    /** Upper bound for any entry read and for any decompressed payload. */
    private static final long MAX_BYTES = 52428800L;

    /** Free space below which a copy into a probed location is aborted. */
    private static final long MIN_FREE_STORAGE_BYTES = 52428800L;

    public final ZipFile zipFile;
    /**
     * Maps each media file name to the index string it is stored under. Empty when the media entry
     * is missing, blank or starts with "[", and may hold only a prefix of entries if reading
     * failed partway.
     */
    public final HashMap<String, String> mediaNames;
    /**
     * Not assigned in this class; it must be set before any query method runs, since each one
     * dereferences it.
     */
    public SQLiteDatabase database;
    /**
     * Keyed by note type id; LinkedHashMap keeps iteration in the order the rows or JSON keys were
     * loaded.
     */
    public final LinkedHashMap<Long, NoteType> noteTypes = new LinkedHashMap<>();
    public final LinkedHashMap<Long, String> deckNames = new LinkedHashMap<>();
    /**
     * Collects non-fatal problems; the constructor adds one when the media list cannot be read.
     */
    public final ArrayList<String> messages = new ArrayList<>();
    public long created;
    public boolean newSchema;

    public ZstdCollectionReader(ZipFile zipFile) {
        this.zipFile = zipFile;
        HashMap<String, String> names = new HashMap<>();
        try {
            ZipEntry entry = zipFile.getEntry("media");
            if (entry != null) {
                byte[] mediaData = readEntry(entry);
                String mediaText = new String(mediaData, "UTF-8").trim();
                if (!mediaText.isEmpty()) {
                    // In the JSON form the keys are indices and the values are names, so the map
                    // is inverted: {"0":"a.jpg"} gives a.jpg -> "0".
                    if (mediaText.startsWith("{")) {
                        JSONObject mediaMap = new JSONObject(mediaText);
                        Iterator<String> keys = mediaMap.keys();
                        while (keys.hasNext()) {
                            String index = keys.next();
                            names.put(mediaMap.getString(index), index);
                        }
                    } else if (!mediaText.startsWith("[")) {
                        // binary media list, possibly zstd-compressed
                        byte[] outer = isZstd(mediaData, mediaData.length) ? decompress("media", mediaData) : mediaData;
                        // Counts only outer field-1 entries with byte payloads, so the n-th such
                        // entry gets index n even when it has no inner name.
                        int index = 0;
                        for (Object[] field : decodeFields(outer)) {
                            if ((Integer) field[0] == 1 && field[1] instanceof byte[]) {
                                for (Object[] part : decodeFields((byte[]) field[1])) {
                                    if ((Integer) part[0] == 1 && part[1] instanceof byte[]) {
                                        names.put(new String((byte[]) part[1], "UTF-8"), String.valueOf(index));
                                        // Only the first inner field 1 is taken as the file name.
                                        break;
                                    }
                                }
                                index++;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable also covers size-limit and zstd load failures; names added before
            // the failure are kept because names is assigned below either way.
            messages.add("Media list unreadable: " + t);
        }
        mediaNames = names;
    }

    /**
     * Builds one Note per row in id order and hands it to the visitor; a VisitException from the
     * visitor ends the loop, and the cursor is still closed.
     */
    public final void forEachNote(NoteVisitor visitor) throws VisitException {
        Cursor c = database.rawQuery("SELECT id, mid, tags, flds FROM notes ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                Note note = new Note();
                note.id = c.getLong(0);
                note.noteTypeId = c.getLong(1);
                ArrayList<String> tags = new ArrayList<>();
                // Trimming and skipping empty pieces make a blank tags column give an empty list
                // instead of [""].
                for (String tag : getStringColumn(c, 2).trim().split("\\s+")) {
                    if (!tag.isEmpty()) {
                        tags.add(tag);
                    }
                }
                note.tags = tags;
                // fields are separated by U+001F; trailing empty fields are kept
                String flds = getStringColumn(c, 3);
                ArrayList<String> fields = new ArrayList<>();
                int start = 0;
                while (true) {
                    int separator = flds.indexOf("\u001f", start);
                    if (separator < 0) {
                        break;
                    }
                    fields.add(flds.substring(start, separator));
                    start = separator + 1;
                }
                fields.add(flds.substring(start));
                note.fields = fields;
                visitor.onNote(note);
            }
        } finally {
            c.close();
        }
    }

    public final int countNotes() {
        Cursor c = database.rawQuery("SELECT COUNT(*) FROM notes", null);
        try {
            // An empty result yields 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Rejects an entry whose declared size is over the limit, then copies with the same limit,
     * because getSize returns -1 when the size is unknown. That case starts with an 8192-byte
     * buffer.
     */
    public final byte[] readEntry(ZipEntry entry) throws IOException {
        if (entry.getSize() > MAX_BYTES) {
            throw new StorageFullException(MAX_BYTES, entry.getName());
        }
        InputStream stream = zipFile.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(entry.getSize() > 0L ? (int) entry.getSize() : 8192);
            copyLimited(stream, out, MAX_BYTES, entry.getName(), null);
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    /**
     * Loads note types first, then fields, templates and decks. Field and template rows whose ntid
     * is not among the loaded note types are dropped, and ORDER BY ntid, ord appends each type's
     * entries in ordinal order.
     */
    public final void loadNewSchema() {
        Cursor c = database.rawQuery("SELECT id, name, config FROM notetypes", null);
        try {
            while (c.moveToNext()) {
                NoteType notetype = new NoteType();
                notetype.name = getStringColumn(c, 1);
                // a varint field 1 equal to 1 in the config marks the note type
                try {
                    // A config that cannot be decoded leaves isCloze false and the note type is
                    // still added.
                    for (Object[] field : decodeFields(c.isNull(2) ? new byte[0] : c.getBlob(2))) {
                        // For example, a config starting with bytes 08 01 decodes to tag 0x08
                        // (field 1, wire type 0) with value 1, which sets isCloze.
                        if ((Integer) field[0] == 1 && field[1] instanceof Long && (Long) field[1] == 1L) {
                            notetype.isCloze = true;
                        }
                    }
                } catch (Throwable t) {}
                noteTypes.put(c.getLong(0), notetype);
            }
        } finally {
            c.close();
        }
        Cursor fieldCursor = database.rawQuery("SELECT ntid, ord, name FROM fields ORDER BY ntid, ord", null);
        try {
            while (fieldCursor.moveToNext()) {
                NoteType notetype = noteTypes.get(fieldCursor.getLong(0));
                if (notetype != null) {
                    notetype.fields.add(getStringColumn(fieldCursor, 2));
                }
            }
        } finally {
            fieldCursor.close();
        }
        // a failure here loses template markup only
        try {
            // Template rows are read per note type in ord order, so templateNames and cardFormats
            // follow template ordinals.
            Cursor templateCursor = database.rawQuery("SELECT ntid, ord, name, config FROM templates ORDER BY ntid, ord",
                    null);
            try {
                while (templateCursor.moveToNext()) {
                    NoteType notetype = noteTypes.get(templateCursor.getLong(0));
                    if (notetype != null) {
                        // templateNames and cardFormats are appended together so the same index refers to
                        // the same template.
                        notetype.templateNames.add(getStringColumn(templateCursor, 2));
                        // A null config gives {"", ""} through parseTemplateFormats.
                        notetype.cardFormats.add(parseTemplateFormats(templateCursor.isNull(3) ? null : templateCursor.getBlob(3)));
                    }
                }
            } finally {
                templateCursor.close();
            }
        } catch (Throwable t) {}
        Cursor deckCursor = database.rawQuery("SELECT id, name FROM decks", null);
        try {
            while (deckCursor.moveToNext()) {
                deckNames.put(deckCursor.getLong(0), getStringColumn(deckCursor, 1).replace("\u001f", "::"));
            }
        } finally {
            deckCursor.close();
        }
    }

    /**
     * Reads the models and decks JSON from the single col row, treating a missing row or empty
     * text as {}. Malformed JSON throws JSONException, and a non-numeric id throws
     * NumberFormatException from Long.parseLong.
     */
    public final void loadOldSchema() throws JSONException {
        String modelsJson;
        String decksJson;
        Cursor c = database.rawQuery("SELECT models, decks FROM col", null);
        try {
            if (c.moveToFirst()) {
                modelsJson = getStringColumn(c, 0);
                decksJson = getStringColumn(c, 1);
            } else {
                modelsJson = "{}";
                decksJson = "{}";
            }
        } finally {
            c.close();
        }
        JSONObject models = new JSONObject(modelsJson.isEmpty() ? "{}" : modelsJson);
        Iterator<String> modelIds = models.keys();
        while (modelIds.hasNext()) {
            String id = modelIds.next();
            JSONObject model = models.getJSONObject(id);
            NoteType notetype = new NoteType();
            notetype.name = model.optString("name", "Note type");
            // Model type 1 sets the same isCloze flag that loadNewSchema derives from the protobuf
            // config.
            notetype.isCloze = model.optInt("type", 0) == 1;
            // sortedObjects orders by "ord", so fields and templates follow their ordinals
            // whatever their order in the array.
            for (JSONObject field : sortedObjects(model.optJSONArray("flds"))) {
                notetype.fields.add(field.optString("name", ""));
            }
            for (JSONObject template : sortedObjects(model.optJSONArray("tmpls"))) {
                String[] formats = new String[2];
                notetype.templateNames.add(template.optString("name", ""));
                formats[0] = template.optString("qfmt", "");
                formats[1] = template.optString("afmt", "");
                notetype.cardFormats.add(formats);
            }
            noteTypes.put(Long.parseLong(id), notetype);
        }
        JSONObject deckValues = new JSONObject(decksJson.isEmpty() ? "{}" : decksJson);
        Iterator<String> deckIds = deckValues.keys();
        while (deckIds.hasNext()) {
            String id = deckIds.next();
            deckNames.put(Long.parseLong(id), deckValues.getJSONObject(id).optString("name", "Deck"));
        }
    }

    // Template config: field 1 = qfmt, field 2 = afmt.
    public static String[] parseTemplateFormats(byte[] data) {
        // Fields that are absent stay "". A decode error is swallowed, so any format already
        // decoded is kept.
        String[] out = {"", ""};
        try {
            for (Object[] field : decodeFields(data == null ? new byte[0] : data)) {
                int number = (Integer) field[0];
                if ((number == 1 || number == 2) && field[1] instanceof byte[]) {
                    out[number - 1] = new String((byte[]) field[1], "UTF-8");
                }
            }
        } catch (Throwable t) {}
        return out;
    }

    /**
     * A SQL NULL gives "", a blob is decoded as UTF-8 ("" if that fails), and other column types
     * go through getString.
     */
    public static String getStringColumn(Cursor c, int column) {
        if (!c.isNull(column)) {
            if (c.getType(column) == Cursor.FIELD_TYPE_BLOB) {
                try {
                    return new String(c.getBlob(column), "UTF-8");
                } catch (Throwable t) {
                    return "";
                }
            }
            return c.getString(column);
        }
        return "";
    }

    // zstd frame magic 28 B5 2F FD
    public static boolean isZstd(byte[] data, int length) {
        // Arrays shorter than four bytes are never treated as zstd.
        return length >= 4
                && (data[0] & 0xff) == 0x28
                && (data[1] & 0xff) == 0xB5
                && (data[2] & 0xff) == 0x2F
                && (data[3] & 0xff) == 0xFD;
    }

    /** Splits a protobuf message into {field number, value} pairs; fixed-width values are skipped. */
    public static ArrayList<Object[]> decodeFields(byte[] proto) {
        // Each tag varint holds the field number in tag >> 3 and the wire type in tag & 7. For
        // example, bytes 0A 03 61 62 63 give tag 0x0A (field 1, wire 2), length 3, value "abc".
        // Wire types 1 and 5 are skipped with an empty byte array; types 3, 4, 6 and 7 stop
        // decoding and return the fields read so far.
        ArrayList<Object[]> fields = new ArrayList<>();
        int i = 0;
        while (i < proto.length) {
            long[] tag = readVarint(proto, i);
            i = (int) tag[1];
            int number = (int) (tag[0] >> 3);
            int wire = (int) (tag[0] & 7L);
            Object value;
            if (wire == 0) {
                long[] varint = readVarint(proto, i);
                i = (int) varint[1];
                value = varint[0];
            } else if (wire == 2) {
                long[] length = readVarint(proto, i);
                int begin = (int) length[1];
                // The end is clamped to the array, so a declared length past the end yields a
                // shorter value instead of an exception.
                i = (int) Math.min(proto.length, begin + length[0]);
                int size = Math.max(0, i - begin);
                byte[] bytes = new byte[size];
                System.arraycopy(proto, begin, bytes, 0, size);
                value = bytes;
            } else if (wire == 1) {
                // i may move past the end here; the loop condition then stops decoding.
                i += 8;
                value = new byte[0];
            } else {
                if (wire != 5) {
                    return fields;
                }
                i += 4;
                value = new byte[0];
            }
            fields.add(new Object[]{number, value});
        }
        return fields;
    }

    /** Returns {value, position after the varint}. */
    public static long[] readVarint(byte[] proto, int position) {
        // Little-endian base 128: bytes AC 02 give 0x2C | (0x02 << 7) = 300 and position + 2. If
        // the input ends mid-varint, the partial value is returned with the position equal to the
        // array length.
        long value = 0L;
        int shift = 0;
        while (position < proto.length) {
            byte next = proto[position];
            position++;
            value |= (long) (next & 0x7f) << shift;
            if ((next & 0x80) == 0) {
                return new long[]{value, position};
            }
            shift += 7;
        }
        return new long[]{value, position};
    }

    public static ArrayList<JSONObject> sortedObjects(JSONArray array) {
        ArrayList<JSONObject> objects = new ArrayList<>();
        if (array != null) {
            for (int j = 0; j < array.length(); j++) {
                JSONObject object = array.optJSONObject(j);
                if (object != null) {
                    objects.add(object);
                }
            }
        }
        // Collections.sort is stable, so objects with equal or missing ord (treated as 0) keep
        // their array order.
        Collections.sort(objects, new OrdComparator());
        return objects;
    }

    /**
     * Copies until read returns 0 or less. When the running total passes limit, it throws
     * StorageFullException with the limit before writing that chunk. A LinkageError raised while
     * reading, for example from the native zstd code, is rethrown as ZstdUnavailableException.
     */
    public static void copyLimited(InputStream source, OutputStream target, long limit, String what, File storageProbe)
            throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0L;
        int since = 0;
        try {
            while (true) {
                int n = source.read(buffer);
                if (n <= 0) {
                    return;
                }
                total += n;
                if (total > limit) {
                    break;
                }
                target.write(buffer, 0, n);
                // re-check free space every 1024 chunks
                if (storageProbe != null) {
                    since++;
                    // With 64 KiB chunks, free space is checked at most every 1024 × 64 KiB = 64
                    // MiB written; falling below MIN_FREE_STORAGE_BYTES throws with size -1.
                    if (since % 1024 == 0 && storageProbe.getUsableSpace() < MIN_FREE_STORAGE_BYTES) {
                        throw new StorageFullException(-1L, what);
                    }
                }
            }
            throw new StorageFullException(limit, what);
        } catch (LinkageError e) {
            throw new ZstdUnavailableException(e);
        }
    }

    public static byte[] decompress(String name, byte[] data) throws IOException {
        InputStream stream = openZstd(new ByteArrayInputStream(data));
        try {
            // The initial capacity is three times the compressed size, at least 1024 and at most
            // MAX_BYTES; 10000 compressed bytes start a 30000-byte buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(MAX_BYTES,
                    Math.max(1024L, data.length * 3L)));
            copyLimited(stream, out, MAX_BYTES, name, null);
            return out.toByteArray();
        } catch (LinkageError e) {
            throw new ZstdUnavailableException(e);
        } finally {
            stream.close();
        }
    }

    /** Opens a zstd stream; a missing or incompatible native library surfaces as an IOException. */
    public static InputStream openZstd(InputStream input) {
        // Constructing by reflection makes a class or native load failure arrive as an exception
        // caught below. Using getCause unwraps the InvocationTargetException that reflection wraps
        // around constructor errors.
        try {
            // touching the class first makes a load failure land in the catch below
            ZstdInputStream.recommendedDInSize();
            return (InputStream) ZstdInputStream.class.getConstructor(InputStream.class).newInstance(input);
        } catch (Throwable t) {
            throw sneakyThrow(new ZstdUnavailableException(t.getCause() != null ? t.getCause() : t));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class ZstdUnavailableException extends IOException {
        public ZstdUnavailableException(Throwable cause) {
            super("zstd unavailable: " + cause);
        }
    }

    /**
     * Defaults describe a note type before any column or JSON value is applied: name "Note type",
     * no fields or templates, not cloze.
     */
    public static final class NoteType {
        public String name = "Note type";
        public final ArrayList<String> fields = new ArrayList<>();
        public final ArrayList<String> templateNames = new ArrayList<>();
        /**
         * Parallel to templateNames; each entry is {qfmt, afmt}.
         */
        public final ArrayList<String[]> cardFormats = new ArrayList<>();
        public boolean isCloze = false;
    }

    public static final class OrdComparator implements Comparator<JSONObject> {
        @Override
        public final int compare(JSONObject a, JSONObject b) {
            // A missing "ord" counts as 0.
            return Integer.compare(a.optInt("ord", 0), b.optInt("ord", 0));
        }
    }

    public static final class Note {
        public long id;
        public long noteTypeId;
        public ArrayList<String> tags;
        /**
         * Field values in ordinal order as split from the flds column.
         */
        public ArrayList<String> fields;
    }

    public interface NoteVisitor {
        /**
         * Called once per note in id order; throwing VisitException ends forEachNote.
         */
        void onNote(Note note) throws VisitException;
    }

    public static final class Card {
        public long id;
        public long noteId;
        public int ord;
        public int type;
        public long queue;
        public long due;
        public long interval;
        public long factor;
        public int reps;
        public int lapses;
        public long deckId;
        public String data;
        public long lastReview;
    }

    public static final class RevLog {
        public long id;
        public long cardId;
        public int type;
        public long ease;
        public long interval;
        public long lastInterval;
        public long factor;
        public long time;
    }
}
