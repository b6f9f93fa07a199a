/*
 * Reads and writes LocalDateTime, OffsetTime or OffsetDateTime as JSON objects whose parts are
 * handled by two delegate adapters. The type byte picks the shape: 0 is {date, time}, 1 is {time,
 * offset}, and any other value is {dateTime, offset}, including the 2 set by the two-argument
 * constructor. Which delegate serves which part depends on the shape, so the order of constructor
 * arguments matters.
 */
package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public final class TimeTypeAdapter extends TypeAdapter {
    /**
     * Fixed at construction; read and write branch on it in the same way.
     */
    public final byte type;
    public final TypeAdapter secondAdapter;
    public final TypeAdapter firstAdapter;

    /**
     * Builds the OffsetDateTime form. The offset adapter goes into firstAdapter and the date-time
     * adapter into secondAdapter, matching the default branches.
     */
    public TimeTypeAdapter(TypeAdapter dateTimeAdapter, TypeAdapter offsetAdapter) {
        this.type = 2;
        this.secondAdapter = dateTimeAdapter;
        this.firstAdapter = offsetAdapter;
    }

    /**
     * For type 0 the first adapter handles date and the second handles time. For type 1 the first
     * handles time and the second handles offset.
     */
    public TimeTypeAdapter(TypeAdapter firstAdapter, TypeAdapter secondAdapter, byte type) {
        this.type = type;
        this.firstAdapter = firstAdapter;
        this.secondAdapter = secondAdapter;
    }

    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        byte kind = this.type;
        TypeAdapter firstAdapter = this.firstAdapter;
        TypeAdapter secondAdapter = this.secondAdapter;
        // Fields are read until the closing brace, so they may arrive in any order.
        JsonToken endObject = JsonToken.END_OBJECT;
        switch (kind) {
            case 0: {
                jsonReader.beginObject();
                LocalTime localTime = null;
                LocalDate localDate = null;
                // A repeated field name overwrites the earlier value, and unknown names are
                // skipped whole with skipValue.
                while (jsonReader.peek() != endObject) {
                    String name = jsonReader.nextName();
                    if (name.equals("date")) {
                        localDate = (LocalDate) firstAdapter.read(jsonReader);
                    } else if (name.equals("time")) {
                        localTime = (LocalTime) secondAdapter.read(jsonReader);
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                // Fields still null at this point are passed to JsonChecks.requireField together
                // with their JSON names and the reader.
                JsonChecks.requireField(localDate, "date", jsonReader);
                JsonChecks.requireField(localTime, "time", jsonReader);
                return LocalDateTime.of(localDate, localTime);
            }
            // Same loop for OffsetTime; here firstAdapter reads time and secondAdapter reads
            // offset.
            case 1: {
                jsonReader.beginObject();
                LocalTime localTime = null;
                ZoneOffset zoneOffset = null;
                while (jsonReader.peek() != endObject) {
                    String name = jsonReader.nextName();
                    if (name.equals("offset")) {
                        zoneOffset = (ZoneOffset) secondAdapter.read(jsonReader);
                    } else if (name.equals("time")) {
                        localTime = (LocalTime) firstAdapter.read(jsonReader);
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                JsonChecks.requireField(localTime, "time", jsonReader);
                JsonChecks.requireField(zoneOffset, "offset", jsonReader);
                return OffsetTime.of(localTime, zoneOffset);
            }
            // Every type other than 0 and 1 lands here. offset comes from firstAdapter and
            // dateTime from secondAdapter.
            default: {
                jsonReader.beginObject();
                LocalDateTime localDateTime = null;
                ZoneOffset zoneOffset = null;
                while (jsonReader.peek() != endObject) {
                    String name = jsonReader.nextName();
                    if (name.equals("offset")) {
                        zoneOffset = (ZoneOffset) firstAdapter.read(jsonReader);
                    } else if (name.equals("dateTime")) {
                        localDateTime = (LocalDateTime) secondAdapter.read(jsonReader);
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
                JsonChecks.requireField(localDateTime, "dateTime", jsonReader);
                JsonChecks.requireField(zoneOffset, "offset", jsonReader);
                return OffsetDateTime.of(localDateTime, zoneOffset);
            }
        }
    }

    /**
     * Writes keys in a fixed order per shape: date before time, time before offset, and dateTime
     * before offset. Reading does not depend on that order.
     */
    @Override
    public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
        byte kind = this.type;
        TypeAdapter firstAdapter = this.firstAdapter;
        TypeAdapter secondAdapter = this.secondAdapter;
        switch (kind) {
            case 0:
                LocalDateTime localDateTime = (LocalDateTime) obj;
                jsonWriter.beginObject();
                jsonWriter.name("date");
                // toLocalDate and toLocalTime split the value so that each half goes to its own
                // delegate.
                firstAdapter.write(jsonWriter, localDateTime.toLocalDate());
                jsonWriter.name("time");
                secondAdapter.write(jsonWriter, localDateTime.toLocalTime());
                jsonWriter.endObject();
                return;
            case 1:
                OffsetTime offsetTime = (OffsetTime) obj;
                jsonWriter.beginObject();
                jsonWriter.name("time");
                firstAdapter.write(jsonWriter, offsetTime.toLocalTime());
                jsonWriter.name("offset");
                secondAdapter.write(jsonWriter, offsetTime.getOffset());
                jsonWriter.endObject();
                return;
            default:
                OffsetDateTime offsetDateTime = (OffsetDateTime) obj;
                jsonWriter.beginObject();
                jsonWriter.name("dateTime");
                // dateTime goes through secondAdapter and offset through firstAdapter, mirroring
                // the default read branch.
                secondAdapter.write(jsonWriter, offsetDateTime.toLocalDateTime());
                jsonWriter.name("offset");
                firstAdapter.write(jsonWriter, offsetDateTime.getOffset());
                jsonWriter.endObject();
                return;
        }
    }
}
