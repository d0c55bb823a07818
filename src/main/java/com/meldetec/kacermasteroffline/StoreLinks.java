/*
 * Static helpers for store links: detection goes by the device manufacturer, extractId turns a
 * market sublink into another link form, and openLink views a link with a fallback.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store detection and links for Market114817. This build has no alternative store.
 */
final class StoreLinks {

    static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isAltStore() {
        return false;
    }

    static String getAltStoreUrl(Context context, String sublink) {
        return "";
    }

    /** "details?id=PKG" gives "android?p=PKG" (Amazon's link form); "" when there is no id. */
    static String extractId(String sublink) {
        // The market scheme is added only so Uri can parse the sublink's query; a sublink with no
        // id parameter gives null here.
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id == null || id.length() == 0 ? "" : "android?p=" + id;
    }

    /** Views the first link, or the second when no activity handles the first. */
    static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity needs the new-task flag.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The fallback reuses the same intent and flags; if it also has no handler, the
            // exception leaves this method.
            context.startActivity(intent.setData(Uri.parse(fallbackUri)));
        }
    }
}
