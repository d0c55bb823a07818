/*
 * Robolectric tests of AudioCacheService against a local HTTP server with four paths: a 20000-byte
 * audio file, an HTML page, a 500 error and a slow stream held back by a latch. The service is
 * created and bound once per test; requests go straight to onStartCommand through send, and
 * results are read from the broadcasts the app recorded, through sent, last and until. The cancel
 * test runs FileDownloader itself on its own thread.
 */
package com.meldetec.kacermasteroffline;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Requests use PREFIX plus action. and a name, broadcasts PREFIX plus broadcast. and a name.
     */
    private static final String PREFIX = "com.meldetec.kacermasteroffline.AudioCache.";
    private static final String FROM_URI = "com.meldetec.kacermasteroffline.extra.FROM_URI";
    private static final String TO_PATH = "com.meldetec.kacermasteroffline.extra.TO_PATH";
    private static final String FILENAME = "com.meldetec.kacermasteroffline.extra.FILENAME";
    /**
     * All zero bytes; what /song.mp3 serves and what the cached file must equal.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * Holds back the second half of /slow until counted down, or for 5 s at most.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String accept;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, 200, "audio/mpeg", SONG);
        });
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=UTF-8", new byte[100]));
        server.createContext("/fail", ex -> reply(ex, 500, "text/plain", new byte[1]));
        // A length of 0 sends the body chunked with no known length; 1000 bytes go out and are
        // flushed, then the handler waits on release before the rest.
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Binding returns an AudioCacheBinder whose getService gives the service the tests call
        // directly.
        service = (AudioCacheService) ((AudioCacheBinder) Robolectric.buildService(AudioCacheService.class)
                .create().get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // Counting down first lets a /slow handler still waiting finish.
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String key, String value) {
        // Every request carries ARG_AUTOPLAY true, and a null value leaves the named extra null.
        service.onStartCommand(new Intent(PREFIX + "action." + action).putExtra(key, value)
                .putExtra(AudioCacheService.ARG_AUTOPLAY, true), 0, 1);
    }

    /** The service's own broadcasts (status changes left out), by the last part of their action. */
    private static List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : Host.app().getBroadcastIntents()) {
            String action = intent.getAction();
            // For example PREFIX plus broadcast.DOWNLOADED is listed as DOWNLOADED, while status
            // changes are skipped.
            if (action.startsWith(PREFIX) && !action.endsWith("STATUS_CHANGE")) {
                actions.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private static Intent last(String name) {
        List<Intent> all = Host.app().getBroadcastIntents();
        // Searches newest first, so a repeated broadcast gives its latest instance.
        for (int i = all.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + name).equals(all.get(i).getAction())) {
                return all.get(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper every 10 ms until the condition holds and fails the test after 5
        // s.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadFillsTheCacheThenAnswersAlreadyInCache() throws IOException {
        String uri = url("/song.mp3");
        // The first request downloads: the DOWNLOADED broadcast carries the request's autoplay
        // flag and a path in the cache directory whose bytes equal SONG.
        send("DOWNLOAD", FROM_URI, uri);
        Host.pump();
        Intent done = last("DOWNLOADED");
        assertTrue(done.getBooleanExtra(AudioCacheService.ARG_AUTOPLAY, false));
        File file = new File(done.getStringExtra(TO_PATH));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(uri));

        // A second request for the cached URI is answered ALREADY_IN_CACHE with the same path and
        // no new download, and the status reads READY.
        send("DOWNLOAD", FROM_URI, uri);
        Host.pump();
        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), sent());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void aFailingServerGivesError() {
        String uri = url("/fail");
        send("DOWNLOAD", FROM_URI, uri);
        Host.pump();
        assertEquals(asList("ERROR"), sent());
        // The ERROR broadcast's FILE extra includes the HTTP status 500, and no partial file is
        // left at the mapped path.
        assertTrue(last("ERROR").getStringExtra("com.meldetec.kacermasteroffline.extra.FILE").contains("500"));
        assertEquals(CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void anHtmlPageIsRefused() {
        String uri = url("/page");
        send("DOWNLOAD", FROM_URI, uri);
        Host.pump();
        assertEquals(asList("ERROR"), sent());
        // A text/html reply is refused even with status 200; nothing is cached or written.
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("/slow");
        send("DOWNLOAD", FROM_URI, uri);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the test builds FileDownloader from the
        // recorded intent and runs its work on a thread of its own.
        Intent job = Host.app().getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Cancelling only after DOWNLOADING is reported makes the cancel hit a transfer in
        // progress.
        until(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        // The system hands the cancel to the running downloader.
        downloader.onStartCommand(Host.app().getNextStartedService(), 0, 2);
        // Letting /slow send its remaining bytes unblocks a read the worker may be waiting in.
        release.countDown();
        worker.join(5000);
        assertFalse(worker.isAlive());
        until(() -> service.getStatus(uri) == CacheState.CANCELLED);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(AudioCacheService.ARG_STATUS));
        // The cancel produces a CANCELLED status change but no DOWNLOADED or ERROR broadcast, and
        // the partial file is removed.
        assertEquals(asList("DOWNLOADING"), sent());
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", FROM_URI, uri);
        Host.pump();
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        send("DELETE", FROM_URI, uri);
        // DELETE is awaited by polling for its DELETED broadcast.
        until(() -> sent().contains("DELETED"));
        assertFalse(file.exists());
        assertEquals(uri, last("DELETED").getStringExtra(FROM_URI));
        assertFalse(service.isCached(uri));
        // After deletion the URI is no longer cached, yet its status reads READY.
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void selectCacheSavesTheCurrentMapAndLoadsTheRequestedOne() {
        // The first selection broadcasts only LOADED; each later one first saves the open map
        // under its file name, so moving to b.dat saves a.dat.
        service.selectCache("a.dat");
        Host.pump();
        service.setCached("u", true);
        service.selectCache("b.dat");
        Host.pump();
        // b.dat starts without u, and switching back to a.dat brings u back from the saved file.
        assertFalse(service.contains("u"));
        assertEquals("a.dat", last("SAVED").getStringExtra(FILENAME));
        service.selectCache("a.dat");
        Host.pump();
        assertTrue(service.isCached("u"));
        assertEquals(asList("LOADED", "SAVED", "LOADED", "SAVED", "LOADED"), sent());
        assertEquals("a.dat", last("LOADED").getStringExtra(FILENAME));
    }

    @Test
    public void saveAndLoadCacheRoundTripTheMapThroughTheFile() {
        service.setFilePath("u", "/x.audio");
        service.setCached("u", true);
        service.setProgress("u", 42);
        service.setStatus("u", CacheState.DOWNLOADED);
        // A null file name saves to and loads from the default file in the app's files directory.
        send("SAVE_CACHE", FILENAME, null);
        Host.pump();
        assertTrue(new File(Host.context().getFilesDir(), "com.meldetec.kacermasteroffline_cache.dat").exists());
        // These changes after the save are undone by the load, which replaces the in-memory entry
        // with the saved one.
        service.setCached("u", false);
        service.setStatus("u", CacheState.ERROR);
        send("LOAD_CACHE", FILENAME, null);
        Host.pump();
        assertTrue(service.isCached("u"));
        assertEquals("/x.audio", service.getFilePath("u"));
        assertEquals(42, service.getItem("u").progress);
        assertEquals(CacheState.DOWNLOADED, service.getStatus("u"));
        assertEquals(asList("SAVED", "LOADED"), sent());
    }

    @Test
    public void aMissingCacheFileLoadsAnEmptyMap() {
        service.setCached("u", true);
        // A missing file still broadcasts LOADED, empties the map and makes the requested name
        // current.
        send("LOAD_CACHE", FILENAME, "missing.dat");
        Host.pump();
        assertEquals(asList("LOADED"), sent());
        assertFalse(service.contains("u"));
        assertEquals("missing.dat", service.currentFile);
    }
}
