package unnamed;

import java.util.function.Consumer;

/**
 * Tells a handler that rendering of the root node has ended.
 */
public final class HandlerDispatch implements Consumer<Handler> {
    public final Node node;

    public HandlerDispatch(Node node) {
        this.node = node;
    }

    @Override
    public final void accept(Handler handler) {
        handler.afterRoot(node);
    }
}
