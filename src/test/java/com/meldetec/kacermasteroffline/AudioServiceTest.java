/*
 * Robolectric tests of playback through the Audio161982 screen: taps on rows and buttons, then
 * checks of Host.audioService's state and the title view. A MediaPlayer create listener keeps the
 * newest player, so tests can tell a reused player from a new one and fire its completion and
 * error callbacks.
 */
package com.meldetec.kacermasteroffline;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Audio161982 screen;
    private MediaPlayer player;

    @Before
    public void launch() {
        // Reassigned on every creation, so player is always the most recently created MediaPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        screen = Host.launch(Audio161982.class).get();
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tap(1);
        assertPlaying(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseThenPlayResumesButARowTapRestarts() {
        tap(1);
        MediaPlayer loaded = player;
        // Advancing the looper clock by 1 s moves the shadow player's position to at least 1000 ms
        // before pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, Host.audioService.getPlaybackState());
        int paused = Host.audioService.getCurrentPosition();
        assertTrue(paused >= 1000);
        click(R.id.play);
        assertPlaying(1);
        // Play after pause resumes the same player from at least the paused position.
        assertSame(loaded, player);
        assertTrue(Host.audioService.getCurrentPosition() >= paused);
        click(R.id.pause);
        // Tapping the row instead loads a new player that starts again below the paused position.
        tap(1);
        assertPlaying(1);
        assertNotSame(loaded, player);
        assertTrue(Host.audioService.getCurrentPosition() < paused);
    }

    @Test
    public void nextAndPreviousButtonsPlayTheNeighbouringTrack() {
        tap(1);
        // From row 1, next gives row 2 and two presses of previous give row 0.
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void completionWrapsUnderAllTracksAndStopsAtTheEndUnderOff() {
        // Two clicks on the repeat box reach ALL_TRACKS and a third returns to OFF.
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, Host.audioService.getRepeatMode());
        tap(3);
        // Completing the last row, index 3, wraps to row 0 under ALL_TRACKS.
        complete();
        assertPlaying(0);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, Host.audioService.getRepeatMode());
        tap(3);
        // Under OFF, completing the last row stops playback and leaves the index at 3.
        complete();
        assertEquals(PlaybackState.Stopped, Host.audioService.getPlaybackState());
        assertEquals(3, Host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayerErrorShowsItsMessageAsTheTitle() {
        tap(1);
        // An unknown player error stops playback and the newest broadcast is ERROR, whose message
        // the title view shows.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.pump();
        assertEquals(PlaybackState.Stopped, Host.audioService.getPlaybackState());
        List<Intent> sent = Host.app().getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals("com.meldetec.kacermasteroffline.broadcast.ERROR", error.getAction());
        assertFalse(title().isEmpty());
        assertEquals(error.getStringExtra("com.meldetec.kacermasteroffline.extra.ERROR_MESSAGE"), title());
    }

    private void tap(int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        Host.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private void complete() {
        shadowOf(player).invokeCompletionListener();
        Host.pump();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, Host.audioService.getPlaybackState());
        assertEquals(index, Host.audioService.getPlaylist().getCurrentIndex());
        // The shown title must match the entry at the same index in the screen's title array.
        assertEquals(screen.getResources().getStringArray(R.array.Audio161982_track_titles)[index], title());
    }
}
