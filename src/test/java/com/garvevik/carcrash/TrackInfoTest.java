/*
 * Tests the track info dialog, sharing, the playback items that act on SoundboardService, and
 * RemoteMetadataTask reading a status page from a local HTTP server. setUp installs Host and
 * builds the activity. Tests pick menu items by group id and list position. Background work is
 * awaited with get(), then the main looper is idled so results posted back to the main thread are
 * applied.
 */
package com.garvevik.carcrash;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Audio80537 activity;

    @Before
    public void setUp() {
        Host.install();
        activity = Robolectric.buildActivity(Audio80537.class).setup().get();
    }

    @Test
    public void trackDetailsShowTheTagsReadFromTheSound() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // Tags are registered for the exact URL the playlist will hold, so the metadata lookup
        // finds them.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Audio80537_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(activity).setTracks(new String[]{url},
                new String[]{"Song"}, new String[]{""}, new String[]{"REMOTE"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        // Group 6 shows a progress dialog first. pendingTask.get waits for the background read,
        // and idle lets the info dialog replace it.
        activity.onContextItemSelected(item(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        activity.pendingTask.get();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title view shows the track title and artist separated by a blank line, and the
        // separate artist and description views are hidden.
        assertEquals("Song\n\nThe Band", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void shareSendsTheListeningToTextOfTheSound() throws Exception {
        // Sets the activity's private shareMenuEnabled flag through reflection.
        ReflectionHelpers.setField(activity, "shareMenuEnabled", true);
        // Sharing position 1 sends the listening-to text for Crash. The options share item uses
        // the activity's label instead.
        activity.onContextItemSelected(item(4, 1));
        assertEquals(activity.getString(R.string.listening_to, "Crash"), sharedText());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        PackageManager pm = activity.getPackageManager();
        String screen = pm.getActivityInfo(activity.getComponentName(), 0).loadLabel(pm).toString();
        assertEquals(activity.getString(R.string.listening_to, screen), sharedText());
    }

    @Test
    public void playPauseStopAndResetActOnTheService() {
        // Host.service gives the SoundboardService instance that the menu items act on.
        SoundboardService service = Host.service(SoundboardService.class);
        // Groups map to actions as the assertions show: 14 and 15 play, 16 pauses, 18 resets to 0,
        // 17 stops.
        activity.onContextItemSelected(item(14, 0));
        Host.deliver();
        assertTrue(service.isPlaying());
        // Lets 300 ms of main-looper time pass, so the pause finds a seek position above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.onContextItemSelected(item(16, 0));
        Host.deliver();
        assertTrue(service.isPaused() && service.getSeekPosition() > 0);
        activity.onContextItemSelected(item(18, 0));
        // The reset only needs the main looper idled, not Host.deliver.
        idle();
        assertEquals(0, service.getSeekPosition());
        activity.onContextItemSelected(item(15, 0));
        Host.deliver();
        assertTrue(service.isPlaying());
        activity.onContextItemSelected(item(17, 0));
        Host.deliver();
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteTaskFillsTheInfoFromTheStatusLine() throws Exception {
        // A one-element array lets the handler serve whatever page the test has set at that
        // moment.
        String[] page = {"<html><body>12,1,40,100,30,128,The Band - Song, live</body></html>"};
        // Port 0 lets the system pick a free port, which the URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Only /7.html is served, so the parsed info shows the task fetched /7.html on the
            // stream's host and port.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            StreamInfo info = fetch(url);
            // The six leading numbers fill currentListeners, status, peakListeners, maxListeners,
            // totalListeners and bitrate in that order. Everything after the sixth comma,
            // including its own comma, becomes the description.
            assertEquals("12 1 40 100 30 128 The Band - Song, live", info.currentListeners + " " + info.status + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.totalListeners + " " + info.bitrate
                    + " " + info.getDescription());
            // Not a status line: no info
            page[0] = "<html><body>Server is down</body></html>";
            // A page without a status line gives the shared StreamInfo.empty() instance itself.
            assertSame(StreamInfo.empty(), fetch(url));
        }
        finally {
            // Stops with no delay, inside finally, so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    private static StreamInfo fetch(String url) throws Exception {
        // A one-element array lets the callback hand its result out of the lambda.
        StreamInfo[] info = new StreamInfo[1];
        RemoteMetadataTask task = new RemoteMetadataTask(result -> info[0] = result);
        task.execute(url);
        // get waits for the background work. idle then runs what the task posted to the main
        // thread, where the callback fills info[0].
        task.get();
        idle();
        return info[0];
    }

    private String sharedText() {
        // Each call takes the next started activity, so each share check reads its own intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The group id picks the action, and the item id carries the list position.
     */
    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
