/*
 * Sets the list view's cache colour hint of the given list screen to transparent and changes
 * nothing else.
 */
package com.meldetec.kacermasteroffline;

import android.app.ListActivity;
import android.graphics.Color;

/**
 * Makes the list's cache colour hint transparent, so the background image shows while the
 * list scrolls.
 */
final class WindowStyler {
    static void apply(ListActivity activity) {
        activity.getListView().setCacheColorHint(Color.TRANSPARENT);
    }
}
