package androidx.appcompat.app;

/**
 * Stand-in for androidx.appcompat.app.ActionBar, the base of OverlayVisibilityListener.
 * The real class has a long list of abstract members that OverlayVisibilityListener does not
 * implement.
 */
public abstract class ActionBar {
}
