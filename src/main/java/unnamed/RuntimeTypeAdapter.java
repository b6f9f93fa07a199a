package unnamed;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * On write, switches to the adapter for the value's runtime class when the declared type is a
 * Class, a TypeVariable, or a wildcard bounded by one.
 */
public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    public final Type declaredType;
    public final JsonCodec gson;
    public final TypeAdapter<T> delegate;

    public RuntimeTypeAdapter(JsonCodec gson, TypeAdapter<T> delegate, Type type) {
        this.gson = gson;
        this.delegate = delegate;
        this.declaredType = type;
    }

    @Override
    public T read(JsonReader jsonReader) {
        return (T) this.delegate.read(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        Type type = this.declaredType;
        Type reflectionType = type;
        // Null values always use the declared type's adapter.
        if (value != null) {
            Type declaredType = type;
            // A wildcard is replaced by its first upper bound. For example, ? extends Number
            // becomes Number.
            if (declaredType instanceof WildcardType)
                declaredType = ((WildcardType) declaredType).getUpperBounds()[0];
            if (declaredType instanceof Class || declaredType instanceof TypeVariable)
                reflectionType = value.getClass();
        }
        TypeAdapter chosen = this.delegate;
        if (reflectionType != type) {
            TypeToken token = new TypeToken<>(reflectionType);
            TypeAdapter runtimeAdapter = this.gson.getAdapter(token);
            // A reflective runtime adapter is used only when the declared adapter, once unwrapped,
            // is reflective too. Any other runtime adapter is always used.
            if (runtimeAdapter instanceof ObjectAdapters.ExcluderAdapter) {
                // Unwrap the declared adapter; keep it unless it is also reflective
                TypeAdapter current;
                TypeAdapter next;
                for (current = chosen; current instanceof WrapperTypeAdapter; current = next) {
                    next = ((WrapperTypeAdapter) current).getDelegate();
                    // Stops when a wrapper returns itself as its delegate, which would otherwise
                    // loop forever.
                    if (next == current) {
                        break;
                    }
                }
                if (current instanceof ObjectAdapters.ExcluderAdapter) {
                    chosen = runtimeAdapter;
                }
            } else {
                chosen = runtimeAdapter;
            }
        }
        chosen.write(jsonWriter, value);
    }
}
