package unnamed;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.ListPopupWindow;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final ListPopupWindow popup;

    public SpinnerSelectionListener(ListPopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // -1 is AdapterView.INVALID_POSITION; only a real selection makes the popup show its list
        // selection again, and only when its drop-down list exists.
        if (pos != -1) {
            DropDownListView dropDownList = this.popup.dropDownList;
            if (dropDownList != null) {
                dropDownList.setListSelectionHidden(false);
                return;
            }
        }

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Keine spezielle Aktion bei Nichtauswahl
    }
}
