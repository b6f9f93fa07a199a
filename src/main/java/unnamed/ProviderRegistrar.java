/*
 * Hooks into two registries: the provider hook appends a new Feature to the feature list, and the
 * component hook appends a new TreeMerger to the items.
 */
package unnamed;

public final class ProviderRegistrar implements Components.RegistrarHook, Providers.ProviderHook, Registrar {
    @Override
    public final void registerProviders(Providers.ProviderRegistry registry) {
        Feature feature = new Feature((byte) 2);
        registry.features.add(feature);
    }

    @Override
    public final void registerComponents(Components.ComponentRegistry registry) {
        TreeMerger merger = new TreeMerger();
        registry.items.add(merger);
    }
}
