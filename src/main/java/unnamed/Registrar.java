package unnamed;

/**
 * An extension that registers components and providers.
 */
public interface Registrar {
}
