/*
 * An extension implements ProviderHook and, when called, adds its Feature objects to the
 * registry's public features list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Registration of an extension's rendering features.
 */
public final class Providers {
    public interface ProviderHook {
        void registerProviders(ProviderRegistry registry);
    }

    public static final class ProviderRegistry {
        public final ArrayList<Feature> features = new ArrayList<>();
    }
}
