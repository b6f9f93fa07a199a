package unnamed;

/**
 * A widget a ViewFactory creates a view for.
 */
public interface Widget {
    /**
     * The parent a widget is created in.
     */
    interface Parent {
    }
}
