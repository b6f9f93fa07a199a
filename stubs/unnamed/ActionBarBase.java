package unnamed;

/**
 * Stand-in for androidx.appcompat.app.ActionBar, the base of OverlayVisibilityListener.
 */
public abstract class ActionBarBase {
}
