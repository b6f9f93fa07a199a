/*
 * Defers choosing a Gson adapter until first use. read, write and getSerializationDelegate each
 * fetch the adapter Gson picks for typeToken from the factories after skipPast, cache it in the
 * delegate field, and then forward to it. Skipping past skipPast keeps Gson from handing back the
 * factory that produced this adapter.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.SerializationDelegatingTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Resolves its real adapter lazily from gson, skipPast and typeToken on the first read,
 * write or getSerializationDelegate() call.
 */
public final class DelegatingTypeAdapter<T> extends SerializationDelegatingTypeAdapter<T> {
    public final GsonAdapterFactory skipPast;
    public final Gson gson;
    public final boolean nullSafe;
    /**
     * Volatile so an adapter cached by one thread is visible to the others; two threads that race
     * before it is set may each look one up, and each uses the one it got.
     */
    public volatile TypeAdapter<T> delegate;
    public final TypeToken<T> typeToken;

    public DelegatingTypeAdapter(JsonSerializer serializer, JsonDeserializer deserializer, Gson gson, TypeToken typeToken, GsonAdapterFactory skipPast, boolean nullSafe) {
        this.gson = gson;
        this.typeToken = typeToken;
        this.skipPast = skipPast;
        this.nullSafe = nullSafe;
    }

    @Override
    public final T read(JsonReader jsonReader) throws IOException {
        TypeAdapter typeAdapter = this.delegate;
        if (typeAdapter == null) {
            // Cached after the first lookup; later calls skip the lookup.
            typeAdapter = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
            this.delegate = typeAdapter;
        }
        return (T) typeAdapter.read(jsonReader);
    }

    @Override
    public final void write(JsonWriter jsonWriter, T t) throws IOException {
        TypeAdapter typeAdapter = this.delegate;
        if (typeAdapter == null) {
            // Same lazy lookup as read, so write works even if read was never called first.
            typeAdapter = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
            this.delegate = typeAdapter;
        }
        typeAdapter.write(jsonWriter, t);

    }

    @Override
    public final TypeAdapter<T> getSerializationDelegate() {
        TypeAdapter typeAdapter = this.delegate;
        if (typeAdapter == null) {
            // Resolves the delegate if needed, so callers can inspect it before any read or write
            // has happened.
            typeAdapter = this.gson.getDelegateAdapter(this.skipPast, this.typeToken);
            this.delegate = typeAdapter;
        }
        return typeAdapter;
    }

    public final class DelegateFactory {
    }
}
