/*
 * Robolectric tests of the Audio161979 list screen, launched through Host, with Host.pump called
 * after each action before asserting. They cover playing a row from the screen's own asset folder,
 * the track-info flow from progress dialog through AssetTrackLoadTask to the tag dialog,
 * cancelling that lookup, and repeat and shuffle modes set on Audio161982 being applied when this
 * screen resumes.
 */
package com.meldetec.kacermasteroffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio161979Test {
    @Test
    public void startsFromItsOwnDataAndPlaysARow() {
        Audio161979 screen = Host.launch(Audio161979.class).get();
        // The screen lists four tracks from its own data.
        assertEquals(4, screen.getListAdapter().getCount());
        // Rows count from zero, so row 2 is the third track, trilling_song_3.wav, and the
        // playlist's audio folder is the screen's own name.
        shadowOf(screen.getListView()).performItemClick(2);
        Host.pump();
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        assertEquals("trilling_song_3.wav", Host.audioService.getCurrentItem().getUri());
        assertEquals("Audio161979", Host.audioService.getPlaylist().getAudioFolder());
        assertEquals("Trilling song 3", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheProgressThenTheTags() throws InterruptedException {
        // Every asset file descriptor is mapped to the key asset, so the shadow retriever returns
        // these three tags for whichever asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A. Wren");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hedges");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        Audio161979 screen = Host.launch(Audio161979.class).get();
        trackInfo(screen, 1);
        // Before the lookup finishes, the latest dialog is the progress dialog and the screen
        // holds the running task and the pending item.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(screen.infoTask instanceof AssetTrackLoadTask);
        assertEquals("Trilling song 2", screen.pendingItem.getTitle());

        // The lookup runs on a background thread, so the test polls until the screen reports the
        // info dialog showing.
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Trilling song 2", text(info, R.id.title_text));
        assertEquals("A. Wren", text(info, R.id.artist_text));
        assertEquals("Hedges", text(info, R.id.album_text));
        assertEquals("2011", text(info, R.id.year_text));
        // The Shoutcast line is hidden for an asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.infoTask);
        assertNull(screen.pendingItem);
        assertTrue(screen.showingTrackInfo);
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertFalse(screen.showingTrackInfo);
        assertFalse(info.isShowing());
    }

    @Test
    public void cancellingTheProgressCancelsTheLookup() {
        // Queued AsyncTask work is collected here instead of run, so the lookup is still pending
        // when the progress dialog is cancelled.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Audio161979 screen = Host.launch(Audio161979.class).get();
        trackInfo(screen, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        TrackLoadTask task = screen.infoTask;
        // Cancelling the progress dialog cancels the task and clears the screen's task and pending
        // item.
        progress.cancel();
        Host.pump();
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());
        // Running the held work afterwards must not open an info dialog: the latest dialog is
        // still the progress one.
        held.forEach(Runnable::run);
        Host.pump();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void modesSetOnAnotherScreenAreObeyedWhenItComesBack() {
        ActivityController<Audio161979> controller = Host.launch(Audio161979.class);
        Audio161979 screen = controller.get();
        // The screen is paused and stopped so Audio161982 can take the foreground and change the
        // modes.
        controller.pause().stop();
        Audio161982 other = Host.launch(Audio161982.class).get();
        other.findViewById(R.id.indicator_repeat_box).performClick();
        other.findViewById(R.id.indicator_shuffle_box).performClick();
        controller.restart().start().resume();
        Host.pump();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        shadowOf(screen.getListView()).performItemClick(1);
        Host.pump();
        // After 4 s on the main looper's clock, row 1's track is still current and playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.pump();
        assertEquals("trilling_song_2.wav", Host.audioService.getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    static void trackInfo(android.app.Activity screen, int row) {
        // getChildAt counts laid-out child views, so row must be among the rows on screen.
        ListView list = screen.findViewById(android.R.id.list);
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The first menu entry must be Track info before it is clicked, so a reordered menu fails
        // here.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** Runs the main looper until the condition holds (the lookups run on AsyncTask's threads), 5 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times 10 ms, about 5 s, and returns quietly on timeout, leaving the
        // caller's assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.pump();
        }
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
