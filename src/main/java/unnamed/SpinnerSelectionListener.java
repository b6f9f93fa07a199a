package unnamed;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final SpinnerHost spinner;

    public SpinnerSelectionListener(SpinnerHost spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // -1 is AdapterView.INVALID_POSITION; only a real selection makes the popup show its list
        // selection again, and only when a popup exists.
        if (pos != -1) {
            SpinnerListPopup listPopup = this.spinner.listPopup;
            if (listPopup != null) {
                listPopup.setListSelectionHidden(false);
                return;
            }
        }

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Keine spezielle Aktion bei Nichtauswahl
    }
}
