package unnamed;

import java.util.function.Consumer;

/**
 * Tells a handler that rendering of the root node starts.
 */
public final class CallbackConsumer implements Consumer<Handler> {
    public final Node node;

    public CallbackConsumer(Node node) {
        this.node = node;
    }

    @Override
    public final void accept(Handler handler) {
        handler.beforeRoot(node);
    }
}
