package unnamed;

/**
 * A parser a HandlerFactory creates.
 */
public interface Parser {
}
