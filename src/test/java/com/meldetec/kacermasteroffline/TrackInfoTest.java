/*
 * Tests the track-info lookup and the info dialog of three player screens. HtmlLoadTask reads a
 * status page from a local HttpServer, and each test changes the server's response code and page
 * between lookups to drive the failure paths. The helpers trackInfo, text and await come from
 * Audio161979Test. showInfo waits until the latest dialog is no longer the ProgressDialog, and
 * close dismisses the info dialog and removes it so the next showing builds it again.
 */
package com.meldetec.kacermasteroffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.meldetec.kacermasteroffline.Audio161979Test.await;
import static com.meldetec.kacermasteroffline.Audio161979Test.text;
import static com.meldetec.kacermasteroffline.Audio161979Test.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Six numbers and then the song title; the expectations show the task maps them to current,
     * status, peak, max, unique and bitrate, and keeps "Artist - Song, live" whole despite its
     * comma.
     */
    private static final String STATUS_PAGE = "<HTML><body>12,1,30,100,9,128,Artist - Song, live</body></html>";
    private HttpServer server;
    /**
     * Counts every request to the status page for the whole test; the stream test uses it to prove
     * a failed stream is not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the handler reads these on the server's thread while the test thread
     * changes them.
     */
    private volatile int code = 200;
    private volatile String page = STATUS_PAGE;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port, which stream() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet lookups of ".../stream" succeed, so HtmlLoadTask requests
        // this page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The page is sent even with a 404 code.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void parsesTheShoutcastStatusLine() throws Exception {
        Recorder recorder = lookUp(stream());
        ShoutcastInfo info = recorder.result;
        // A successful lookup calls onResult once and onError never.
        assertEquals(Arrays.asList("result"), recorder.calls);
        assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.getCurrentListeners(),
                info.getStatus(), info.getPeakListeners(), info.getMaxListeners(), info.getUniqueListeners(),
                info.getBitrate()));
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void unreadableOrUnparsablePagesReportTheirCodeThenGiveEmpty() throws Exception {
        String closed;
        // The socket is closed when the try ends, so the port refuses connections; an unreachable
        // server reports -1, the same code as a 404.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        assertFailure(closed, -1);
        code = 404;
        assertFailure(stream(), -1);
        code = 200;
        page = "<html><body>Server is down</body></html>";
        // A 200 page without the number list reports -3, and so does one with only five numbers.
        assertFailure(stream(), -3);
        page = "<body>12,1,30,100,9</body>";
        assertFailure(stream(), -3);
    }

    @Test
    public void assetInfoShowsTheTagsOrTheItemAlone() throws Exception {
        // Keys each asset's DataSource by its offset in the package, matching what asset() builds,
        // so the metadata below reaches the right row.
        DataSource.setFileDescriptorTransform((fd, offset) -> String.valueOf(offset));
        Audio161982 screen = Host.launch(Audio161982.class).get();
        DataSource row0 = asset(screen, "whistling_song_1.wav");
        addMetadata(row0, MediaMetadataRetriever.METADATA_KEY_ARTIST, "B. Finch");
        addMetadata(row0, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Meadows");
        addMetadata(row0, MediaMetadataRetriever.METADATA_KEY_YEAR, "2009");
        // Row 1's retriever throws, so its dialog shows the item's own title and hides the tag
        // fields.
        addException(asset(screen, "whistling_song_2.wav"), new IllegalArgumentException());

        Dialog info = showInfo(screen, 0);
        assertEquals(Arrays.asList("Whistling song 1", "B. Finch", "Meadows", "2009",
                "A clear whistle from the treetops"), Arrays.asList(text(info, R.id.title_text),
                text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text),
                text(info, R.id.description_text)));
        close(screen, info);
        info = showInfo(screen, 1);
        assertEquals("Whistling song 2", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void streamShowsItsStatusAndAFailedStreamIsNotFetchedAgain() throws Exception {
        Audio161973 screen = Host.launch(Audio161973.class).get();
        Playlist radio = new Playlist("Audio161973/radio", "Audio161973/radio", Arrays.asList(
                new AudioItem(stream(), "Radio one", "Birds live", SourceType.STREAM)),
                PlayOrder.SEQUENTIAL, RepeatMode.OFF, -1);
        // Writes the playlist cache, then has the playlist manager load it and pumps so the
        // screen's list holds the stream.
        new PlaylistFileCache(radio).write(screen, "Audio161973_playlist.json");
        Host.deliver(new Intent("com.meldetec.kacermasteroffline.Audio161973.PlaylistManager.action.LOAD", null,
                screen, Audio161973_PlaylistManager.class)
                .putExtra("com.meldetec.kacermasteroffline.PlaylistManager.extra.FILENAME", "Audio161973_playlist.json"));
        Host.pump();

        Dialog info = showInfo(screen, 0);
        // The stream title and the song title are joined by a blank line.
        assertEquals("Radio one\n\nArtist - Song, live", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        close(screen, info);
        code = 404;
        // The first 404 showing makes request 2; the second makes none, so the count stays 2 while
        // the dialog falls back to title and description.
        for (int i = 0; i < 2; i++) {
            info = showInfo(screen, 0);
            assertEquals("Radio one", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Birds live", text(info, R.id.description_text));
            assertEquals(2, requests.get());
            close(screen, info);
        }
    }

    @Test
    public void infoPendingWhileTheListLoadsIsShownAfterRecreation() throws Exception {
        // Queued AsyncTasks are dropped, so the list load never finishes and the info request
        // stays pending behind the loading dialog.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<? extends Activity> type : Arrays.asList(Audio161973.class, Audio161979.class, Audio161982.class)) {
            ActivityController<? extends Activity> controller = Host.launch(type);
            trackInfo(controller.get(), 1);
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            Bundle dialogs = new Bundle(); // the platform's record of the loading dialog, which Robolectric keeps apart
            dialogs.putIntArray("android:savedDialogIds", new int[] {3});
            dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
            state.putBundle("android:savedDialogs", dialogs);
            // Marks the screen's playlist manager as loading in its preferences before the screen
            // is recreated.
            Host.context().getSharedPreferences("com.meldetec.kacermasteroffline." + type.getSimpleName()
                    + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            controller.pause().stop().destroy();
            Robolectric.buildActivity(type).setup(state);
            Host.pump();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            // Row 1 is the second item on every screen, hence " song 2".
            assertTrue(text(info, R.id.title_text).endsWith(" song 2"));
        }
    }

    private static DataSource asset(Activity screen, String file) throws IOException {
        // Produces the same key the transform at the top of assetInfoShowsTheTagsOrTheItemAlone
        // gives for this asset.
        return DataSource.toDataSource(String.valueOf(screen.getAssets().openFd("Audio161982/" + file).getStartOffset()));
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static Dialog showInfo(Activity screen, int row) throws InterruptedException {
        trackInfo(screen, row);
        // If no dialog was ever shown, getLatestDialog is null, so this returns at once with null.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Activity screen, Dialog info) {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the dialog is removed.
        Host.pump();
        screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
    }

    private static Recorder lookUp(String uri) throws InterruptedException {
        Recorder recorder = new Recorder();
        new HtmlLoadTask(recorder).execute(uri);
        // A failed lookup still ends with onResult, so this wait ends on every path.
        await(() -> recorder.result != null);
        return recorder;
    }

    private static void assertFailure(String uri, int code) throws InterruptedException {
        Recorder recorder = lookUp(uri);
        assertEquals(Arrays.asList(code + " " + uri, "result"), recorder.calls);
        // Failure hands over the shared ShoutcastInfo.empty() instance itself, not an equal copy.
        assertSame(ShoutcastInfo.empty(), recorder.result);
    }

    private static final class Recorder implements TrackLoadListener {
        /**
         * Callbacks may come from the task's thread, so the list is thread-safe and keeps their
         * order.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile ShoutcastInfo result;

        @Override
        public void onResult(ShoutcastInfo result) {
            calls.add("result");
            this.result = result;
        }

        @Override
        public void onError(String uri, int errorCode) {
            // Recorded as "code uri", the form assertFailure expects ahead of "result".
            calls.add(errorCode + " " + uri);
        }
    }
}
