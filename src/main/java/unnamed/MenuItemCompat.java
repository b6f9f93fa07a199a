/*
 * Static pass-throughs for a MenuItem's modifiers, content description, icon tint, shortcuts and
 * tooltip text. Each method hands its arguments unchanged to the item and returns whatever the
 * item returns, so the setters keep the item's chaining return value.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.MenuItem;

/**
 * Direct calls to the MenuItem accessors added in API 26.
 */
public final class MenuItemCompat {
    public static int getAlphabeticModifiers(MenuItem item) {
        return item.getAlphabeticModifiers();
    }

    public static CharSequence getContentDescription(MenuItem item) {
        return item.getContentDescription();
    }

    public static ColorStateList getIconTintList(MenuItem item) {
        return item.getIconTintList();
    }

    public static PorterDuff.Mode getIconTintMode(MenuItem item) {
        return item.getIconTintMode();
    }

    public static int getNumericModifiers(MenuItem item) {
        return item.getNumericModifiers();
    }

    public static CharSequence getTooltipText(MenuItem item) {
        return item.getTooltipText();
    }

    /**
     * alphaModifiers is a KeyEvent meta-state mask that must be held with alphaChar for the
     * shortcut to fire.
     */
    public static MenuItem setAlphabeticShortcut(MenuItem item, char alphaChar, int alphaModifiers) {
        return item.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    public static MenuItem setContentDescription(MenuItem item, CharSequence contentDescription) {
        return item.setContentDescription(contentDescription);
    }

    public static MenuItem setIconTintList(MenuItem item, ColorStateList tint) {
        return item.setIconTintList(tint);
    }

    public static MenuItem setIconTintMode(MenuItem item, PorterDuff.Mode tintMode) {
        return item.setIconTintMode(tintMode);
    }

    public static MenuItem setNumericShortcut(MenuItem item, char numericChar, int numericModifiers) {
        return item.setNumericShortcut(numericChar, numericModifiers);
    }

    /**
     * Sets both shortcut characters and both modifier masks in one call; within each pair the
     * numeric value comes before the alphabetic one.
     */
    public static MenuItem setShortcut(MenuItem item, char numericChar, char alphaChar, int numericModifiers, int alphaModifiers) {
        return item.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
    }

    public static MenuItem setTooltipText(MenuItem item, CharSequence tooltipText) {
        return item.setTooltipText(tooltipText);
    }
}
