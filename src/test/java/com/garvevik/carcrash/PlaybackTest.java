/*
 * These tests drive the soundboard screen and its SoundboardService through Robolectric. Each test
 * taps rows, clicks buttons, picks menu items or ends the shadow player, then calls Host.deliver()
 * so the started-service intents reach the service before the assertions run. The assertions read
 * the service's state, the screen's views, the saved repeat mode and the local broadcasts. setUp
 * installs Host first, so the receiver and the activity built after it work with the one fresh
 * service instance that Host binds and delivers to. State-changed and error broadcasts pile up in
 * sent in arrival order, so the newest is always at the end.
 */
package com.garvevik.carcrash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ActivityController<Audio80537> controller;
    private Audio80537 activity;
    /**
     * Taken from Host's cache after install, so this is the same object whose binder the activity
     * receives and to which Host.deliver() hands started intents.
     */
    private SoundboardService svc;
    /**
     * Collects every state-changed and error broadcast in arrival order; tests read the newest one
     * at the end of the list.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Must come first: install clears Host's service cache, so a service fetched before it
        // would be a different object from the one bound to the activity.
        Host.install();
        svc = Host.service(SoundboardService.class);
        IntentFilter filter = new IntentFilter("com.garvevik.carcrash.broadcast.STATE_CHANGED");
        filter.addAction("com.garvevik.carcrash.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(svc).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // view tree exists for row() and click().
        controller = Robolectric.buildActivity(Audio80537.class).setup();
        activity = controller.get();
    }

    /**
     * Forces a measure and layout pass on a 480 by 1200 frame, because the RecyclerView has no
     * view holders until it is laid out. Position i must fit inside that height; otherwise
     * findViewHolderForAdapterPosition gives null.
     */
    private View row(int i) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1200);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Each UI helper calls Host.deliver() after the action, so intents the screen started have
     * reached the service and the main looper is idle before anything is asserted.
     */
    private void tap(int i) {
        row(i).performClick();
        Host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.deliver();
    }

    /**
     * Fires the completion listener on the shadow of the service's current player, as if the sound
     * finished, then delivers any service starts that follow.
     */
    private void end() {
        shadowOf(svc.player).invokeCompletionListener();
        Host.deliver();
    }

    /**
     * Returns null unless the service is playing, so asserting a title also asserts that playback
     * is running.
     */
    private String playing() {
        return svc.isPlaying() ? svc.getCurrentItem().title : null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("com.garvevik.carcrash.SoundBoardActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void tapPlaysThatSoundAndMarksItsRow() {
        // In these tests rows 0, 1 and 2 play Skid, Crash and Horn.
        tap(1);

        assertEquals("Crash", playing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(svc.player).getState());
        Intent last = sent.get(sent.size() - 1);
        assertEquals("PLAYING", last.getStringExtra("com.garvevik.carcrash.extra.STATE"));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void buttonsPlayPauseStopStepAndCycleRepeat() {
        // With no row tapped, play starts Skid at row 0; next and prev then step one row at a
        // time.
        click(R.id.play);
        assertEquals("Skid", playing());
        click(R.id.pause);
        assertTrue(svc.isPaused());
        click(R.id.play);
        assertEquals("Skid", playing());
        click(R.id.next);
        assertEquals("Crash", playing());
        click(R.id.prev);
        assertEquals("Skid", playing());
        click(R.id.stop);
        assertTrue(svc.isStopped());

        // With the service on another playlist only the screen's marked row moves.
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "other";
        svc.setPlaylist(other.build());
        click(R.id.next);
        // The marked row moves from Skid's row 0 to row 1, yet the service, now holding a playlist
        // with another id, stays stopped.
        assertTrue(row(1).isActivated());
        assertTrue(svc.isStopped());

        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each click must give
        // the matching toast and stored name, and the third click returns to the starting mode.
        for(int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
    }

    @Test
    public void optionsMenuRepeatStopAndCurrentTrack() {
        // One menu pick must reach both the preference file and the service.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        // A PopupMenu with no anchor only supplies an empty Menu for the activity to inflate;
        // onPrepareOptionsMenu is what is expected to set the checked items.
        Menu options = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(options);
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(options.findItem(R.id.repeat_mode_off).isChecked());

        tap(0);
        menu(R.id.stop);
        assertTrue(svc.isStopped());

        // After the stop there is no current track, so the go-to item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundThatEndsFollowsRepeatMode() {
        // Repeat starts OFF, so Horn, the last row, ends and the service stops.
        tap(2);
        end();
        assertTrue(svc.isStopped());

        // One click gives ONE_TRACK, so Crash replays when it ends, on a new player object rather
        // than the finished one.
        click(R.id.indicator_repeat);
        tap(1);
        Object first = svc.player;
        end();
        assertEquals("Crash", playing());
        assertNotSame(first, svc.player);

        // A second click gives ALL_TRACKS: Horn at row 2 wraps to Skid at row 0, and Skid's end
        // moves on to Crash.
        click(R.id.indicator_repeat);
        tap(2);
        end();
        assertEquals("Skid", playing());
        end();
        assertEquals("Crash", playing());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButRotationDoesNot() {
        tap(0);
        // pause() stops playback, and so does userLeaving(); a rotation's recreate() keeps Skid
        // playing.
        controller.pause();
        Host.deliver();
        assertTrue(svc.isStopped());

        controller.resume();
        tap(0);
        controller.userLeaving();
        Host.deliver();
        assertTrue(svc.isStopped());

        tap(0);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.deliver();
        assertEquals("Skid", playing());

        // recreate() builds a new activity instance, so the field is refetched before the
        // controller is driven further.
        activity = controller.get();
        // Playback started directly on the service after the screen stops still plays; only
        // destroy() stops it.
        controller.pause().stop();
        Host.deliver();
        activity.startService(new Intent(svc.getPlayAction(), null, activity, SoundboardService.class));
        Host.deliver();
        assertTrue(svc.isPlaying());
        controller.destroy();
        Host.deliver();
        assertTrue(svc.isStopped());
    }

    @Test
    public void soundThatCannotBePlayedShowsTheError() {
        // Item 0's url is replaced so that the tap ends in the error broadcast rather than in
        // playback.
        svc.getPlaylist().items.get(0).url = "missing.wav";
        tap(0);

        // The message carries the title "Skid", and both the broadcast extra and the title view
        // must show the same text.
        String message = activity.getString(R.string.playback_error, "Skid");
        Intent last = sent.get(sent.size() - 1);
        assertEquals(message, last.getStringExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE"));
        assertEquals(message, text(R.id.track_title));
        assertTrue(svc.isStopped());
    }

    @Test
    public void serviceRules() {
        // A player error reports like a missing file.
        tap(1);
        // what=1 is MediaPlayer's unknown error; only the main looper is idled, because no service
        // start is expected.
        shadowOf(svc.player).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.playback_error, "Crash"), text(R.id.track_title));
        assertTrue(svc.isStopped());

        // A tap on another row while paused plays that row instead of resuming.
        tap(0);
        click(R.id.pause);
        tap(2);
        assertEquals("Horn", playing());

        // A loaded playlist of the service's own keeps the sound it is on.
        Playlist.Builder same = new Playlist.Builder(activity);
        // Same id and owner as the service's playlist, and the service's current item object is
        // put at index 1, so the service adopts this playlist and reports index 1.
        same.id = "Audio80537/playlist_0";
        same.ownerClass = Audio80537.class.getName();
        same.setTracks(new String[]{"crash.wav", "x.wav"}, new String[]{"Crash", "X"},
                new String[]{"", ""}, new String[]{"ASSET", "ASSET"});
        Playlist loaded = same.build();
        loaded.items.set(1, svc.getCurrentItem());
        AudioService.onPlaylistExpanded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, svc.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());

        // A play for a playlist the service doesn't have waits until that playlist is loaded.
        Intent play = new Intent("com.garvevik.carcrash.audio.action.PLAY", null, activity, AudioService.class);
        play.putExtra("com.garvevik.carcrash.extra.TRACK_INDEX", 1);
        play.putExtra("com.garvevik.carcrash.extra.PLAYLIST_ID", "Audio80537/playlist_0");
        activity.startService(play);
        Host.deliver();
        AudioService waiting = Host.service(AudioService.class);
        assertTrue(waiting.isStopped());
        Playlist.Builder other = new Playlist.Builder(activity);
        other.id = "other";
        AudioService.onPlaylistLoaded(other.build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(waiting.getPlaylist());
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Horn", waiting.isPlaying() ? waiting.getCurrentItem().title : null);

        // 83000 ms is 83 s, which is 1 minute and 23 seconds, so "1:23".
        assertEquals("1:23", TimeFormatter.format(83000));
    }
}
