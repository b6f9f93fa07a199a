package androidx.appcompat.widget;

/**
 * Stand-in for appcompat's ListPopupWindow (the drop-down of AppCompatSpinner): its drop-down
 * list, which the real class keeps package-private (mDropDownList).
 */
public class ListPopupWindow {
    public DropDownListView dropDownList;
}
