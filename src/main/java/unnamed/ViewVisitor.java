package unnamed;

/**
 * Base of ViewWrapper.
 */
public class ViewVisitor {
}
