package unnamed;

/**
 * Abstract factory for creating Views.
 */
public interface ViewFactory {

    /**
     * Factory method for creating a View for the given widget.
     */
    LegacyBaseView create(Widget widget, Widget.Parent parent);
}
