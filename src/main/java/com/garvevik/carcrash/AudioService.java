/*
 * Plays a Playlist with one MediaPlayer and reports each change as local broadcasts. Commands
 * arrive as start intents for play, pause, stop, previous and next; a play for a playlist not yet
 * held is parked as pending and the load PendingIntent is fired, and the static onPlaylistLoaded
 * or onPlaylistExpanded later hands the playlist over on the main thread and starts the parked
 * play. A static instance field lets those callbacks reach the running service. State goes STOPPED
 * to PREPARING on play, PLAYING once prepared, and back to STOPPED on stop, failure or the end of
 * the list.
 */
package com.garvevik.carcrash;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * Set in onCreate and cleared in onDestroy only while it is still this service, so an older
     * instance cannot unset a newer one.
     */
    private static AudioService instance;

    /**
     * Echoed in each STATE_CHANGED broadcast; a start intent without the extra keeps the last
     * value.
     */
    public int playerMode;
    MediaPlayer player;
    private State state = State.STOPPED;
    private Playlist playlist;
    private AudioItem item;
    /**
     * While pending, pendingId is the playlist the play waits for (null accepts any), pendingIndex
     * the track to start and pendingTitle the title shown meanwhile.
     */
    private boolean pending;
    private String pendingId;
    private String pendingTitle;
    private int pendingIndex = -1;

    /**
     * A subclass may override the prefix to get its own action strings.
     */
    protected String getActionPrefix() {
        return "com.garvevik.carcrash.audio.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "action.PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "action.PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "action.STOP";
    }

    public String getPrevAction() {
        return getActionPrefix() + "action.PREV";
    }

    public String getNextAction() {
        return getActionPrefix() + "action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if(instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerMode = intent.getIntExtra("com.garvevik.carcrash.extra.PLAYER_TYPE", playerMode);
        if(getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.garvevik.carcrash.extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra("com.garvevik.carcrash.extra.PLAYLIST_ID");
            // Parked when a play is already waiting, no playlist is held, or the intent names
            // another playlist; a null id accepts the held one.
            if(pending || playlist == null || (id != null && !id.equals(playlist.id))) {
                // Wait for the playlist: onPlaylistLoaded / onPlaylistExpanded starts the play.
                pending = true;
                pendingId = id;
                pendingIndex = index;
                pendingTitle = intent.getStringExtra("com.garvevik.carcrash.extra.TITLE");
                PendingIntent load = intent.getParcelableExtra("com.garvevik.carcrash.extra.PLAYLIST_LOAD_INTENT");
                if(load != null) {
                    try {
                        load.send();
                    }
                    catch(PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if(state == State.PAUSED && AudioItem.isSame(item, playlist.getItem(index))) {
                player.start();
                setState(State.PLAYING);
            }
            else {
                play(index);
            }
        }
        else if(getPauseAction().equals(action)) {
            if(state == State.PLAYING) {
                player.pause();
                setState(State.PAUSED);
            }
        }
        else if(getStopAction().equals(action)) {
            stop();
            stopSelf();
        }
        else if(getPrevAction().equals(action)) {
            if(playlist != null && playlist.previous())
                moved();
        }
        else if(getNextAction().equals(action)) {
            if(playlist != null && playlist.advance(Playlist.TriggerType.MANUAL))
                moved();
        }
        // Not sticky: a killed service is not recreated unless more start intents are pending.
        return START_NOT_STICKY;
    }

    // A playing or paused service plays the new current track, a stopped one only reports it.
    private void moved() {
        if(state == State.STOPPED) {
            broadcast(event("TRACK_CHANGED"));
            // setState re-broadcasts position and state even though the state stays STOPPED.
            setState(State.STOPPED);
        }
        else {
            play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        release();
        // An invalid index, such as -1 from a play without TRACK_INDEX, falls back to the current
        // track, or to 0 when the current index is negative.
        if(!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        // Cleared so getTrackTitle now gives the item's own title, falling back to no_track when
        // it has none.
        pendingTitle = null;
        broadcast(event("TRACK_CHANGED"));
        if(item == null) {
            setState(State.STOPPED);
            return;
        }
        broadcast(event("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.garvevik.carcrash.extra.TITLE", getTrackTitle()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under the playlist's folder when one is set; folder "sounds" and url
                // "a.mp3" open "sounds/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player may be handed a descriptor and the caller close it as soon as
                // setDataSource returns.
                fd.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // onPrepared starts playback; onError, or an exception thrown here, ends in fail.
            player.prepareAsync();
            setState(State.PREPARING);
        }
        catch(IOException | RuntimeException e) {
            fail();
        }
    }

    private void fail() {
        // item is kept, so the error message below still names the failed track.
        release();
        setState(State.STOPPED);
        broadcast(event("ERROR").putExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE",
                getString(R.string.playback_error, getTrackTitle())));
    }

    private void stop() {
        release();
        // Only a real change is broadcast, so repeated stops stay quiet.
        if(state != State.STOPPED)
            setState(State.STOPPED);
    }

    private void release() {
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance finds a next track for a completion it is played; otherwise playback stops
        // with the finished item still current.
        if(playlist != null && playlist.advance(Playlist.TriggerType.COMPLETION))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Position is sent before state; it is 0 for states without a queryable player.
        broadcast(event("POSITION_CHANGED")
                .putExtra("com.garvevik.carcrash.extra.SEEK_POSITION", getPlaybackPosition()));
        broadcast(event("STATE_CHANGED")
                .putExtra("com.garvevik.carcrash.extra.STATE", state.name())
                .putExtra("com.garvevik.carcrash.extra.PLAYER_TYPE", playerMode));
    }

    private static Intent event(String name) {
        return new Intent("com.garvevik.carcrash.broadcast." + name);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
        if(!pending)
            pendingId = null;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public boolean hasTrack() {
        return item != null;
    }

    public String getTrackTitle() {
        if(item != null && item.title != null)
            return item.title;
        return pendingTitle != null ? pendingTitle : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isStreaming() {
        return isPlaying() && item != null && item.isRemote();
    }

    public int getSeekPosition() {
        // Only PLAYING and PAUSED have a prepared player to query; PREPARING and STOPPED give -1.
        return state == State.PLAYING || state == State.PAUSED ? player.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        return Math.max(getSeekPosition(), 0);
    }

    public void resetPlayback() {
        // Rewinds the live player and the position stored in the playlist, so both start over at
        // 0.
        if(state == State.PLAYING || state == State.PAUSED)
            player.seekTo(0);
        if(playlist != null)
            playlist.playbackPosition = 0;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public static void onPlaylistLoaded(Playlist p) {
        takePlaylist(p);
    }

    public static void onPlaylistExpanded(Playlist p) {
        takePlaylist(p);
    }

    // Called from the playlist manager's worker thread. On the main thread the running service
    // takes a playlist that is its own, or the one a pending play waits for, keeping its current
    // item.
    private static void takePlaylist(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService s = instance;
                if(s == null || p == null)
                    return;
                // Wanted when its id is the one a pending play named; else when it matches the
                // held playlist; with neither, only if a play is pending.
                boolean wanted = s.pendingId != null ? s.pendingId.equals(p.id)
                        : s.playlist != null ? p.matches(s.playlist) : s.pending;
                if(!wanted)
                    return;
                // The current item survives the swap by finding an equal item in the new list; if
                // it now sits at position 3, index 3 becomes current.
                AudioItem current = s.item != null ? s.item
                        : s.playlist != null ? s.playlist.getCurrentItem() : null;
                int index = current != null ? p.items.indexOf(current) : -1;
                if(index != -1)
                    p.setCurrentIndex(index);
                s.playlist = p;
                if(s.pending) {
                    // setPending(false) also clears pendingId before the parked index is played.
                    s.setPending(false);
                    s.play(s.pendingIndex);
                }
            }
        });
    }
}
