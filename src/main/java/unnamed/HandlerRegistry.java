/*
 * Keeps handlers in registration order and maps each handled class to one handler. Both dispatch
 * methods walk the list in that order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class HandlerRegistry {
    public final ArrayList<Handler> handlers = new ArrayList<Handler>();
    public final HashMap<Class<?>, Handler> handlersByClass = new HashMap<Class<?>, Handler>(32);

    public final void register(Handler handler) {
        this.handlers.add(handler);
        for (Class clazz : handler.handledClasses()) {
            // putIfAbsent keeps the first handler registered for a class, and later handlers still
            // join the list.
            this.handlersByClass.putIfAbsent(clazz, handler);
        }
    }

    public final void dispatchToAll(Node node) {
        CallbackConsumer consumer = new CallbackConsumer(node);
        this.handlers.forEach(consumer);
    }

    public final void dispatchToHandlers(Node node) {
        HandlerDispatch dispatch = new HandlerDispatch(node);
        this.handlers.forEach(dispatch);
    }
}
