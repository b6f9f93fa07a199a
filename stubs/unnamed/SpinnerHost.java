package unnamed;

/**
 * Stand-in for appcompat's AppCompatSpinner: its drop-down popup.
 */
public class SpinnerHost {
    public SpinnerListPopup listPopup;
}
