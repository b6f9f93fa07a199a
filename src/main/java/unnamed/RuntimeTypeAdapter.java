/*
 * Gson adapter that reads with a fixed delegate but, when writing, may switch to the adapter for
 * the value's runtime class. The switch is considered only for a non-null value whose declared
 * type is a plain class, a type variable, or a wildcard bounded by one of those. The runtime
 * class's adapter is preferred, except when it is only reflective and the declared adapter, once
 * its serialization delegates are unwrapped, is not.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.SerializationDelegatingTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    public final Type declaredType;
    public final Gson gson;
    public final TypeAdapter<T> delegate;

    public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.declaredType = type;
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        return this.delegate.read(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        Type type = this.declaredType;
        Type reflectionType = type;
        // Null values and parameterized or array declared types keep the declared type, so the
        // delegate writes them.
        if (value != null) {
            Type declaredType = type;
            if (declaredType instanceof WildcardType)
                declaredType = ((WildcardType) declaredType).getUpperBounds()[0];
            if (declaredType instanceof Class || declaredType instanceof TypeVariable)
                reflectionType = value.getClass();
        }
        TypeAdapter chosen = this.delegate;
        // Class objects are compared by identity. A declared String holding a String keeps the
        // delegate with no lookup, while a declared Object holding a String switches to String's
        // adapter.
        if (reflectionType != type) {
            TypeToken token = TypeToken.get(reflectionType);
            TypeAdapter runtimeAdapter = this.gson.getAdapter(token);
            if (runtimeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter) {
                // Unwrap the declared adapter; keep it unless it is also reflective
                TypeAdapter current;
                TypeAdapter next;
                // Follows the delegate chain until it reaches an adapter that does not delegate or
                // one that returns itself, so a self-reference cannot loop forever.
                for (current = chosen; current instanceof SerializationDelegatingTypeAdapter; current = next) {
                    next = ((SerializationDelegatingTypeAdapter) current).getSerializationDelegate();
                    if (next == current) {
                        break;
                    }
                }
                // A custom declared adapter beats a merely reflective runtime one. If both are
                // reflective, the runtime adapter is used so that subclass fields are written.
                if (current instanceof ReflectiveTypeAdapterFactory.Adapter) {
                    chosen = runtimeAdapter;
                }
            } else {
                chosen = runtimeAdapter;
            }
        }
        chosen.write(jsonWriter, value);
    }
}
