package androidx.appcompat.widget;

/**
 * Stand-in for appcompat's DropDownListView, the list of a ListPopupWindow; the real
 * setListSelectionHidden is package-private.
 */
public class DropDownListView {
    public boolean listSelectionHidden;

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }
}
