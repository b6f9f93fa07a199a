package unnamed;

/**
 * Holder of ComponentBuilder.
 */
public final class Builders {
    public static final class ComponentBuilder {
    }
}
