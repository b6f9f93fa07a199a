package unnamed;

/**
 * Stand-in for appcompat's spinner drop-down popup (a ListPopupWindow).
 */
public class SpinnerListPopup {
    public boolean listSelectionHidden;

    public void setListSelectionHidden(boolean hidden) {
        listSelectionHidden = hidden;
    }
}
