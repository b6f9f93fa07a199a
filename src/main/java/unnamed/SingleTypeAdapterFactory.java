package unnamed;

import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The type field selects both which raw type matches and which adapter class value must be.
 */
public final class SingleTypeAdapterFactory implements GsonAdapterFactory {
    public final byte type;
    public final Object value;

    public SingleTypeAdapterFactory(Object value, byte type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final TypeAdapter create(JsonCodec gson, TypeToken typeToken) {
        byte b = this.type;
        Object object = this.value;
        // Type 0 matches Number and type 1 matches Object. Any other type matches Calendar or
        // GregorianCalendar. A value of the wrong class throws ClassCastException.
        switch (b) {
            default:
                return (typeToken.rawType == Calendar.class || typeToken.rawType == GregorianCalendar.class) ? (CalendarTypeAdapter) object : null;
            case 1:
                return (typeToken.rawType == Object.class) ? new ObjectTypeAdapter(gson, (ObjectAdapterHolder) object) : null;
            case 0:
                break;
        }
        return (typeToken.rawType == Number.class) ? (NumberTypeAdapter) object : null;
    }

    @Override
    public final String toString() {
        // Only type 2 gets a descriptive string.
        if (this.type != 2)
            return super.toString();
        return "Factory[type=" + Calendar.class.getName() + "+" + GregorianCalendar.class.getName() + ",adapter=" + (CalendarTypeAdapter) this.value + "]";
    }
}
