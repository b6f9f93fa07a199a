package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import de.fendador.knowledgebasebuilder.android.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Runs the {@link Initializer}s listed in the application's metadata,
 * initializing their dependencies first.
 */
public final class AppInitializer {
    public final Context appContext;

    // Components that have already been initialized, keyed by initializer class.
    public final HashMap createdComponents;

    // Initializer classes discovered from the metadata.
    public final HashSet discoveredInitializers;

    public static final Object instanceLock = new Object();
    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully
     * constructed instance.
     */
    public static volatile AppInitializer instance;

    public AppInitializer(Context context) {
        // The application context is held so the singleton does not keep a shorter-lived context
        // alive.
        appContext = context.getApplicationContext();
        discoveredInitializers = new HashSet();
        createdComponents = new HashMap();
    }

    /**
     * Gets the singleton instance of {@link AppInitializer}.
     */
    public static AppInitializer getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only metadata keys whose value equals the startup string are loaded as classes. Classes that
     * are not Initializers are skipped, and an unknown class raises
     * StartupException. Null metadata does nothing. Synchronized like doInitialize.
     */
    public final synchronized void discoverInitializers(Bundle metadata) {
        final String startup = appContext.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                final HashSet components = new HashSet();
                for (String key : metadata.keySet()) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            discoveredInitializers.add(clazz);
                        }
                    }
                }

                // Initialize all components
                for (Object component : discoveredInitializers) {
                    doInitialize((Class) component, components);
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }

    /**
     * Depth-first: dependencies are created before the component, and each result is cached. A
     * cycle found in a nested call reaches the caller wrapped in StartupException.
     * Synchronized, so threads sharing the singleton create each component once.
     */
    public final synchronized Object doInitialize(Class componentClass, HashSet initializing) {
        boolean traceEnabled = androidx.tracing.Trace.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(componentClass.getSimpleName());
            }

            if (initializing.contains(componentClass)) {
                throw new IllegalStateException("Cannot initialize " + componentClass.getName() + ". Cycle detected.");
            }
            Object component;
            if (!createdComponents.containsKey(componentClass)) {
                initializing.add(componentClass);
                try {
                    Initializer initializer = (Initializer) componentClass.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Object clazz : dependencies) {
                            if (!createdComponents.containsKey(clazz)) {
                                doInitialize((Class) clazz, initializing);
                            }
                        }
                    }

                    component = initializer.create(appContext);
                    initializing.remove(componentClass);
                    // Cached so every later request for this class returns the same component.
                    createdComponents.put(componentClass, component);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                component = createdComponents.get(componentClass);
            }
            return component;
        } finally {
            Trace.endSection();
        }
    }
}
