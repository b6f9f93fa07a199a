/*
 * Collects rows in four parallel lists, one entry each per addItem call, and show binds them by
 * position to Android's two-line list item. builder is public so callers can add buttons before
 * show sets the adapter and displays the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A list dialog with one row per item (icon, name, detail line); tapping a row closes the dialog
 * and runs the item's action. builder takes further buttons.
 */
public final class ListDialogBuilder {
    public final Context context;
    public final AlertDialog.Builder builder;
    /**
     * icons, names, details and actions must stay the same length; only addItem keeps them in
     * step, and getView and onClick index all four by the same position.
     */
    public final ArrayList<Integer> icons = new ArrayList<Integer>();
    public final ArrayList<String> names = new ArrayList<String>();
    public final ArrayList<String> details = new ArrayList<String>();
    public final ArrayList<Runnable> actions = new ArrayList<Runnable>();

    public ListDialogBuilder(Context context, String title) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context).setTitle(title);
    }

    public final void addItem(int icon, String name, String detail, Runnable action) {
        icons.add(icon);
        names.add(name);
        details.add(detail);
        actions.add(action);
    }

    public final void show() {
        builder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_2, android.R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView name = (TextView) row.findViewById(android.R.id.text1);
                // The icon sits left of the name; an icon of 0 leaves the row without a drawable.
                name.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
                ((TextView) row.findViewById(android.R.id.text2)).setText(details.get(position));
                return row;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, the same index the adapter used to draw that
                // row.
                actions.get(which).run();
            }
        });
        builder.show();
    }
}
