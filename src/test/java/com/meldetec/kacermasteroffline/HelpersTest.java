/*
 * Robolectric tests for the smaller helpers around the Audio161973 screen: the About dialog,
 * copying a track into the public ringtone, notification and alarm folders, the refusals when
 * storage is missing or the track is a live stream, the store link of Market114817, TimeFormatter
 * at the hour boundary, and the blinking current time while paused. Screens are started through
 * Host, so their bound AudioService and any started services run inside the test. The ScreenTest
 * helpers drive menus and read back views and toasts.
 */
package com.meldetec.kacermasteroffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String PACKAGE = "com.meldetec.kacermasteroffline";

    @Test
    public void aboutFromTheOptionsMenu() {
        Audio161973 screen = Host.launch(Audio161973.class).get();
        // Builds and prepares the options menu, selects the entry and pumps, so the dialog already
        // exists on the next line.
        ScreenTest.option(screen, R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Bird Song Tracks", shadowOf((AlertDialog) about).getTitle().toString());
        assertEquals("Version 4.6.2", ScreenTest.text(about, R.id.app_version));
        assertEquals("Build 4.6.2/336", ScreenTest.text(about, R.id.build_version));
        assertEquals("Copyright 2016", ScreenTest.text(about, R.id.copyright));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmFromTheContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the wav extension so that a MimeTypeMap lookup for wav returns audio/x-wav
        // during this test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        Audio161973 screen = Host.launch(Audio161973.class).get();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays are parallel: row i gets menu entry i and must become the default for
        // types[i], copied into folders[i]. For i = 0, row 0 through the ringtone entry lands in
        // the Ringtones folder, with a name starting chirping_song_1.
        for (int i = 0; i < 3; i++) {
            ScreenTest.context(screen, i, titles[i]);
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            // The default URI points at a media store row whose DATA column holds the path of the
            // copy; that path is then checked for folder, name and size.
            try (Cursor row = screen.getContentResolver().query(set, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(folders[i], copy.getParentFile().getName());
                assertTrue(copy.getName().startsWith("chirping_song_" + (i + 1)));
                assertEquals(4844, copy.length());
            }
        }
    }

    @Test
    public void ringtoneRefusesMissingStorageAndLiveStreams() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Audio161973 screen = Host.launch(Audio161973.class).get();
        // With storage removed, the alarm entry only shows a toast and leaves the system default
        // unset, hence the null.
        ScreenTest.context(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", ScreenTest.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Replaces the list with a single stream track, so row 0 is now the live stream.
        ScreenTest.load(screen, "http://127.0.0.1/live", "Bird radio", "stream");
        ScreenTest.context(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", ScreenTest.toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void marketLinkOpensTheStoreOrFallsBackToTheWeb() throws Exception {
        // With activity checking on, Robolectric makes startActivity throw for an intent that
        // nothing resolves instead of recording it, so only an intent that actually resolved shows
        // up as started.
        Host.app().checkActivities(true);
        // Only an http viewer exists at this point, so the market URI cannot be opened and the web
        // URL is what gets started.
        viewer("http");
        new Market114817().runIntent(Host.context());
        Intent web = Host.app().getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, web.getDataString());
        // The link is started from the application context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        viewer("market");
        new Market114817().runIntent(Host.context());
        assertEquals("market://details?id=" + PACKAGE, Host.app().getNextStartedActivity().getDataString());
        // The manufacturer switch alone changes the URL to the other store's web page, although
        // the market viewer is still registered.
        ShadowBuild.setManufacturer("Amazon");
        new Market114817().runIntent(Host.context());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE,
                Host.app().getNextStartedActivity().getDataString());
    }

    /**
     * Registers a fake activity that handles VIEW intents for the scheme, so such URIs resolve
     * under checkActivities. CATEGORY_DEFAULT is needed because an implicit startActivity only
     * matches filters that carry it.
     */
    private static void viewer(String scheme) throws Exception {
        ComponentName name = new ComponentName("org.example." + scheme, "Viewer");
        ShadowPackageManager packages = shadowOf(Host.context().getPackageManager());
        packages.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void timeFormatterAtTheHourBoundary() {
        // 3599999 ms is 59 min 59.999 s: below an hour the format is minutes:seconds with the
        // fraction dropped, and exactly 3600000 switches to hours:minutes:seconds.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
    }

    @Test
    public void currentTimeBlinksWhilePaused() {
        Audio161973 screen = Host.launch(Audio161973.class).get();
        // Tapping row 0 starts playback, which the pause below needs.
        ScreenTest.tap(screen, 0);
        View time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.pause).performClick();
        // Pumping after the pause lets it reach AudioService and lets the screen's state update
        // come back before the visibility checks.
        Host.pump();
        assertEquals(View.INVISIBLE, time.getVisibility());
        // While paused, the current time flips its visibility every 500 ms of main-looper time:
        // hidden, shown, hidden.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        Host.pump();
        // After play resumes, 1500 ms of idling (three half periods) still ends visible, so the
        // blinking has stopped with the view shown.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
