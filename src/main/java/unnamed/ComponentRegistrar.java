/*
 * Adds one new Feature to a provider registry, and one new component builder plus one module
 * descriptor to a component registry, each built with a fixed byte code.
 */
package unnamed;

public final class ComponentRegistrar implements Components.RegistrarHook, Providers.ProviderHook, Registrar
{
    @Override public final void registerProviders(Providers.ProviderRegistry registry)
    {
        Feature feature = new Feature((byte) 0);
        registry.features.add(feature);
    }
    
    @Override public final void registerComponents(Components.ComponentRegistry registry)
    {
        Builders.ComponentBuilder builder = new Builders.ComponentBuilder();
        registry.builders.add(builder);
        
        ModuleDescriptor descriptor = new ModuleDescriptor((byte) 1);
        registry.descriptors.add(descriptor);
    }
}
