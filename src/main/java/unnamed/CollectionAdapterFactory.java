/*
 * Lets Gson read and write any type whose raw class implements Collection. create resolves the
 * element type, gets Gson's adapter for it, wraps that adapter in a RuntimeTypeAdapter and gets a
 * constructor for the concrete collection type. CollectionAdapter then turns a JSON array into a
 * newly built collection and back. Reading goes through the wrapper's delegate field, while
 * writing goes through the wrapper itself. JSON null and Java null map to each other.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.GsonTypes;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;

public final class CollectionAdapterFactory implements GsonAdapterFactory {
    /**
     * Source of the ObjectConstructor that builds each collection instance.
     */
    public final ConstructorConstructor constructorConstructor;

    public CollectionAdapterFactory(ConstructorConstructor constructorConstructor) {
        this.constructorConstructor = constructorConstructor;
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Type type = typeToken.getType();
        Class<Collection> rawType = Collection.class;
        Class<? super T> rawClass = typeToken.getRawType();
        // A null return tells Gson this factory does not handle the type, so Gson tries its next
        // factory.
        if (!rawType.isAssignableFrom(rawClass)) {
            return null;
        } else {
            // For List<String> this is String, and for a raw List it is Object.
            Type elementType = GsonTypes.getCollectionElementType(type, rawClass);

            TypeAdapter elementAdapter = gson.getAdapter(TypeToken.get(elementType));
            RuntimeTypeAdapter delegateAdapter = new RuntimeTypeAdapter<>(gson, elementAdapter, elementType);
            ObjectConstructor constructor = this.constructorConstructor.get(typeToken, false);
            return new CollectionAdapter<>(delegateAdapter, constructor);
        }
    }

    public static final class CollectionAdapter<E> extends TypeAdapter {
        public final ObjectConstructor<? extends Collection<E>> collectionConstructor;
        public final RuntimeTypeAdapter elementTypeAdapter;

        public CollectionAdapter(RuntimeTypeAdapter elementTypeAdapter, ObjectConstructor collectionConstructor) {
            this.elementTypeAdapter = elementTypeAdapter;
            this.collectionConstructor = collectionConstructor;
        }

        @Override
        public final Object read(JsonReader jsonReader) throws IOException {
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            } else {
                // The collection is built before the array is opened, so an empty array [] yields
                // an empty collection, not null.
                Collection<E> collection = this.collectionConstructor.construct();
                jsonReader.beginArray();

                while (jsonReader.hasNext()) {
                    // Null and duplicate elements are added just as they are read; whether they
                    // are kept depends on the collection that was built.
                    E item = (E) this.elementTypeAdapter.delegate.read(jsonReader);
                    collection.add(item);
                }

                jsonReader.endArray();
                return collection;
            }
        }

        @Override
        public final void write(JsonWriter jsonWriter, Object value) throws IOException {
            Collection collection = (Collection) value;
            // The cast above lets null through, so a null value is written as JSON null.
            if (collection == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.beginArray();
                for (Object item : collection) {
                    this.elementTypeAdapter.write(jsonWriter, item);
                }
                jsonWriter.endArray();
            }
        }
    }
}
