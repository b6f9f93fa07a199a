package unnamed;

import java.util.ArrayList;

/**
 * Registration of an extension's parsing components.
 */
public final class Components {
    public interface RegistrarHook {
        void registerComponents(ComponentRegistry registry);
    }

    public static final class ComponentRegistry {
        public final ArrayList<Builders.ComponentBuilder> builders = new ArrayList<>();
        public final ArrayList<ModuleDescriptor> descriptors = new ArrayList<>();
        public final ArrayList<DelimiterHandler> items = new ArrayList<>();
    }
}
