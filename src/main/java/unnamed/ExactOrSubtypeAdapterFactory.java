/*
 * Hands back one fixed TypeAdapter whenever the requested raw type is one of two configured
 * classes and null for any other type; toString names both classes and the adapter.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public final class ExactOrSubtypeAdapterFactory implements GsonAdapterFactory {
    public final Class exactType;
    public final Class superType;
    public final TypeAdapter typeAdapter;

    public ExactOrSubtypeAdapterFactory(Class exactType, Class superType, TypeAdapter typeAdapter) {
        this.exactType = exactType;
        this.superType = superType;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Class<? super T> cls = typeToken.getRawType();
        // The test is class identity, not assignability, so a subclass of superType that is
        // neither class gets null.
        if (cls == this.exactType || cls == this.superType) {
            return this.typeAdapter;
        }
        return null;
    }

    @Override
    public final String toString() {
        return "Factory[type=" + this.superType.getName() + "+" + this.exactType.getName() + ",adapter=" + this.typeAdapter + "]";
    }
}
