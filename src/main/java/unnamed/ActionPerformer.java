/*
 * Consumer that casts each accepted object to Action and calls perform(); a non-Action throws
 * ClassCastException.
 */
package unnamed;

import java.util.function.Consumer;

public final class ActionPerformer implements Consumer {

    @Override
    public final void accept(Object target) {
        ((Action) target).perform();
    }

    @Override
    public final Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
