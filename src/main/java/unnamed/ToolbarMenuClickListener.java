package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.ToolbarWidgetWrapper;

public final class ToolbarMenuClickListener implements View.OnClickListener {
    public final ToolbarWidgetWrapper toolbar;
    public final ActionMenuItem menuItem;

    /**
     * Builds the menu item once from the toolbar's context and title. Later changes to the toolbar's
     * title are not reflected in the item.
     */
    public ToolbarMenuClickListener(ToolbarWidgetWrapper toolbar) {
        this.toolbar = toolbar;
        Context context = this.toolbar.mToolbar.getContext();
        ActionMenuItem item = new ActionMenuItem();
        item.numericModifiers = 4096;
        item.alphabeticModifiers = 4096;
        item.iconTintList = null;
        item.iconTintMode = null;
        item.hasIconTint = false;
        item.hasIconTintMode = false;
        item.flags = 16;
        item.context = context;
        item.title = this.toolbar.mTitle;
        this.menuItem = item;
    }

    @Override
    public final void onClick(View view) {
    }
}
