package unnamed;

import java.util.Set;

/**
 * Renders the node classes it handles; told before and after the root node is rendered.
 */
public interface Handler {
    Set<Class<?>> handledClasses();

    void beforeRoot(Node node);

    void afterRoot(Node node);
}
