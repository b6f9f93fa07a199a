package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for androidx.startup.Initializer: creates a component once its dependencies (initializer
 * classes) are created.
 */
public interface ComponentInitializer<T> {
    T create(Context context);

    List<Class<? extends ComponentInitializer<?>>> dependencies();
}
