/*
 * Robolectric tests for the PlaylistManager services of the Audio161979, Audio161982, Audio161984
 * and Audio161985 screens. These services expand a playlist from resource arrays, save it to a
 * JSON file, load it back and report each outcome as a broadcast. Each test puts a playlist into
 * the manager's static holder and hands it an explicit intent, through Host.deliver or by calling
 * the service directly. It then reads the broadcasts that Robolectric recorded, along with the
 * holder. Actions and broadcasts carry a per-manager prefix while the extras share one prefix, and
 * last clears the broadcast record so each check sees only what the next step sends.
 */
package com.meldetec.kacermasteroffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefixes, one per manager: actions append action.NAME and broadcasts
     * append broadcast.NAME.
     */
    private static final String M82 = "com.meldetec.kacermasteroffline.Audio161982.PlaylistManager.";
    private static final String M79 = "com.meldetec.kacermasteroffline.Audio161979.PlaylistManager.";
    private static final String M84 = "com.meldetec.kacermasteroffline.Audio161984.PlaylistManager.";
    private static final String M85 = "com.meldetec.kacermasteroffline.Audio161985.PlaylistManager.";
    private static final String EXTRA = "com.meldetec.kacermasteroffline.PlaylistManager.extra.";
    /**
     * File name under the files dir, used for every save and load in these tests.
     */
    private static final String FILE = "Audio161982_playlist.json";
    private static final String NAME = "Audio161982/playlist_633223_417767_161982";

    private static Intent intent(Class<?> manager, String prefix, String action) {
        // Every request names the same file, and the manager class makes the intent explicit,
        // which Host.deliver needs.
        return new Intent(prefix + "action." + action, null, Host.context(), manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expand(Class<?> manager, String prefix) {
        // Points the expand at the Audio161982 arrays (four tracks) and asks for a save once the
        // list is built, so one EXPAND yields both an EXPANDED and a SAVED broadcast.
        return intent(manager, prefix, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio161982_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio161982_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio161982_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio161982_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty list a screen hands over before EXPAND. */
    private static Playlist template() {
        return new PlaylistExpander(Host.context()).setName(NAME).setCreateMode(PlaylistCreateMode.AUTOMATIC)
                .setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.ALL_TRACKS).build();
    }

    /** The last broadcast, which must have the given action; clears the record. */
    private static Intent last(String action) {
        // Needs at least one recorded broadcast: with none, sent.size() - 1 is -1 and get throws.
        List<Intent> sent = Host.app().getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        Host.app().clearBroadcastIntents();
        assertEquals(action, intent.getAction());
        return intent;
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static void roundTrip(Class<?> manager, String prefix, Consumer<Playlist> setter, Supplier<Playlist> getter) {
        // The managers read the holder set here, so the setter must run before the intent is
        // delivered.
        setter.accept(template());
        Host.deliver(expand(manager, prefix));
        List<Intent> sent = Host.app().getBroadcastIntents();
        // The first broadcast is the expand and carries the playlist's name as its id; the save
        // follows as the last one.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(NAME, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        last(prefix + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = getter.get();
        assertEquals(4, expanded.size());
        assertEquals("Whistling song 2", expanded.getItem(1).getTitle());
        assertTrue(new File(Host.context().getFilesDir(), FILE).isFile());

        // Emptying the holder shows that the loaded list came from the file, not from memory.
        setter.accept(null);
        Host.deliver(intent(manager, prefix, "LOAD"));
        last(prefix + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = getter.get();
        // matches and isSame compare content, because the loaded list is a new object built from
        // the file.
        assertTrue(loaded.matches(expanded));
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertTrue(AudioItem.isSame(expanded.getItem(3), loaded.getItem(3)));
    }

    @Test
    public void manager82ExpandsSavesAndLoadsBack() {
        roundTrip(Audio161982_PlaylistManager.class, M82, Audio161982_PlaylistManager::setLastPlaylist,
                Audio161982_PlaylistManager::getLastPlaylist);
    }

    @Test
    public void manager84ExpandsSavesAndLoadsBack() {
        roundTrip(Audio161984_PlaylistManager.class, M84, Audio161984_PlaylistManager::setCurrentPlaylist,
                Audio161984_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws InterruptedException {
        // No file has been written yet, so LOAD reports NOT_LOADED with status NOT_FOUND.
        Host.deliver(intent(Audio161982_PlaylistManager.class, M82, "LOAD"));
        assertEquals("NOT_FOUND", status(last(M82 + "broadcast.PLAYLIST_NOT_LOADED")));

        Audio161982_PlaylistManager.setLastPlaylist(template());
        Host.deliver(intent(Audio161982_PlaylistManager.class, M82, "SAVE"));
        last(M82 + "broadcast.PLAYLIST_SAVED");
        // A 5 ms pause on the real clock makes the saved file older than the 1 ms
        // MAX_AGE_MILLISECS below, so the load is refused as STALE.
        Thread.sleep(5);
        Host.deliver(intent(Audio161982_PlaylistManager.class, M82, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status(last(M82 + "broadcast.PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        Audio161982_PlaylistManager.setLastPlaylist(null);
        Host.deliver(intent(Audio161982_PlaylistManager.class, M82, "SAVE"));
        // The error status is both broadcast and kept where readStatus finds it, and no file is
        // written.
        assertEquals("ERROR_SAVING", status(last(M82 + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio161982_PlaylistManager.readStatus(Host.context()));
        assertFalse(new File(Host.context().getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelEndsTheRunningLoadAsCancelled() throws Exception {
        // A file exists, so the load would succeed without the cancel.
        new PlaylistFileCache(template()).write(Host.context(), FILE);
        Audio161982_PlaylistManager.setLastPlaylist(null);
        // One instance takes both calls, the CANCEL through onStartCommand and then LOAD through
        // onHandleIntent. That same instance reports the load as cancelled and leaves the holder
        // empty.
        Audio161982_PlaylistManager manager = Robolectric.buildService(Audio161982_PlaylistManager.class).create().get();
        manager.onStartCommand(intent(Audio161982_PlaylistManager.class, M82, "CANCEL"), 0, 1);
        manager.onHandleIntent(intent(Audio161982_PlaylistManager.class, M82, "LOAD"));
        assertEquals("CANCELLED_LOADING", status(last(M82 + "broadcast.ERROR")));
        assertNull(Audio161982_PlaylistManager.getLastPlaylist());
    }

    @Test
    public void expandWithoutResourceIdsIsAnError() {
        Audio161979_PlaylistManager.setLastPlaylist(template());
        // The intent carries only FILENAME and no array ids, so there is nothing to expand from.
        Host.deliver(intent(Audio161979_PlaylistManager.class, M79, "EXPAND"));
        assertEquals("ERROR_EXPANDING", status(last(M79 + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio161979_PlaylistManager.readStatus(Host.context()));
    }

    /** A cancel between two expands on one instance; the first expand's expander is done. */
    private static void cancelBeforeTheSecondExpand(Class<?> type, String prefix, Consumer<Intent> start,
            Consumer<Intent> handle) {
        // The first expand completes and is cleared from the record. After the cancel, the second
        // expand must send exactly one broadcast, the cancelled error, with neither an EXPANDED
        // nor a SAVED one.
        handle.accept(expand(type, prefix));
        Host.app().clearBroadcastIntents();
        start.accept(intent(type, prefix, "CANCEL"));
        handle.accept(expand(type, prefix));
        List<Intent> sent = Host.app().getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("CANCELLED_EXPANDING", status(last(prefix + "broadcast.ERROR")));
    }

    @Test
    public void cancelledExpandIsReportedOnce() {
        Audio161979_PlaylistManager.setLastPlaylist(template());
        Audio161979_PlaylistManager m79 = Robolectric.buildService(Audio161979_PlaylistManager.class).create().get();
        // The two managers differ in their holder methods, so start and handle are passed as
        // lambdas over each instance.
        cancelBeforeTheSecondExpand(Audio161979_PlaylistManager.class, M79, i -> m79.onStartCommand(i, 0, 1),
                m79::onHandleIntent);
        Audio161985_PlaylistManager.setCurrentPlaylist(template());
        Audio161985_PlaylistManager m85 = Robolectric.buildService(Audio161985_PlaylistManager.class).create().get();
        cancelBeforeTheSecondExpand(Audio161985_PlaylistManager.class, M85, i -> m85.onStartCommand(i, 0, 1),
                m85::onHandleIntent);
    }

    private static boolean spinnerPending(ActivityController<?> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // True while the screen still owes a progress spinner for a pending manager action.
        return state.getBoolean("StartProgressWhenActionReady");
    }

    @Test
    public void screenAdoptsTheExpandedAndLoadedListsAndHidesTheSpinner() {
        ActivityController<Audio161982> controller = Host.launch(Audio161982.class);
        Audio161982 screen = controller.get();
        Playlist built = screen.playlist;
        // Simulates the manager finding no saved list. Only the main looper runs, so the screen
        // reacts but the intents it starts are not yet delivered, and the spinner is still
        // pending.
        Host.context().sendBroadcast(new Intent(M82 + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinnerPending(controller));
        // Pumping delivers those intents. The screen then holds the manager's expanded list object
        // itself, with four rows, and the spinner is no longer pending.
        Host.pump();
        assertFalse(spinnerPending(controller));
        Playlist expanded = screen.playlist;
        assertNotSame(built, expanded);
        assertSame(Audio161982_PlaylistManager.getLastPlaylist(), expanded);
        assertEquals(4, screen.getListAdapter().getCount());

        // Changes the repeat mode on the screen, and the reload below must keep ONE_TRACK.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        Host.deliver(intent(Audio161982_PlaylistManager.class, M82, "LOAD"));
        Host.pump();
        // The load yields a new list with the same content, and the adapter now serves that list's
        // items.
        assertNotSame(expanded, screen.playlist);
        assertTrue(screen.playlist.matches(expanded));
        assertSame(screen.playlist.getItem(0), screen.getListAdapter().getItem(0));
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
    }
}
