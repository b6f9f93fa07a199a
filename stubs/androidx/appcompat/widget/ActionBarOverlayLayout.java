package androidx.appcompat.widget;

/**
 * Stand-in for androidx.appcompat.widget.ActionBarOverlayLayout: only its
 * ActionBarVisibilityCallback interface with the method OverlayVisibilityListener declares.
 */
public class ActionBarOverlayLayout {
    public interface ActionBarVisibilityCallback {
        void enableContentAnimations(boolean enable);
    }
}
