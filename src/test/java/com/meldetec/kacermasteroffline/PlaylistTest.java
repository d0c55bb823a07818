/*
 * Robolectric tests of Playlist on the four-track Audio161973 arrays. They cover how moveToNext
 * and moveToPrevious step under each repeat mode and under shuffle, writing and reading a list
 * through PlaylistFileCache, and which type arrays make a list expandable. build assembles the
 * list through PlaylistExpander, and assertMoves checks both the result of one step and the index
 * it leaves.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist build(PlayOrder order, RepeatMode repeat) {
        Context context = Host.context();
        return new PlaylistExpander(context).setName("Audio161973/playlist_633223_417767_161973")
                .addTracks(context, R.array.Audio161973_track_files, R.array.Audio161973_track_titles,
                        R.array.Audio161973_track_descriptions, R.array.Audio161973_track_types)
                .setCreateMode(PlaylistCreateMode.AUTOMATIC).setPlayOrder(order).setRepeatMode(repeat).build();
    }

    private static void assertMoves(Playlist playlist, PlaylistAdvanceType type, boolean moved, int index) {
        // In these tests a false result leaves the index where it was.
        assertEquals(moved, playlist.moveToNext(type));
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void screenListShowsTheTitlesOfItsArrays() {
        Audio161973 screen = Host.launch(Audio161973.class).get();
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        String[] titles = screen.getResources().getStringArray(R.array.Audio161973_track_titles);
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = adapter.getView(i, null, list).findViewById(R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void repeatOffStopsAtTheEndOnlyWhenATrackEnds() {
        Playlist playlist = build(PlayOrder.SEQUENTIAL, RepeatMode.OFF);
        // Index 3 is the last of four tracks. With repeat off, an AUTOMATIC step returns false and
        // stays, a MANUAL step wraps to 0, and moveToPrevious from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        assertMoves(playlist, PlaylistAdvanceType.AUTOMATIC, false, 3);
        assertMoves(playlist, PlaylistAdvanceType.MANUAL, true, 0);
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneTrackRepeatsOnlyWhenATrackEnds() {
        Playlist playlist = build(PlayOrder.SEQUENTIAL, RepeatMode.ONE_TRACK);
        // With ONE_TRACK an AUTOMATIC step returns true but keeps index 1, while MANUAL still
        // advances to 2.
        playlist.setCurrentIndex(1);
        assertMoves(playlist, PlaylistAdvanceType.AUTOMATIC, true, 1);
        assertMoves(playlist, PlaylistAdvanceType.MANUAL, true, 2);
        assertTrue(playlist.moveToPrevious());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsWhenTheLastTrackEnds() {
        Playlist playlist = build(PlayOrder.SEQUENTIAL, RepeatMode.ALL_TRACKS);
        // From 2, two AUTOMATIC steps go to 3 and then wrap to 0.
        playlist.setCurrentIndex(2);
        assertMoves(playlist, PlaylistAdvanceType.AUTOMATIC, true, 3);
        assertMoves(playlist, PlaylistAdvanceType.AUTOMATIC, true, 0);
    }

    @Test
    public void shuffleKeepsTheShownIndicesAndPlaysEachTrackOnce() {
        Playlist playlist = build(PlayOrder.SHUFFLE, RepeatMode.ALL_TRACKS);
        String[] titles = Host.context().getResources().getStringArray(R.array.Audio161973_track_titles);
        List<Integer> played = new ArrayList<>();
        // Four MANUAL steps from the fresh list record the order played. Meanwhile getItem(i)
        // keeps giving the i-th title, so shuffle changes only the play order, not the item
        // indices.
        for (int i = 0; i < titles.length; i++) {
            assertTrue(playlist.moveToNext(PlaylistAdvanceType.MANUAL));
            played.add(playlist.getCurrentIndex());
            assertEquals(titles[i], playlist.getItem(i).getTitle());
        }
        // Four distinct indices from four steps means no track repeated before the cycle ended.
        assertEquals(titles.length, new HashSet<>(played).size());
        // The next step starts the same order again at played[0], and stepping back from there
        // returns to the last track played.
        assertMoves(playlist, PlaylistAdvanceType.AUTOMATIC, true, played.get(0));
        assertTrue(playlist.moveToPrevious());
        assertEquals((int) played.get(titles.length - 1), playlist.getCurrentIndex());
    }

    @Test
    public void writtenPlaylistReadsBackWithItemsModesAndId() throws IOException {
        Playlist playlist = build(PlayOrder.SHUFFLE, RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // Written under the files dir and read by a fresh cache, so nothing is shared but the
        // file.
        new PlaylistFileCache(playlist).write(Host.context(), "test_playlist.json");
        PlaylistFileCache cache = new PlaylistFileCache();
        cache.read(Host.context(), "test_playlist.json");
        Playlist read = cache.toPlaylist(Host.context());
        assertTrue(read.matches(playlist));
        // The name given in build starts with Audio161973/, and that part comes back as the audio
        // folder.
        assertEquals("Audio161973", read.getAudioFolder());
        assertEquals(PlayOrder.SHUFFLE, read.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, read.getRepeatMode());
        // The current index, play order and repeat mode travel through the file along with the
        // items.
        assertEquals(2, read.getCurrentIndex());
        assertEquals(playlist.size(), read.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(AudioItem.isSame(playlist.getItem(i), read.getItem(i)));
            assertEquals(playlist.getItem(i).getDescription(), read.getItem(i).getDescription());
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrowsFileNotFound() throws IOException {
        // A missing file raises FileNotFoundException instead of yielding an empty cache.
        new PlaylistFileCache().read(Host.context(), "no_such_playlist.json");
    }

    @Test
    public void onlyAListWithANonAssetTrackIsExpandable() {
        Context context = Host.context();
        // The real Audio161973 types make the list not expandable.
        assertFalse(Playlist.isExpandable(context, R.array.Audio161973_track_types, R.array.Audio161973_track_files));
        Resources base = context.getResources();
        // Answers every getStringArray with the same mix, so both the types and the files arrays
        // read as asset, url, asset, stream; a list with url and stream entries is expandable.
        Resources mixed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[] {"asset", "url", "asset", "stream"};
            }
        };
        // The wrapper hands isExpandable the mixed resources under the same ids as above.
        Context wrapper = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return mixed;
            }
        };
        assertTrue(Playlist.isExpandable(wrapper, R.array.Audio161973_track_types, R.array.Audio161973_track_files));
    }
}
