/*
 * Robolectric test that plays the launcher. It asks the package manager for activities in the
 * app's own package that answer the MAIN/LAUNCHER intent and picks one. It then registers a
 * created AudioService so that any bindService call during setup receives that service's binder.
 * Next it builds the chosen activity through its full lifecycle and drains the main looper. Only
 * after that does it read back views by id and print them.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * The start: does the launcher's part. Finds the manifest's MAIN/LAUNCHER screens, starts the one named by the
 * system property "screen" (default: the first) and prints what it shows.
 * Run with: mvn -B -q test -Dtest=StartApp -Dscreen=Audio161982
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String wanted = System.getProperty("screen", "");
        // Throws IndexOutOfBoundsException when no launcher activity is declared; the first entry
        // stays the choice when "screen" is unset or matches nothing.
        String name = screens.get(0).activityInfo.name;
        for (ResolveInfo info : screens) {
            System.out.println("launcher entry: " + info.activityInfo.name);
            // Matching on "." plus the name means "Audio161982" selects
            // "com.meldetec.kacermasteroffline.Audio161982" but not a class merely ending in those
            // letters; if several match, the last one wins.
            if (!wanted.isEmpty() && info.activityInfo.name.endsWith("." + wanted)) {
                name = info.activityInfo.name;
            }
        }
        // The system creates a bound service and hands its binder to the screen's connection.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Must come before the activity is built, because the screen's bind happens inside
        // setup().
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(null));
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // The intent keeps the launcher action and category and adds the explicit class; setup()
        // runs create, start, resume and makes the window visible.
        Activity screen = Robolectric.buildActivity(type, new Intent(launcher).setClassName(
                RuntimeEnvironment.getApplication(), name)).setup().get();
        // Runs work still queued on the main looper so the printed views reflect it.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("screen: " + name);
        System.out.println("title: " + screen.getTitle());
        ListView list = screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for every index.
            View row = adapter.getView(i, null, list);
            System.out.println("row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
        }
        System.out.println("now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("time: " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.seekbar,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box}) {
            View control = screen.findViewById(id);
            // getResourceEntryName prints the id's own name, for example "play"; an id missing
            // from the layout prints "absent".
            System.out.println("control " + screen.getResources().getResourceEntryName(id) + ": "
                    + (control == null ? "absent" : (control.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (control.isEnabled() ? ", enabled" : ", disabled")));
        }
    }

    /**
     * Gives "" when the view is missing or not a TextView, so a missing label prints blank instead
     * of failing.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
