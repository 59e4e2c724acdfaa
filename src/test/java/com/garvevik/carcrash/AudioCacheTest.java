/*
 * Runs under Robolectric against a local HttpServer that serves a fixed 20000-byte sound, an HTML
 * page, a 404 and a slow download that is cancelled halfway. Each test drives AudioCacheService
 * with started intents or through Audio80537's cache connection. It then checks the action
 * suffixes the service broadcasts, the states of the cache items and the files on disk. setUp
 * clears the static cacheMap and resets Host so each test begins like a fresh process. restart
 * does the same in the middle of a test to check what survives a save.
 */
package com.garvevik.carcrash;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads, deletes, saves, loads and merges of the audio cache, through AudioCacheService
 * started and bound as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.garvevik.carcrash.";
    /**
     * A known 20000-byte pattern that every endpoint serves; assertArrayEquals checks the cached
     * copy against it.
     */
    private static final byte[] SOUND = new byte[20000];
    static {
        Arrays.fill(SOUND, (byte) 7);
    }

    /**
     * Action suffixes after AudioCache.broadcast., in arrival order; last keeps the newest intent
     * so its extras can be read.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Intent last;
    /**
     * Counts requests to the endpoints that respond answers, so a repeated download can be shown
     * to reach the server only once.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Application app;
    private AudioCacheService svc;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            last = intent;
        }
    };

    @Before
    public void setUp() throws IOException {
        // Android starts each run with no registered maps.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        // Reports external storage as mounted, which NetworkUtil.isDownloadAllowed requires along
        // with a connected network.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileDeleteTask's work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Host.install();
        svc = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Only these eight actions reach the receiver; any other broadcast the service sends goes
        // unrecorded.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // The filter has to list CATEGORY_DEFAULT to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 makes the system pick a free port on the loopback address; url() reads it back
        // from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.mp3", ex -> respond(ex, 200, "audio/mpeg"));
        server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=utf-8"));
        server.createContext("/gone.mp3", ex -> respond(ex, 404, "audio/mpeg"));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice the sound's length but sends only one copy before the cancel, so the
            // download is still waiting for bytes when the cancel comes.
            ex.sendResponseHeaders(200, 2 * SOUND.length);
            OutputStream out = ex.getResponseBody();
            out.write(SOUND);
            out.flush();
            // The user cancels while the sound comes in: Audio80537 starts this intent.
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            cancel.putExtra(P + "extra.FROM_URI", url("/slow.mp3"));
            // The cancel runs on the server's handler thread while the downloader waits for the
            // second half.
            Host.service(FileDownloader.class).onStartCommand(cancel, 0, 99);
            try {
                out.write(SOUND);
                out.close();
            } catch (IOException hungUp) {
                // The downloader may have closed the connection.
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        Host.reset();
    }

    /**
     * Answers with the given status and content type, always sends the sound as the body, and
     * counts the request.
     */
    private void respond(HttpExchange ex, int status, String type) throws IOException {
        requests.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, SOUND.length);
        ex.getResponseBody().write(SOUND);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with an action as Audio80537 does when it is not bound. */
    private void start(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        Host.deliver();
    }

    /** Runs Audio80537's cache connection against the running service. */
    private void connect() {
        // Takes the private cacheConnection of an Audio80537 that is built but not created, and
        // hands it the service's binder as a real bind would.
        ServiceConnection connection = ReflectionHelpers.getField(
                Robolectric.buildActivity(Audio80537.class).get(), "cacheConnection");
        connection.onServiceConnected(new ComponentName(app, AudioCacheService.class), svc.onBind(new Intent()));
        Host.deliver();
    }

    /** A new process: the service is destroyed, and a new one starts with no registered maps. */
    private void restart() {
        // Clearing cacheMap after onDestroy makes the new service know only what was saved to
        // files.
        svc.onDestroy();
        Host.deliver();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMap", null);
        Host.reset();
        svc = Host.service(AudioCacheService.class);
        // Cleared so later asserts see only the new service's broadcasts.
        broadcasts.clear();
    }

    @Test
    public void downloadFetchesTheSoundIntoTheCacheAndAutoplays() throws IOException {
        String uri = url("/sound.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, RequestCodes.nextCode(), new Intent("test.PLAY"), 0);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        app.startService(intent);
        Host.deliver();

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertEquals(CacheItem.State.DOWNLOADED, svc.getItem(uri).state);
        assertTrue(svc.isCached(uri));
        File file = new File(svc.getFilePath(uri));
        assertEquals(svc.getCacheDirectory(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        // The autoplay PendingIntent fired: its test.PLAY broadcast is the first one the app sent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        start("DOWNLOAD", uri);
        // Index 2 is the broadcast after DOWNLOADING and DOWNLOADED; the request count of 1 shows
        // the second start fetched nothing.
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(2));
        assertEquals(1, requests.get());
        // A call that starts no download leaves no download notification behind.
        assertTrue(shadowOf(svc).isForegroundStopped());
        start("DOWNLOAD", "");
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void htmlOrAnErrorStatusIsAnError() {
        // /page.mp3 fails on its text/html type despite status 200, and /gone.mp3 fails on its
        // 404, though both send the sound bytes.
        for (String path : new String[] {"/page.mp3", "/gone.mp3"}) {
            broadcasts.clear();
            String uri = url(path);
            start("DOWNLOAD", uri);
            assertEquals(path, Arrays.asList("ERROR"), broadcasts);
            // The ERROR broadcast carries the uri in FILE and the path in its message, and no file
            // is left where the item would be cached.
            assertEquals(uri, last.getStringExtra(P + "extra.FILE"));
            assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
            assertEquals(CacheItem.State.ERROR, svc.getItem(uri).state);
            assertFalse(new File(svc.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDuringADownloadLeavesNoPartialFile() {
        String uri = url("/slow.mp3");
        start("DOWNLOAD", uri);
        // The /slow.mp3 handler's cancel arrives in the middle of the body, so the item ends
        // CANCELLED with no DOWNLOADED broadcast and no partial file.
        assertEquals(CacheItem.State.CANCELLED, svc.getItem(uri).state);
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(new File(svc.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = url("/sound.mp3");
        start("DOWNLOAD", uri);
        File file = new File(svc.getFilePath(uri));
        assertTrue(file.exists());

        start("DELETE", uri);
        assertFalse(file.exists());
        // Delete keeps the entry in the map but sets it back to READY.
        assertEquals(CacheItem.State.READY, svc.getItem(uri).state);
        assertFalse(svc.isCached(uri));
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        connect();
        // Nothing saved yet: the load of audio_cache.dat finds no file.
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        String uri = url("/sound.mp3");
        start("DOWNLOAD", uri);
        // With no FILENAME extra the save goes to audio_cache.dat, which the assert below finds.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.deliver();
        assertEquals("SAVED", broadcasts.get(broadcasts.size() - 1));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        restart();
        // The new service knows nothing of the uri until the connection loads audio_cache.dat.
        assertFalse(svc.hasItem(uri));
        connect();
        assertEquals(Arrays.asList("LOADED"), broadcasts);
        assertEquals(CacheItem.State.DOWNLOADED, svc.getItem(uri).state);
        assertTrue(svc.isCached(uri));
    }

    @Test
    public void aCacheFileLoadedByNameIsAnnouncedAndCanBeLoadedAgain() throws Exception {
        // An empty map of the default size is written straight to other.dat; the loop loads that
        // same name twice, and each load must broadcast LOADED.
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).write(app.getFileStreamPath("other.dat"));
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", "other.dat");
        for (int i = 0; i < 2; i++) {
            app.startService(load);
            Host.deliver();
        }
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts);
    }

    @Test
    public void anotherCacheFileIsMergedAndDeleted() {
        String uri = url("/sound.mp3");
        start("DOWNLOAD", uri);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // A second cache file under another name, which the connection finds after restart.
        save.putExtra(P + "extra.FILENAME", "Audio80537_cache.dat");
        app.startService(save);
        Host.deliver();
        File merged = app.getFileStreamPath("Audio80537_cache.dat");
        assertTrue(merged.exists());

        restart();
        connect();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(svc.isCached(uri));
        // The connection keeps audio_cache.dat as current, deletes the merged file and records its
        // name as not found.
        assertEquals("audio_cache.dat", svc.currentFile);
        assertFalse(merged.exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio80537_cache.dat"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        // An earlier cache file in use, as another screen's connection would have left it.
        svc.switchCache("earlier.dat", false);
        String uri = url("/sound.mp3");
        // The app's bound call; the downloader reports after the cache connection switched files.
        svc.download(uri);
        connect();

        // connect moved the service to audio_cache.dat before the download reported, yet the
        // record went to earlier.dat, the file that was current when the download began.
        assertEquals("audio_cache.dat", svc.currentFile);
        assertFalse(svc.hasItem(uri));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        AudioCacheMap earlier = AudioCacheMap.read(app.getFileStreamPath("earlier.dat"));
        assertEquals(CacheItem.State.DOWNLOADED, earlier.getState(uri));
        assertTrue(earlier.isCached(uri));
        // earlier.dat stores a path made of the cache directory plus the file name, and the file
        // itself exists.
        assertEquals(svc.getCacheDirectory() + "/" + earlier.getFileName(uri), earlier.getFilePath(uri));
        assertTrue(new File(earlier.getFilePath(uri)).exists());
    }

    @Test
    public void aFullMapDropsItsEldestEntryAndItsFile() {
        String uri = url("/sound.mp3");
        start("DOWNLOAD", uri);
        File file = new File(svc.getFilePath(uri));
        // defaultCacheSize new entries on top of the download overflow the map, so its eldest
        // entry, the download, is dropped along with its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            svc.setState("http://127.0.0.1/" + i + ".mp3", CacheItem.State.QUEUED);
        // FileDeleteTask's result comes through the main looper, so it is delivered before the
        // DELETED broadcast is checked.
        Host.deliver();

        assertFalse(svc.hasItem(uri));
        assertFalse(file.exists());
        assertEquals("DELETED", broadcasts.get(broadcasts.size() - 1));
    }
}
