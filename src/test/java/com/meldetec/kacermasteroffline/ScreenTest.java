/*
 * Robolectric tests that drive the Audio161973 and Audio161982 screens as a user would: through
 * buttons, list taps, options and context menus, the seek bar and rotation. They check the
 * resulting views, toasts, dialogs, started intents and the state of Host's AudioService. The
 * static helpers here are shared with the other test classes, and each action pumps Host
 * afterwards so bound-service calls and started services finish before the checks. AsyncTask work
 * is held in tasks until runTasks, which lets a test see the progress dialog before the result and
 * cancel in between.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Static so the static helpers can reach it. It keeps its contents across tests, hence the
     * clear in setUp.
     */
    static final List<Runnable> tasks = new ArrayList<>();
    private Audio161973 screen;

    @Before
    public void setUp() {
        tasks.clear();
        // Every AsyncTask submitted from now on is only queued here, not run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Audio161973 start() {
        // Also keeps the screen in the field that click uses.
        return screen = Host.launch(Audio161973.class).get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    static void tap(Activity a, int row) {
        // Goes through the list view's item click, as a user tap would, then pumps.
        shadowOf(((ListActivity) a).getListView()).performItemClick(row);
        Host.pump();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static int drawable(Activity a, int id) {
        // The id of the resource the drawable was created from, which tells the indicator icons
        // apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        // Needs a toast to have been shown since the last reset; otherwise the text is null and
        // toString throws.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static void runTasks() {
        // Takes from the front, so tasks run in submission order, including ones queued while
        // others run. The pump then delivers what they posted back to the main looper.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        Host.pump();
    }

    static MenuBuilder options(Activity a) {
        // A fresh menu on each call, created and then prepared, so its checked states reflect the
        // screen's current modes.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static void option(Activity a, int id) {
        // findItem gives null for an id the prepared menu lacks.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options(a).findItem(id));
        Host.pump();
    }

    /** The row's context menu entry with that title, as the screen builds it; null when absent. */
    static MenuItem contextItem(Activity a, int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The menu info carries the row as both position and id, with no row view.
        a.onCreateContextMenu(menu, ((ListActivity) a).getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their shown title, since the caller passes only the string
            // resource.
            if (menu.getItem(i).getTitle().equals(a.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void context(Activity a, int row, int title) {
        // A missing entry is passed on as null.
        a.onContextItemSelected(contextItem(a, row, title));
        Host.pump();
    }

    /** Track info for the row; Robolectric prepares a managed dialog only when creating it, so 2 is removed first. */
    static Dialog trackInfo(Activity a, int row) {
        a.removeDialog(2);
        context(a, row, R.string.audio_context_menu_track_info);
        runTasks();
        return ShadowDialog.getLatestDialog();
    }

    /** Hands the screen a list of {uri, title, type} tracks as its playlist manager does after a load. */
    static void load(Activity a, String... tracks) {
        String screen = a.getClass().getSimpleName();
        // Arguments come in threes, so their count must be a multiple of 3 or the column fill
        // overruns. For (a.wav, A, asset, b, B, url): n = 2, columns[0] = {a.wav, b}, columns[1] =
        // {A, B} and columns[2] = {asset, url}.
        int n = tracks.length / 3;
        String[][] columns = new String[3][n];
        for (int i = 0; i < tracks.length; i++) {
            columns[i % 3][i / 3] = tracks[i];
        }
        // The titles also serve as descriptions. substring(5) drops the first five letters of the
        // class name, so Audio161973 gives playlist_633223_417767_161973.
        Playlist list = new PlaylistExpander(a).setName(screen + "/playlist_633223_417767_" + screen.substring(5))
                .addTracks(columns[0], columns[1], columns[1], columns[2]).build();
        // Any screen other than Audio161973 gets the Audio161982 manager's holder here.
        if (a instanceof Audio161973) {
            Audio161973_PlaylistManager.setLastPlaylist(list);
        } else {
            Audio161982_PlaylistManager.setLastPlaylist(list);
        }
        // The broadcast has the screen take the list from the holder, as after a real load.
        a.sendBroadcast(new Intent("com.meldetec.kacermasteroffline." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.pump();
    }

    @Test
    public void listShowsTheScreensTracks() {
        ListView list = start().getListView();
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Chirping song 3", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("A bright morning chirp", ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void buttonsPlayPausePreviousAndNext() {
        start();
        // Playing from the launch state starts the first track and hides the play button.
        click(R.id.play);
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        assertEquals("Chirping song 1", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, Host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        click(R.id.next);
        assertEquals("Chirping song 2", text(screen, R.id.track_title));
        // From index 1, two previous steps go to 0 and then wrap to the last track, index 3, while
        // playback continues.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Chirping song 4", text(screen, R.id.track_title));
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        assertEquals(3, screen.playlist.getCurrentIndex());
    }

    @Test
    public void seekBarMovesThePositionAndTheTimes() {
        start();
        tap(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Every source lasts 3 s under Host, so the total reads 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        // A user-made change to 1500 seeks the service there, and 1.5 s shows as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        Host.pump();
        assertEquals(1500, Host.audioService.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
        // One more second of playback makes 2.5 s, shown as 0:02, and the bar follows past 2000.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(bar.getProgress() > 2000);
    }

    @Test
    public void shuffleBoxTogglesAlsoFromTheSubmenu() {
        start();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(PlayOrder.SHUFFLE, Host.audioService.getPlayOrder());
        assertTrue(options(screen).findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", toast());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        // Selecting the submenu entry sets the order on the playlist and stores SHUFFLE in the
        // screen's preferences.
        option(screen, R.id.shuffle_mode_on);
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatBoxCyclesAlsoFromTheSubmenu() {
        start();
        // From the launch state the box steps through ONE_TRACK, ALL_TRACKS and OFF in that order,
        // each with its own toast and icon.
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all, R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(modes[i], Host.audioService.getRepeatMode());
            assertEquals(toasts[i], toast());
            assertEquals(icons[i], drawable(screen, R.id.indicator_repeat));
        }
        // Choosing repeat all from the menu updates the icon, the stored preference and the
        // checked entry.
        option(screen, R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.meldetec.kacermasteroffline.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertTrue(options(screen).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOrJustTheTitleWhenTheAssetIsMissing() {
        // Every source opened through a file descriptor is keyed as asset, so the artist
        // registered below is found for whatever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Garden birds");
        start();
        context(screen, 0, R.string.audio_context_menu_track_info);
        // The task is only queued, so a progress dialog shows until runTasks.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runTasks();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Chirping song 1", text(info, R.id.title_text));
        assertEquals("Garden birds", text(info, R.id.artist_text));
        // No album was registered, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // A list with one asset that does not exist, whose info falls back to the title alone.
        load(screen, "missing.wav", "Lost song", "asset");
        info = trackInfo(screen, 0);
        assertEquals("Lost song", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void ringtoneEntryOnADeviceWithoutAPhoneOnBothScreens() {
        for (Activity a : new Activity[] {start(), Host.launch(Audio161982.class).get()}) {
            ShadowToast.reset();
            // Taken while the phone type still allows it, because once the type is NONE the entry
            // is gone, as checked below.
            MenuItem ringtone = contextItem(a, 1, R.string.audio_context_menu_ringtone);
            TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            a.onContextItemSelected(ringtone);
            assertEquals("This device has no phone, so no ringtone can be set.", toast());
            // The refusal starts no service.
            assertNull(Host.app().getNextStartedService());
            assertNull(contextItem(a, 1, R.string.audio_context_menu_ringtone));
            assertTrue(contextItem(a, 1, R.string.audio_context_menu_alarm_sound) != null);
            // Restored so the next screen in the loop finds the ringtone entry.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void contextShareSendsTheTracksText() {
        start();
        // Row 2 holds Chirping song 3.
        context(screen, 2, R.string.audio_context_menu_share);
        Intent sent = Host.app().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chirping song 3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShareStopAndGoToCurrentTrack() {
        start();
        tap(screen, 0);
        option(screen, R.id.share);
        assertEquals("Listening to Chirping song 1", Host.app().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, 3);
        ShadowToast.reset();
        // With a track playing, the list selects its row and shows no toast.
        option(screen, R.id.goto_current_track);
        assertEquals(3, screen.getListView().getSelectedItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
        // Stopping resets the time, clears the title and shows play again, and going to the
        // current track afterwards only shows a toast.
        option(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, Host.audioService.getPlaybackState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        option(screen, R.id.goto_current_track);
        assertEquals("No track is playing.", toast());
    }

    @Test
    public void actionBarShareFollowsTheTrackThatPlays() throws ReflectiveOperationException {
        start();
        // Playing row 2 must update the intent of the action bar's share provider.
        tap(screen, 2);
        // ActionBarSherlock's ShareActionProvider keeps its intent in the package-private chooser model.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        // setAccessible is needed to invoke methods of a class that is not public.
        get.setAccessible(true);
        Object model = get.invoke(null, screen, "share_history.xml");
        Method intent = model.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        assertEquals("Listening to Chirping song 3", ((Intent) intent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheTrackAndModes() {
        ActivityController<Audio161973> controller = Host.launch(Audio161973.class);
        screen = controller.get();
        // Row 1 is paused and repeat is set to ONE_TRACK before the activity is recreated.
        tap(screen, 1);
        click(R.id.pause);
        click(R.id.indicator_repeat_box);
        screen = controller.recreate().get();
        // Pumping delivers what the new instance started while it was being created, before the
        // checks.
        Host.pump();
        assertEquals("Chirping song 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        ListView list = screen.getListView();
        // The now-playing marker stays on the current row across recreation.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.now_playing_marker).getVisibility());
    }

    @Test
    public void screen161982SharesTheUriOfShareableTracksOnly() {
        Audio161982 other = Host.launch(Audio161982.class).get();
        // One url track and one asset track: only the url's address is added to the share text.
        load(other, "http://127.0.0.1/remote.wav", "Remote song", "url", "whistling_song_1.wav", "Local song", "asset");
        context(other, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote song http://127.0.0.1/remote.wav",
                Host.app().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        context(other, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Local song", Host.app().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(other, 0);
        // The options menu share uses the playing track, here the url.
        option(other, R.id.share);
        assertEquals("Listening to Remote song http://127.0.0.1/remote.wav",
                Host.app().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screen161982TrackInfoCancelAndMissingAsset() {
        Audio161982 other = Host.launch(Audio161982.class).get();
        context(other, 1, R.string.audio_context_menu_track_info);
        // Cancels the progress dialog before the queued task runs. Afterwards no info dialog is
        // showing and the screen has dropped its task.
        ShadowDialog.getLatestDialog().cancel();
        runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(other.infoTask);
        load(other, "missing.wav", "Lost song", "asset");
        // Even after a cancelled request, the next info request still shows a dialog.
        Dialog info = trackInfo(other, 0);
        assertTrue(info.isShowing());
        assertEquals("Lost song", text(info, R.id.title_text));
    }
}
