package unnamed;

import android.content.Context;
import android.view.View;

public final class ToolbarMenuClickListener implements View.OnClickListener {
    public final androidx.appcompat.widget.d toolbar;
    public final ToolbarMenuItem popup;

    /**
     * Builds the menu item once from the toolbar's context and h. Later changes to the toolbar's h
     * field are not reflected in the item.
     */
    public ToolbarMenuClickListener(androidx.appcompat.widget.d toolbar) {
        this.toolbar = toolbar;
        Context context = this.toolbar.a.getContext();
        ToolbarMenuItem item = new ToolbarMenuItem();
        item.numericModifiers = 4096;
        item.alphabeticModifiers = 4096;
        item.iconTintList = null;
        item.iconTintMode = null;
        item.hasIconTint = false;
        item.hasIconTintMode = false;
        item.flags = 16;
        item.context = context;
        item.title = this.toolbar.h;
        this.popup = item;
    }

    @Override
    public final void onClick(View view) {
    }
}
