/*
 * Converts java.sql.Date values to and from JSON strings in a pattern of month abbreviation, day
 * and four-digit year, with JSON null mapped to null in both directions. FACTORY hands out a fresh
 * adapter only for the java.sql.Date raw type and returns null for any other type.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class SqlDateTypeAdapter extends TypeAdapter {
    /**
     * SimpleDateFormat keeps mutable state, so read and write use it only while holding this
     * adapter's lock.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    public static final GsonAdapterFactory FACTORY = new GsonAdapterFactory() {
        @Override
        public final <T> TypeAdapter<T> create(Gson mapper, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Date.class) {
                return (TypeAdapter<T>) new SqlDateTypeAdapter(0);
            }
            return null;
        }
    };

    private SqlDateTypeAdapter() {
    }

    /**
     * Ignores its argument and runs the private constructor; FACTORY creates instances through
     * this constructor.
     */
    public SqlDateTypeAdapter(int unused) {
        this();
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            String text = reader.nextString();
            Date date;
            synchronized(this) {
                // The zone is restored in finally, which leaves the shared formatter unchanged
                // whether parsing succeeds or throws.
                TimeZone originalZone = this.dateFormat.getTimeZone();

                try {
                    java.util.Date parsed = this.dateFormat.parse(text);
                    // Only the millisecond value carries over into the java.sql.Date.
                    date = new Date(parsed.getTime());
                } catch (ParseException e) {
                    // Unparseable text becomes a JsonSyntaxException that names the text and the
                    // reader's JSON path.
                    throw new JsonSyntaxException("Failed parsing '" + text + "' as SQL Date; at path " + reader.getPath(), e);
                } finally {
                    this.dateFormat.setTimeZone(originalZone);
                }
            }
            return date;
        }
    }

    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        Date date = (Date) value;
        String formatted;
        if (date == null) {
            writer.nullValue();
        } else {
            synchronized(this) {
                formatted = this.dateFormat.format(date);
            }

            writer.value(formatted);
        }
    }
}
