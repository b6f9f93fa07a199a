package unnamed;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * Resolves its real adapter lazily from factory, fieldPolicy and typeToken on the first read,
 * write or d() call.
 */
public final class DelegatingTypeAdapter<T> extends WrapperTypeAdapter<T> {
    public final FieldPolicies.Policy fieldPolicy;
    public final v9 factory;
    public final boolean nullSafe;
    /**
     * Volatile so a resolved delegate is visible across threads; two threads may still both
     * resolve it, and each uses its own.
     */
    public volatile lm<T> delegate;
    public final TypeToken<T> typeToken;

    public DelegatingTypeAdapter(ConstructorFactory constructorFactory, NamingPolicy fieldNamingPolicy, v9 factory, TypeToken typeToken, FieldPolicies.Policy fieldPolicy, boolean nullSafe) {
        this.factory = factory;
        this.typeToken = typeToken;
        this.fieldPolicy = fieldPolicy;
        this.nullSafe = nullSafe;
    }

    @Override
    public final T b(qc jsonReader) {
        lm typeAdapter = this.delegate;
        if (typeAdapter == null) {
            // Cached after the first lookup; later calls skip factory.
            typeAdapter = this.factory.d(this.fieldPolicy, this.typeToken);
            this.delegate = typeAdapter;
        }
        return (T) typeAdapter.b(jsonReader);
    }

    @Override
    public final void c(wc jsonWriter, T t) throws IOException {
        lm typeAdapter = this.delegate;
        if (typeAdapter == null) {
            typeAdapter = this.factory.d(this.fieldPolicy, this.typeToken);
            this.delegate = typeAdapter;
        }
        typeAdapter.c(jsonWriter, t);

    }

    @Override
    public final lm<T> d() {
        lm typeAdapter = this.delegate;
        if (typeAdapter == null) {
            typeAdapter = this.factory.d(this.fieldPolicy, this.typeToken);
            this.delegate = typeAdapter;
        }
        return typeAdapter;
    }

    public final class DelegateFactory {
    }
}
