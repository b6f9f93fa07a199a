package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * JsonCodec asks this factory for a TypeAdapter for a given type token.
 */
public interface GsonAdapterFactory extends TypeAdapterFactory {

	/**
	 * Returns a type adapter for the given type.
	 * @param <T> the type
	 * @param gson the JsonCodec instance
	 * @param type the type token
	 * @return the adapter
	 */
	<T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);

}
