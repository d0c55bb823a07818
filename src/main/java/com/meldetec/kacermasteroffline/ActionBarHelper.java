/*
 * Static helpers that each screen calls to read its theme, set the action bar's up flag, icon and
 * title, fetch the app name, and route the options item for About to dialog 0. Both applyTheme and
 * updateTheme end in the same null-checked bar update, so either one works before or after the bar
 * exists.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the options items every screen shares.
 */
final class ActionBarHelper {

    /** The theme the activity runs with: its own, else the application's. */
    static int getThemeId(Activity activity) {
        try {
            // getActivityInfo throws NameNotFoundException when the component is not registered in
            // this package, which sends control to the fallback below.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /** The ad placement is not rebuilt (see AdPlacer), so only the home-as-up flag is applied. */
    static void setupActionBar(ActionBar actionBar, boolean homeAsUp, boolean adPlaced) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        updateTheme(actionBar, themeId);
    }

    /** Shows the app icon and the title; a null bar is left alone. */
    static void updateTheme(ActionBar actionBar, int themeId) {
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_launcher_icon);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }

    /** Shows the About dialog (0) for the about item; returns whether the item was handled. */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Any other item id returns false at once, so other handlers can still take the item.
        if (item.getItemId() != R.id.about)
            return false;
        // showDialog passes id 0 to the activity's onCreateDialog, so the activity has to build
        // the About dialog for that id.
        activity.showDialog(0);
        return true;
    }
}
