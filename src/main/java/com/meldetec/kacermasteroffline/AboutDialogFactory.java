/*
 * Builds the About dialog for an app screen. The title is formatted with the app name. A layout is
 * inflated under the AboutDialog theme, and its optional views are filled in or hidden one at a
 * time. Each view is looked up by id and skipped if the layout lacks it, so a trimmed layout still
 * works. The version text comes from the package manager through getVersionName. The result is a
 * single-button AlertDialog that the caller shows.
 */
package com.meldetec.kacermasteroffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {

    static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // The same themed context is used for inflating and for the builder, so the content view
        // and the dialog frame share the AboutDialog style.
        Context dialogContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(dialogContext, R.layout.about_dialog, null);

        TextView tv = (TextView) view.findViewById(R.id.app_version);
        if (tv != null)
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));

        tv = (TextView) view.findViewById(R.id.app_developer);
        if (tv != null) {
            tv.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>indonesia</b>")));
            // The developer line is forced visible here, so it shows even if the layout hides it
            // by default.
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) view.findViewById(R.id.build_version);
        if (tv != null)
            tv.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));

        tv = (TextView) view.findViewById(R.id.copyright);
        if (tv != null)
            tv.setText(context.getString(R.string.about_dialog_copyright, "2016"));

        View sep = view.findViewById(R.id.about_separator);
        if (sep != null)
            sep.setVisibility(View.VISIBLE);

        // These three views, the custom text and the analytics notice are hidden whenever they
        // exist. No setting is checked first.
        sep = view.findViewById(R.id.about_andromo);
        if (sep != null)
            sep.setVisibility(View.GONE);

        sep = view.findViewById(R.id.andromo_logo);
        if (sep != null)
            sep.setVisibility(View.GONE);

        sep = view.findViewById(R.id.andromo_banner);
        if (sep != null)
            sep.setVisibility(View.GONE);

        tv = (TextView) view.findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        AnalyticsHelper.isEnabled();

        sep = view.findViewById(R.id.analytics_notice);
        if (sep != null)
            sep.setVisibility(View.GONE);

        // A null listener on the positive button still dismisses the dialog, since AlertDialog
        // buttons dismiss by default.
        return new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Looks up this app's own package. If the lookup throws NameNotFoundException, the exception
     * is swallowed and the initial value is returned.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return versionName;
    }
}
