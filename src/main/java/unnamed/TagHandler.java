package unnamed;

import java.util.Set;

/**
 * Writes the HTML for the node types it handles.
 */
public interface TagHandler {
    Set getHandledTypes();

    void handleStartTag(Node node);

    void handleDelTag(Node node);

    void onEnd();
}
