/*
 * Abstract holder of an insertion-ordered raw map, with one shared DefaultRegistry instance in
 * DEFAULT.
 */
package unnamed;

import java.util.LinkedHashMap;

public abstract class Registry {
    public final LinkedHashMap entries = new LinkedHashMap();

    public static final class DefaultRegistry extends Registry {
        public static final DefaultRegistry DEFAULT = new DefaultRegistry();
    }
}
