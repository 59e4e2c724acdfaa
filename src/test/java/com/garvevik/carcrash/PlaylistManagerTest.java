/*
 * These tests exercise the playlist manager service end to end. Each test starts LOAD, SAVE,
 * EXPAND or CANCEL intents through Host, then checks the stored status from readStatus, the action
 * and STATUS extra of the newest local broadcast, and the playlist file or the manager's current
 * playlist. Playlists are compared field by field through fields(), and files are read back with
 * PlaylistLoader into a new Playlist. The later tests launch the screen itself to check that it
 * lists a saved playlist, expands one it cannot load, and saves when left. listen() installs Host
 * and clears the current playlist before each test, and forget() drops the cached services after
 * it.
 */
package com.garvevik.carcrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Broadcast and action names are this prefix followed by "broadcast." or "action." and a name;
     * last() strips it off again.
     */
    private static final String M = Audio80537_PlaylistManager.getPrefix();
    private static final String X = "com.garvevik.carcrash.PlaylistManager.extra.";
    private static final String FILE = "Audio80537_playlist.json";
    /**
     * One day in milliseconds, 86,400,000, passed as the maximum age for loads.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void listen() {
        Host.install();
        // The current playlist is set through a static call, so it is cleared to keep one test's
        // playlist out of the next.
        Audio80537_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter f = new IntentFilter();
        for(String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            f.addAction(M + "broadcast." + b);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent.add(i);
            }
        }, f);
    }

    @After
    public void forget() {
        Host.reset();
    }

    /**
     * Every field gets a value that differs from its default, so a fields() comparison checks the
     * round trip of each one, including item 1's remote type, artist, album and year, and the
     * current index 1.
     */
    private static Playlist playlist() {
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = "Audio80537/playlist_0";
        b.ownerClass = Audio80537.class.getName();
        b.source = Playlist.PlaylistSource.MANUAL;
        b.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        b.expandState = Playlist.Builder.ExpandState.EXPANDED;
        Playlist p = b.setTracks(new String[] { "horn.wav", "http://a.b/c.mp3" }, new String[] { "Saved horn", "Far" },
                new String[] { "d0", "d1" }, new String[] { "ASSET", "REMOTE" }).build();
        p.title = "t";
        p.folder = "f";
        p.description = "d";
        p.category = "c";
        p.filename = "n";
        p.version = 3;
        p.playbackPosition = 1200;
        p.getItem(1).artist = "ar";
        p.getItem(1).album = "al";
        p.getItem(1).year = "1999";
        p.setCurrentIndex(1);
        return p;
    }

    /**
     * Lists the fields in a fixed order, so one assertEquals compares them all and a failure shows
     * every value.
     */
    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.id, p.title, p.folder, p.description, p.category, p.ownerClass, p.filename, p.version,
                p.source, p.shuffleMode, p.repeatMode, p.expandState, p.items, p.playbackPosition, p.getCurrentIndex());
    }

    private void start(Intent i) {
        ctx.startService(i);
        Host.deliver();
    }

    private Intent intent(String action) {
        return new Intent(M + "action." + action, null, ctx, Audio80537_PlaylistManager.class);
    }

    /**
     * Loads with a maximum age of one day.
     */
    private Intent load(String file) {
        return intent("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", DAY);
    }

    /**
     * The four resource arrays are read index by index into tracks, and the result is saved to
     * FILE once expanded.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio80537_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio80537_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio80537_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio80537_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String file, String text) throws Exception {
        try(OutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * For example, action M + "broadcast.ERROR" with STATUS "ERROR_SAVING" gives "broadcast.ERROR
     * ERROR_SAVING"; with no STATUS extra, only the action remains.
     */
    private String last() {
        Intent i = sent.get(sent.size() - 1);
        String s = i.getStringExtra(X + "STATUS");
        return i.getAction().substring(M.length()) + (s != null ? " " + s : "");
    }

    private PlaylistStatus status() {
        return Audio80537_PlaylistManager.readStatus(ctx);
    }

    private Playlist read(String file) throws Exception {
        Playlist.PlaylistLoader ld = new Playlist.PlaylistLoader();
        ld.load(ctx, file);
        return new Playlist(ld, ctx);
    }

    @Test
    public void saveWritesTheCurrentPlaylistToTheNamedFile() throws Exception {
        Playlist p = playlist();
        Audio80537_PlaylistManager.setCurrentPlaylist(p);
        start(intent("SAVE").putExtra(X + "FILENAME", "p.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        assertEquals(fields(p), fields(read("p.json")));

        // A SAVE with no file name must fail with ERROR_SAVING in both the stored status and the
        // broadcast.
        start(intent("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("broadcast.ERROR ERROR_SAVING", last());
    }

    @Test
    public void loadGivesTheSavedPlaylistOrTellsWhyNot() throws Exception {
        Playlist p = playlist();
        new Playlist.PlaylistLoader(p).save(ctx, "p.json");
        start(load("p.json"));
        assertEquals("broadcast.PLAYLIST_LOADED", last());
        assertEquals(fields(p), fields(Audio80537_PlaylistManager.getCurrentPlaylist()));

        // Three failure cases: a file that does not exist, a stamp older than the allowed age, and
        // truncated JSON.
        start(load("none.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());
        // Stamped now minus 86,460,000 ms, which is one minute past the one-day limit, so the load
        // is STALE.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - DAY - 60000) + "}");
        start(load("old.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
        write("bad.json", "{\"timestamp\":");
        start(load("bad.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last());
    }

    @Test
    public void expandBuildsThePlaylistFromTheResourceArraysAndSavesIt() throws Exception {
        Audio80537_PlaylistManager.setCurrentPlaylist(playlist());
        start(expand());
        // EXPANDED is broadcast first and SAVED last, because SAVE_AFTER_EXPANDING asks for a save
        // after the expansion.
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED", last());
        Playlist e = read(FILE);
        assertEquals(Arrays.asList(ctx.getResources().getStringArray(R.array.Audio80537_track_files)),
                Arrays.asList(e.getUrl(0), e.getUrl(1), e.getUrl(2)));
        assertEquals("Horn", e.getItem(2).title);
        assertEquals("A car horn", e.getItem(2).description);
        assertEquals(AudioItem.Type.ASSET, e.getItem(2).type);
        assertEquals(3, e.size());
        // The expanded playlist replaces the one set before the expand.
        assertEquals(fields(e), fields(Audio80537_PlaylistManager.getCurrentPlaylist()));

        // A play that waits for this playlist takes the expanded one.
        start(new Intent("com.garvevik.carcrash.audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra("com.garvevik.carcrash.extra.PLAYLIST_ID", "Audio80537/playlist_0"));
        // A second expand completes the play that is waiting for this playlist id, so the service
        // must hold the manager's current playlist object itself.
        start(expand());
        assertSame(Audio80537_PlaylistManager.getCurrentPlaylist(), Host.service(AudioService.class).getPlaylist());
    }

    // The cancel comes in while the load or expand waits on the worker thread.
    private void cancelWhileQueued(Intent work) {
        Audio80537_PlaylistManager m = Host.service(Audio80537_PlaylistManager.class);
        // The worker looper is read from the field that Host also reads for IntentService
        // instances.
        Looper worker = ReflectionHelpers.getField(m, "mServiceLooper");
        final CountDownLatch hold = new CountDownLatch(1);
        // Blocks the worker until countDown, so both intents below queue behind it and the CANCEL
        // arrives while the load or expand has not begun.
        new Handler(worker).post(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch(InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // onStartCommand is called directly because Host.deliver() idles the worker after each
        // start, which would finish the work before the CANCEL arrives.
        m.onStartCommand(work, 0, 1);
        m.onStartCommand(intent("CANCEL"), 0, 2);
        hold.countDown();
        // The worker runs the queued work, which ends cancelled; then the main looper runs so the
        // error broadcast arrives.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the cached manager, so the second call in the test builds a fresh one.
        Host.reset();
    }

    @Test
    public void cancelEndsALoadOrExpandWithAnError() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(ctx, "p.json");
        cancelWhileQueued(load("p.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("broadcast.ERROR CANCELLED_LOADING", last());

        Audio80537_PlaylistManager.setCurrentPlaylist(playlist());
        cancelWhileQueued(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
    }

    /**
     * Delivers the manager intents the screen starts, then advances the main looper clock by one
     * second so delayed posts run.
     */
    private ActivityController<Audio80537> launch() {
        ActivityController<Audio80537> c = Robolectric.buildActivity(Audio80537.class).setup();
        Host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    private static List<AudioItem> listed(Audio80537 a) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter();
        List<AudioItem> items = new ArrayList<>();
        for(int i = 0; i < adapter.getItemCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    /**
     * Gives null when the toolbar menu has no refresh item.
     */
    private static MenuItem refresh(Audio80537 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theScreenListsItsSavedPlaylistAndSavesItWhenLeft() throws Exception {
        Playlist p = playlist();
        new Playlist.PlaylistLoader(p).save(ctx, FILE);
        ActivityController<Audio80537> c = launch();
        assertEquals(p.items, listed(c.get()));

        // The file is deleted first, so a file found after the stop proves that leaving the screen
        // saved the list.
        ctx.deleteFile(FILE);
        c.pause().stop();
        Host.deliver();
        assertEquals(p.items, read(FILE).items);
    }

    @Test
    public void theScreenExpandsAPlaylistItCannotLoadAndRefreshesItOnRequest() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(ctx, FILE);
        // Overwrites the saved file with a timestamp only, a day and a minute old. The screen then
        // cannot load it, expands the three resource tracks and saves them, so the file matches
        // what is listed.
        write(FILE, "{\"timestamp\":" + (System.currentTimeMillis() - DAY - 60000) + "}");
        Audio80537 a = launch().get();
        assertEquals(read(FILE).items, listed(a));
        assertEquals(3, listed(a).size());
        MenuItem refresh = refresh(a);
        assertFalse(refresh.isActionViewExpanded());

        // While the refresh runs, its action view stays expanded; delivering the queued work
        // collapses it.
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.deliver();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void theScreenHasNoRefreshWithoutASavedPlaylist() {
        // With no saved file there is no refresh item, yet the screen still lists the three
        // expanded tracks.
        Audio80537 a = launch().get();
        assertNull(refresh(a));
        assertEquals(3, listed(a).size());
    }

    @Test
    public void aLoadIsStaleOnlyBeyondAPositiveMaximumAge() throws Exception {
        write("old.json", "{\"timestamp\":1000}");
        // A file stamped at 1000 ms is still FRESH when loaded with this intent, so its load
        // applies no age limit.
        start(Audio80537_PlaylistManager.createLoadIntent(ctx, "old.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        // One minute inside the one-day limit is FRESH; a stamp one minute in the future is STALE.
        write("new.json", "{\"timestamp\":" + (System.currentTimeMillis() - DAY + 60000) + "}");
        start(load("new.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        write("future.json", "{\"timestamp\":" + (System.currentTimeMillis() + 60000) + "}");
        start(load("future.json"));
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void theStatusTellsWhatIsRunning() {
        // Each entry is a status name followed by the isLoading, isSaving and isExpanding flags.
        // For example, "EXPANDING 111" means expanding also counts as loading and saving, while
        // SAVED and FRESH set none.
        String[] expected = { "LOADING 100", "EXPANDING 111", "SAVING 010", "SAVED 000", "FRESH 000" };
        for(String e : expected) {
            String name = e.split(" ")[0];
            // The status string is written straight into the manager's preference file, so the
            // flags can depend only on that stored name.
            ctx.getSharedPreferences("com.garvevik.carcrash.Audio80537.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", name).commit();
            String got = name + " " + (Audio80537_PlaylistManager.isLoading(ctx) ? 1 : 0)
                    + (Audio80537_PlaylistManager.isSaving(ctx) ? 1 : 0) + (Audio80537_PlaylistManager.isExpanding(ctx) ? 1 : 0);
            assertEquals(e, got);
        }
    }
}
