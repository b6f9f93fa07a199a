package androidx.core.widget;

/**
 * Stand-in for androidx.core.widget.NestedScrollView: the type NestedScrollCallbacks names and its
 * nested listener type (obfuscated `d`), which NestedScrollListener implements.
 */
public class NestedScrollView {
    public interface d {
    }
}
