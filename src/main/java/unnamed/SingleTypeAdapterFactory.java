/*
 * Gson factory in which the type byte picks which raw type it answers for and how the stored value
 * is used. With 0 the value serves as the NumberTypeAdapter for Number, with 1 it becomes the
 * ToNumberStrategy behind an Object adapter, and with any other byte it is the adapter for
 * Calendar and GregorianCalendar. Any other requested type gets null, so Gson tries other
 * factories.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.ToNumberStrategy;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ObjectTypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class SingleTypeAdapterFactory implements GsonAdapterFactory {
    public final byte type;
    public final Object value;

    public SingleTypeAdapterFactory(Object value, byte type) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final TypeAdapter create(Gson gson, TypeToken typeToken) {
        switch (this.type) {
            default:
                return (typeToken.getRawType() == Calendar.class || typeToken.getRawType() == GregorianCalendar.class) ? (TypeAdapter) this.value : null;
            case 1:
                return (typeToken.getRawType() == Object.class) ? ObjectTypeAdapter.getFactory((ToNumberStrategy) this.value).create(gson, typeToken) : null;
            // case 0 leaves the switch and reaches the Number check below.
            case 0:
                break;
        }
        return (typeToken.getRawType() == Number.class) ? (NumberTypeAdapter) this.value : null;
    }

    @Override
    public final String toString() {
        // Only type 2 gets a descriptive name; every other byte falls back to Object's default
        // text.
        if (this.type != 2)
            return super.toString();
        return "Factory[type=" + Calendar.class.getName() + "+" + GregorianCalendar.class.getName() + ",adapter=" + this.value + "]";
    }
}
