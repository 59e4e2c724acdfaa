/*
 * Runs a soundboard screen. It builds a playlist from four parallel resource arrays, or reloads a
 * saved JSON copy through Audio80537_PlaylistManager, shows it in a RecyclerView, and drives
 * playback by sending action intents to a bound SoundboardService. The bound services, the
 * playlist and the pending-permission state are shared fields that the service connections, local
 * broadcast receivers, click handlers and menus all read and replace. onStart binds the audio and
 * cache services and registers the receivers, and onStop saves an expandable playlist and then
 * undoes each of those steps. From a track's context menu the user can set it as ringtone,
 * notification or alarm sound, once write-settings and storage permissions are granted, or open
 * its metadata in a dialog. When the cache service connects, a background CacheSyncTask reconciles
 * cache entries with files on storage and with what is playing.
 */
package com.garvevik.carcrash;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. refreshList constructs that adapter with this activity passed in
 * for those roles.
 */
public class Audio80537 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * REQUEST_NONE also serves as the "nothing pending" value for pendingPermRequest and
     * autoPlayTrack, and as the item id that onContextItemSelected hands to the base class.
     */
    private static final int REQUEST_NONE = -1;
    /**
     * The three sound request codes serve both as runtime-permission request codes and as
     * context-menu group ids. A menu selection's group id can therefore be passed straight into
     * requestStoragePermission or requestSettingsPermission.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * sound-setting flow after the user returns.
     */
    private static final int REQUEST_APP_SETTINGS = 50;
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate, or -1 when
     * no entry matches. Both share actions pass it to ActivityNames.getActivityName for a fallback
     * message.
     */
    int activityIndex = -1;
    /**
     * Static, so one rules object is shared by every instance of this screen; isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentRules parentRules = new AndromoActivity.ParentRules();
    private static boolean flagEnabled = true;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the screen shows. It is built in onCreate, replaced by the playlist manager's
     * result on load or expand, or swapped for the service's instance in onServiceConnected when
     * the two match.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
     * check it for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, the context-menu cache actions fall back to
     * startService intents that carry the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set only once the cache connection reports in, and cleared on disconnect or in onStop;
     * onStart binds again while it is false.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created and executed each time the cache service connects, and cancelled in onStop so it
     * stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask syncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView titleView;
    private CacheListener playlistTask;
    /**
     * True when Playlist.hasSaved reports a stored copy. It decides whether onCreate loads rather
     * than builds, whether onStop saves, and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * by refreshList or by onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready; it is
     * cleared after use, and autoPlayTrack takes priority over it.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy on a
     * configuration change, so onDestroy can skip stopping playback. onPause resets it before that
     * callback runs.
     */
    private boolean retainingConfig;

    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Carry the chosen sound type and track position across the asynchronous permission dialogs,
     * the settings screen and the permission callback. Every path that ends the flow, whether by
     * success, refusal or cancel, sets them back to REQUEST_NONE and -1.
     */
    private int pendingPermRequest = REQUEST_NONE;
    private int pendingPermIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the message text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    private int seekOffsetA = 0xDFFFFFFF;
    private int seekOffsetB = 0xDFFFFFFF;

    /**
     * bound follows the audio connection's callbacks. bindRequested stops onStart from calling
     * bindService again while a bind is still pending; onStop clears both after unbinding.
     */
    private boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Obtained in onCreate, before any onStart, which registers the three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These flags decide both which items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private int toolbarColor;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set, else null.
     * showRefreshAction and hideRefreshAction expand or collapse its action view only when it
     * exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means refresh progress should be shown once the refresh item exists. It is saved as
     * "StartProgressWhenActionReady" and applied in onCreateOptionsMenu.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; it is set when a saved playlist exists and is
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * While false, the context menu omits group 4 and onCreateOptionsMenu removes the share item.
     * shareActionEnabled instead places the share item in the toolbar with an icon.
     */
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper. Metadata callbacks post dialog changes
     * through it so that they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
     * rotation-driven pause from a real one.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time text
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkVisible and then flips it, so successive runs alternate
            // between visible and invisible and the time text blinks while the task repeats.
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // A position of -1 means the service has no position; the bar still gets -1
                    // and the text shows 0:00. The runnable reposts itself every 1000 ms only
                    // while playing, so it stops on its own once playback ends or pauses.
                    int position = audioService.getSeekPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio80537_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array that onCreate searches to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentRules.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for a track. Artist, album and year are appended to the title in
     * parentheses, comma-separated, with empty ones skipped, and a remote track also gets its URL
     * after a space. For example, title "Horn", artist "Band", no album and year "1999" give "Horn
     * (Band, 1999)". The result is formatted into R.string.listening_to.
     */
    private String listeningToText(AudioItem track) {
        String text = "";
        if(track != null) {
            String title = track.title;
            if(title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist)
                        title += artist;
                    if(hasAlbum)
                        title += (hasArtist ? ", " : "") + album;
                    if(hasYear)
                        title += (hasArtist || hasAlbum ? ", " : "") + year;
                    title += ")";
                }
                if(track.isRemote()) {
                    if(title.length() > 0)
                        title += " ";
                    title += track.url;
                }
                text = title;
            }
            else {
                // Without a title only the URL is used; a null or empty URL leaves the text empty.
                String name = track.url;
                if(name != null && name.length() > 0)
                    text = track.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // The type is RingtoneManager's: ringtone, notification sound or alarm
    private String soundTypeName(int type) {
        // Any other type throws IllegalArgumentException, so callers must pass
        // exactly these values.
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * On API 23 and above the user must grant write-settings access per app. Below that level the
     * permission comes with installation, so the check passes.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE,
        // as on devices without a voice radio, returns false. The ringtone menu item and
        // setAsSound both rely on this.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a writable mount counts here, so a read-only mount makes setAsSound refuse.
     * CacheSyncTask, by contrast, also accepts MEDIA_MOUNTED_READ_ONLY for its existence checks.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one listener that switches on the button id, while back or an outside
     * touch goes to cancelListener. Callers must therefore reset pending state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of setting a sound when write-settings access is missing. It records the pending
     * type and track, and on OK opens the system write-settings screen with REQUEST_APP_SETTINGS
     * so onActivityResult can resume at the storage step.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI must name this application's package so the settings
                                // screen opens on the toggle for this app.
                                intent.setData(Uri.parse("package:com.garvevik.carcrash"));
                                startActivityForResult(intent, REQUEST_APP_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = REQUEST_NONE;
                                pendingPermIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = REQUEST_NONE;
                        pendingPermIndex = -1;
                    }
                }
        );
    }

    /**
     * Second step of setting a sound. If storage permission is already granted, it calls
     * setAsSound at once and clears the pending state. Otherwise it asks, after an explanation
     * when needed, and the answer arrives in onRequestPermissionsResult, which reads
     * pendingPermIndex for the track.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermRequest as the request code
                                        // so that onRequestPermissionsResult maps it back to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio80537.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = REQUEST_NONE;
                                        pendingPermIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = REQUEST_NONE;
                                pendingPermIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission has already been granted
            switch(requestCode) {
                // Maps the request code to RingtoneManager's type; an unknown code sets nothing,
                // but the pending state is still cleared below.
                case REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = REQUEST_NONE;
            pendingPermIndex = -1;
        }
    }

    /**
     * Resumes after the system write-settings screen. The result code is not consulted; the grant
     * is re-checked directly. If it now holds and a request is still pending, the flow moves on to
     * the storage permission; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_APP_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingPermRequest != REQUEST_NONE && pendingPermIndex != -1) {
                        requestStoragePermission(pendingPermRequest, pendingPermIndex);
                    }
                }
                else {
                    pendingPermRequest = REQUEST_NONE;
                    pendingPermIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length checks. The
     * pending state is cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = REQUEST_NONE;
        pendingPermIndex = -1;
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type. Only then is SetRingtoneService started
     * with the item, folder and type.
     */
    private void setAsSound(int index, int type) {
        // Storage is checked first, so with no writable mount the user gets the storage message
        // even if the playlist or index is also bad.
        boolean mounted = isExternalStorageMounted();

        if(mounted) {
            AudioItem item;

            if(playlist != null) {
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if(item != null) {
                    // Live streams are refused for every sound type, and before the telephony
                    // check, so a live item never reaches SetRingtoneService.
                    if(item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // still allowed on devices without it.
                    if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type. Its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver while
                    // the screen is started.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.garvevik.carcrash.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.garvevik.carcrash.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.garvevik.carcrash.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads "REPEAT_MODE" from the same preferences file that setRepeatMode writes. With OFF as
     * the default, the result is non-null whenever prefs exist; a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.carcrash.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The stored preference wins. Only when it yields null does the mode come from the playlist,
     * then the service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Supplies the shuffle mode given to new and loaded playlists and tested by the shuffle
     * indicator click.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it with commit, which writes
     * synchronously, so the next getRepeatMode returns it. A null or empty msg skips the toast, as
     * on the options-menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.carcrash.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Each bind and register step is guarded, so a repeated onStart without a matching onStop
     * neither binds nor registers twice; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!bound && !bindRequested) {
            bindRequested = true;
            // The START action and the PLAYER_TYPE 1 extra travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.garvevik.carcrash.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.garvevik.carcrash.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Listens for state, position, track, now-playing and error broadcasts from the audio
        // service; AudioServiceReceiver drops them unless the service holds this screen's
        // playlist.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.carcrash.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.carcrash.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.carcrash.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.carcrash.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.carcrash.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.carcrash.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.carcrash.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Load, not-loaded, saved, expanded and error results from this screen's playlist manager
        // arrive here and are handled by PlaylistManagerReceiver.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when a stored copy already exists and the manager is not mid-save, so a
        // playlist built from resources is not written out here.
        if(playlistExpandable && !Audio80537_PlaylistManager.isSaving(this))
            savePlaylist();
        // Cancelling here keeps the sync task from touching the cache after the connection below
        // is released.
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if(bound) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setStatusText looks titleView up again on next use. hideRefreshAction collapses the
        // progress and clears progressShowing so it is not carried into saved state.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent;

        // Must be set before onStart, which registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio80537_activity_title);

        trackList = findViewById(R.id.recycler);
        // Adapter changes cannot alter the RecyclerView's own size, which lets it skip some layout
        // passes when items change.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // This finds this class in the activity class list by comparing "package." plus the list
        // entry with the full class name. For example, the entry "Audio80537" matches
        // "com.garvevik.carcrash.Audio80537". activityIndex stays -1 when no entry matches.
        if(activityIndex == -1) {
            // Retrieve the names of the existing Andromo activities and find
            // a match to the current one to see which index it is.
            int index = -1;
            Resources resources = getResources();
            String[] activities = resources.getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            for(int i = 0; i < activities.length; i++) {
                if(className.equals(prefix + activities[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // True when the restored state shows the info dialog was open or its data was still being
        // fetched. onCreate then loads the saved playlist with a max age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if(savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
        }

        if(savedState != null) {
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                gettingTrackInfo = true;
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if(statusText != null)
                setStatusText(statusText);
            // progressShowing, needRefreshAction and playlistExpandable are restored here so the
            // options menu and onStop behave as they did before recreation.
            progressShowing = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if(intent != null) {
            // A missing extra yields -1, meaning there is no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", REQUEST_NONE);
        }

        startPlaybackPending= false;

        // When the manager is not loading, a saved copy is loaded, or else the playlist is built
        // from resources. When a load is already running, as after recreation during a load, no
        // second request is sent; its result arrives through PlaylistManagerReceiver.
        if(!Audio80537_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, passed to the manager
                // as the saved copy's maximum age.
                long defaultExpiryMs = 1000L * 60L * 60L * 24L;
                long expiryMs = defaultExpiryMs;
                if(showingTrackInfo || gettingTrackInfo)
                    expiryMs = 0L;
                loadPlaylist(expiryMs);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // This is the same id that expandPlaylist uses, so both paths build the playlist
                // under one identity.
                builder.id = "Audio80537/playlist_0";
                builder.expandState = Playlist.Builder.ExpandState.NOT_EXPANDABLE;

                Resources resources = getResources();
                // Four parallel arrays, one entry per track: files, titles, descriptions and track
                // types.
                builder.setTracks(
                        resources.getStringArray(R.array.Audio80537_track_files),
                        resources.getStringArray(R.array.Audio80537_track_titles),
                        resources.getStringArray(R.array.Audio80537_track_descriptions),
                        resources.getStringArray(R.array.Audio80537_track_types));

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                playlist = builder.build();

                // refreshList installs the adapter and, if the service is already bound, may start
                // auto-play.
                refreshList();
            }
        }
        else {
            // On a fresh launch during a load the flags are inferred from the saved copy; after
            // recreation they were already restored from state above.
            if(savedState == null) {
                needRefreshAction = Playlist.hasSaved(this);
                playlistExpandable = needRefreshAction;
            }
            // If the manager is expanding, refresh progress is shown, or recorded until the menu
            // exists.
            if(Audio80537_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        /*
         * Have the media volume control stream linked to the lifecycle of
         * this activity.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The starting rotation is the value onPause compares against.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion, SAVED reloads with a one-day (86,400,000 ms) max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio80537_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                long defaultExpiryMs = 1000L * 60L * 60L * 24L;
                loadPlaylist(defaultExpiryMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys mirror those read in onCreate. pendingTrackItem is written only when non-null, and the
     * scroll offset only while the info dialog is showing, so in other cases the restored offset
     * defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Leaving through a user action such as Home stops playback, unless a configuration change is
     * being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if(audioService != null && !retainingConfig && audioService.isPlaying()) {
            // Stop playback when the user leaves the activity.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stops playback unless this destruction is a retained configuration change, cancels any
     * metadata task, and clears the track and service references before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(audioService != null && !retainingConfig) {
            if(audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands the playlist to the service and sends PLAY with the playlist's current index, or
     * 0 without a playlist. Prev and next go to the service when it holds this playlist; otherwise
     * they only move the playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvevik.carcrash.extra.TRACK_INDEX", position);
                    intent.putExtra("com.garvevik.carcrash.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // isPlaylistPlaying only tells whether the service holds this playlist, not
                // whether audio is running, so a paused service also receives PREV.
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                if(isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.advance(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;
                String msg;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, then writes it to the title view, looking
     * the view up again after onStop or playTrack has cleared it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Looks up the time view on first use; after that the view stays cached in the field.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * LocalBroadcastManager delivers these on the main thread. Every broadcast is dropped unless
     * the service holds this screen's playlist. State changes redraw the list, position changes
     * move the seek bar in milliseconds, and errors go to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlaylistPlaying())
                return;

            if("com.garvevik.carcrash.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.garvevik.carcrash.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int timeInMillis = intent.getIntExtra("com.garvevik.carcrash.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeInMillis);
                    setCurrentTimeText(TimeFormatter.format(timeInMillis));
                }
            }
            else if("com.garvevik.carcrash.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Unused
            }
            else if("com.garvevik.carcrash.broadcast.TRACK_CHANGED".equals(action)) {
                // Unused
            }
            else if("com.garvevik.carcrash.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. Load and expand both replace the playlist, keep the
     * current repeat and shuffle modes, hand it to the service and redraw. A load also saves the
     * result back, and not-loaded falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playOnLoad;
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playOnLoad is decided against the old playlist, before it is replaced below. The
                // service is reassigned only if it had no playlist or held this screen's one.
                playOnLoad = false;
                if(audioService != null) {
                    playOnLoad = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio80537_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // Saving the loaded copy rewrites the stored JSON file through the manager.
                    savePlaylist();
                    if(playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
            }
            else if("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy could be loaded, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playOnLoad = false;
                if(audioService != null) {
                    playOnLoad = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loaded = Audio80537_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if(playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
                // Ends the refresh progress that expandPlaylist began.
                hideRefreshAction();
            }
            else if("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garvevik.carcrash.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has an effect, clearing the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.garvevik.carcrash.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do on success
            }
            else if("com.garvevik.carcrash.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track selected if it is in the new playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // At both call sites the field playlist was just set to newPlaylist, so own below is the
        // new list. A service playlist that is a different object is compared field by field. If
        // that fails and the service's list does not match the new one, the method returns without
        // touching the service.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.checkInitialized();
                Playlist own = playlist;
                boolean same;
                if(own == current) {
                    same = true;
                }
                else if(own != null) {
                    same = ObjectUtils.equal(current.source, own.source)
                            && ObjectUtils.equal(current.id, own.id)
                            && ObjectUtils.equal(current.title, own.title)
                            && ObjectUtils.equal(current.folder, own.folder)
                            && ObjectUtils.equal(current.shuffleMode, own.shuffleMode)
                            && ObjectUtils.equal(current.ownerClass, own.ownerClass)
                            && ObjectUtils.equal(current.repeatMode, own.repeatMode)
                            && ObjectUtils.equal(current.expandState, own.expandState)
                            && ObjectUtils.equal(current.items, own.items)
                            && ObjectUtils.equal(current.filename, own.filename);
                }
                else {
                    same = false;
                }
                if(!same) {
                    if(!current.matches(newPlaylist))
                        return;
                    // Keeps the service's index if it still points at the service's current item.
                    // Otherwise it searches the new list, first by equals and then by
                    // case-insensitive URL. For example, with no current index and a service item
                    // whose URL differs from the fourth entry's only in letter case, the loops
                    // yield index 3.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if(item != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for(int n = 0; n < size; n++) {
                                if(item.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                            if(index == -1 && item.url != null) {
                                // Fall back to matching by URL
                                for(int n = 0; n < size; n++) {
                                    if(item.url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so a failed search leaves the new list's current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback position onto the new list before the service
                // adopts it.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            // Reached whenever the early return was not taken, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerMode = 1;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;

        playTrack(position);
    }

    private void playTrack(int position) {
        if(playlist != null) {
            // Always mark current so player will know if it
            // needs to launch in a freshly created service
            playlist.setCurrentIndex(position);
        }

        // The track is taken from the adapter rather than the playlist; nothing is sent if either
        // the track or the service is missing.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if(track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerMode = 1;
            audioService.setPending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.garvevik.carcrash.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next setStatusText look the view up again.
            titleView = null;

            // If the binding was lost, the same PLAY intent is used to rebind, and
            // onServiceConnected then restores audioService and bound.
            if(!bound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the track position and the group id carries the action, so
        // onContextItemSelected can read both back. An invalid position builds no menu.
        if(playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if(item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Ringtone is offered only on devices with telephony, matching the refusal in setAsSound.
        if(ringtoneMenuEnabled && hasTelephony())
            menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationMenuEnabled)
            menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmMenuEnabled)
            menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        // Group 4 is the share item
        if(shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu; -1 means the item did
        // not come from there, and it goes to the base class.
        int position = item.getItemId();
        if(position == REQUEST_NONE)
            return super.onContextItemSelected(item);
        switch(item.getGroupId()) {
            case REQUEST_RINGTONE:
                if(ringtoneMenuEnabled) {
                    // Write-settings access is checked before storage permission; either path ends
                    // in setAsSound once both are granted.
                    if(canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, position);
                    }
                    else
                        requestSettingsPermission(REQUEST_RINGTONE, position);
                }
                break;
            case REQUEST_NOTIFICATION:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        requestStoragePermission(REQUEST_NOTIFICATION, position);
                    else
                        requestSettingsPermission(REQUEST_NOTIFICATION, position);
                }
                break;
            case REQUEST_ALARM:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        requestStoragePermission(REQUEST_ALARM, position);
                    else
                        requestSettingsPermission(REQUEST_ALARM, position);
                }
                break;
            // Builds a plain-text share from the track via listeningToText, falling back to the
            // activity's name if that text is empty.
            case 4: {
                    // Share
                    if(shareMenuEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if(track != null) {
                                String msg = listeningToText(track);
                                if(msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                        ActivityNames.getActivityName(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                            startActivity(intent);
                    }
                    break;
                }
            // Stores the track and shows the progress dialog; onPrepareDialog starts the metadata
            // fetch for it.
            case 6:
                // Track details
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Cache and play
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable, non-live tracks can be cached.
                    if(track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Two distinct codes from RequestCodes.nextCode keep the play and load
                        // PendingIntents from being matched to each other or to earlier ones,
                        // since the system matches PendingIntents by request code and intent.
                        int requestCode = RequestCodes.nextCode();
                        String title = track.title;
                        Intent playIntent = new Intent("com.garvevik.carcrash.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.garvevik.carcrash.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.garvevik.carcrash.extra.PLAYER_TYPE", 1);
                        // The playlist id, the manager prefix, an optional title and a pending
                        // load intent for the saved JSON file travel with the play request.
                        playIntent.putExtra("com.garvevik.carcrash.extra.PLAYLIST_ID", playlist.id);
                        String prefix = Audio80537_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.garvevik.carcrash.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.garvevik.carcrash.extra.TITLE", title);
                        Intent loadIntent = Audio80537_PlaylistManager.createLoadIntent(this, "Audio80537_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodes.nextCode(), loadIntent, 0);
                        playIntent.putExtra("com.garvevik.carcrash.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // The PLAY PendingIntent goes with the download as its autoplay action.
                        // The request goes through the bound cache service, or, when the service
                        // is unbound, through a DOWNLOAD intent with AUTOPLAY true.
                        if(pendingIntent != null) {
                            if(audioCacheService != null)
                                audioCacheService.download(track.url, false, true, pendingIntent);
                            else {
                                Intent intent = new Intent("com.garvevik.carcrash.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevik.carcrash.extra.FROM_URI", track.url);
                                intent.putExtra("com.garvevik.carcrash.extra.AUTOPLAY", true);
                                intent.putExtra("com.garvevik.carcrash.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache only
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false.
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.garvevik.carcrash.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.carcrash.extra.FROM_URI", track.url);
                            intent.putExtra("com.garvevik.carcrash.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(track.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download
                if(playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = track.url;
                        if(cacheService.cache != null && url != null && url.length() > 0) {
                            CacheItem.State state = cacheService.cache.getState(url);
                            // Only a queued or downloading entry is cancelled. The cancel request
                            // sends FileDownloader the URL, the current time as a timestamp and
                            // the active cache file name.
                            if(state == CacheItem.State.QUEUED
                                    || state == CacheItem.State.DOWNLOADING) {
                                Intent intent = new Intent("com.garvevik.carcrash.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.garvevik.carcrash.extra.FROM_URI", url);
                                intent.putExtra("com.garvevik.carcrash.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.garvevik.carcrash.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrack(position);
                break;
            case 16:
                // Pause
                if(audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the
                    // position is playable.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerMode = 1;
                        audioService.setPending(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if(audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerMode = 1;
                        audioService.setPending(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset
                if(audioService != null && playlist != null) {
                    // Reset zeroes the cached progress for the track's URL and, when the service
                    // holds this playlist, also resets playback. The list redraws only if one of
                    // these happened.
                    boolean refresh = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerMode = 1;
                        audioService.setPending(false);
                        audioService.resetPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        refresh = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }
                    }
                    if(refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete cached file
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        // Deletes the cached file through the bound service or, when it is
                        // unbound, by a DELETE intent.
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.garvevik.carcrash.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garvevik.carcrash.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles the cache service's entry for each playlist track with the files on storage and
     * with the audio service's playback, off the main thread. doInBackground returns true when any
     * entry changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        Audio80537 activity;

        @Override
        protected Boolean doInBackground(Object... o) {
            boolean saveCache = false;
            // Returns false immediately when there is no playlist or cache service yet.
            if(activity.playlist == null || activity.audioCacheService == null) {
                return saveCache;
            }

            String state = Environment.getExternalStorageState();
            // Read-only storage is enough here because files are only checked for existence.
            boolean extAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

            // Queued downloads resume only when NetworkUtil allows downloading.
            boolean connected = NetworkUtil.isDownloadAllowed();

            CacheItem cacheItem;
            String url;
            AudioItem track;
            AudioItem currentTrack;
            CacheItem.State cacheState;
            boolean isCurrent;

            int len = activity.playlist.size();

            if(activity.audioService != null) {
                boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                // The service's current item is used only when the service holds this playlist;
                // otherwise AudioItem.empty() is compared. The play-state block below also
                // requires playlistPlaying.
                currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                for(int i = 0; i < len && !isCancelled(); i++) {
                    track = activity.playlist.getItem(i);
                    if(track != null) {
                        url = track.url;
                        // Both URLs are normalized with AudioItem.normalize and compared ignoring
                        // case, so two spellings that normalize alike count as the same track.
                        isCurrent = currentTrack != null && track.url != null && currentTrack.url != null &&
                                AudioItem.normalize(track.url).equalsIgnoreCase(AudioItem.normalize(currentTrack.url));
                        if(activity.audioCacheService.hasItem(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);
                            // A persistent entry whose file is gone, or cannot be checked because
                            // storage is unavailable, loses its retained flag.
                            if(cacheItem.persistent) {
                                // Make sure still cached else mark offline
                                boolean found = false;
                                if(extAvailable && activity.audioCacheService != null) {
                                    if(cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(url);
                                        if(new File(path).exists())
                                            found = true;
                                    }
                                }
                                if(!found) {
                                    activity.audioCacheService.setRetained(url, false);
                                    saveCache = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // A downloaded, non-persistent entry becomes retained when its
                                // file exists and is reset to NONE otherwise; both outcomes count
                                // as a change.
                                boolean found = false;
                                if(extAvailable && activity.audioCacheService != null) {
                                    if(cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(url);
                                        if(new File(path).exists()) {
                                            found = true;
                                        }
                                    }
                                }
                                if(found) {
                                    activity.audioCacheService.setRetained(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                }
                                saveCache = true;
                            }

                            cacheState = cacheItem.state;
                            // Queued entries resume downloading. PLAYING or STREAMING entries that
                            // are not the current track of this playlist are marked STOPPED.
                            if(connected && cacheState == CacheItem.State.QUEUED) {
                                // Live streams can't be downloaded
                                if(track.isDownloadable() && !track.type.isLive()) {
                                    activity.audioCacheService.download(track.url);
                                }
                            }
                            else if(cacheState == CacheItem.State.PLAYING
                                    || cacheState == CacheItem.State.STREAMING) {
                                if(!playlistPlaying || !isCurrent) {
                                    activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
                                    saveCache = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if(playlistPlaying && isCurrent) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.State.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.State.PLAYING);
                                saveCache = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
                                saveCache = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run, and play states are left as they
                // are.
                for(int i = 0; i < len && !isCancelled(); i++) {
                    track = activity.playlist.getItem(i);
                    if(track != null) {
                        url = track.url;
                        if(activity.audioCacheService.hasItem(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);
                            if(cacheItem.persistent) {
                                // Make sure still cached else mark offline
                                boolean found = false;
                                if(extAvailable && activity.audioCacheService != null) {
                                    if(cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(url);
                                        if(new File(path).exists())
                                            found = true;
                                    }
                                }
                                if(!found) {
                                    activity.audioCacheService.setRetained(url, false);
                                    saveCache = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean found = false;
                                if(extAvailable && activity.audioCacheService != null) {
                                    if(cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(url);
                                        if(new File(path).exists()) {
                                            found = true;
                                        }
                                    }
                                }
                                if(found) {
                                    activity.audioCacheService.setRetained(url, true);
                                }
                                else {
                                    activity.audioCacheService.setState(url, CacheItem.State.NONE);
                                }
                                saveCache = true;
                            }
                        }
                    }
                }
            }
            return saveCache;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skipped after a cancel, which onStop issues when it releases the cache connection.
            if(!isCancelled()) {
                if(changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers a playlist built without tracks, carrying this screen's id and modes, as the
     * manager's current one. It then asks the manager service to fill it from the four resource
     * arrays and save it to the JSON file. Refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.carcrash.Audio80537.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio80537_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio80537/playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio80537_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.FILES_RES_ID", R.array.Audio80537_track_files);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio80537_track_titles);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio80537_track_descriptions);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio80537_track_types);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.FILENAME", "Audio80537_playlist.json");
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Installs the adapter on the first call or swaps its playlist, restores the saved scroll row,
     * then starts any pending auto-play once both the playlist and the service exist.
     */
    private void refreshList() {
        if(trackList == null)
            return;
        if(trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            // autoPlayTrack takes priority over startPlaybackPending. Playback starts only if the
            // service is stopped, or paused on a different playlist; a service paused on this
            // playlist keeps its place. autoPlayTrack is reset either way.
            if(autoPlayTrack >= 0) {
                boolean play = false;
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    play = true;
                }
                else if(audioService.isPaused()) {
                    if(playlistChanged)
                        play = true;
                }

                if(play) {
                    playTrack(autoPlayTrack);
                }

                // Done, so reset
                autoPlayTrack = REQUEST_NONE;
            }
            else if(startPlaybackPending) {
                boolean play = false;
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped()) {
                    play = true;
                }
                else if(audioService.isPaused()) {
                    if(playlistChanged)
                        play = true;
                }

                if(play) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending the method returns here, leaving startPlaybackPending
                // untouched.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * True when the service's playlist matches this one, whether or not audio is running.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through service.get(); the cast expects the bound
            // service to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            bound = true;

            if(playlist != null && audioService != null) {
                // Hand our playlist to the service unless it already
                // has one; adopt the service's copy if it matches ours.
                Playlist p = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by this one. A matching one is
                // adopted instead, so the list reflects the service's copy, including its current
                // index.
                if(p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    audioService.setPending(false);
                }
                else {
                    if(playlist.matches(p)) {
                        playlist = p;
                        audioService.playerMode = 1;
                        audioService.setPending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(p);
                    }
                }

                // Auto-play runs here when the service connects after the playlist is ready;
                // refreshList covers the opposite order.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Done, so reset
                    autoPlayTrack = REQUEST_NONE;
                    startPlaybackPending = false;
                }
                // Only autoPlayTrack or startPlayBackPending, not both
                else if(startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            bound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            AudioCacheService cache = audioCacheService;

            // Makes "audio_cache.dat" the active cache file. An existing cache under another name
            // is registered and saved before switching. A cache with no file name switches with
            // true, and no cache at all switches with false.
            String filename = "audio_cache.dat";
            if(filename.length() > 0) {
                if(cache.cache != null) {
                    if(!filename.equals(cache.currentFile)) {
                        if(cache.currentFile != null && cache.currentFile.length() > 0) {
                            AudioCacheService.registerCache(cache.currentFile, cache.cache);
                            cache.saveCache(cache.currentFile);
                            cache.switchCache(filename, false);
                        }
                        else {
                            cache.switchCache(filename, true);
                        }
                    }
                }
                else {
                    cache.switchCache(filename, false);
                }
            }

            // A separate cache file for this screen is merged in and deleted by AudioCacheLoader,
            // unless it is already current or was recorded as not found.
            String cacheName = "Audio80537_cache.dat";
            {
                // Switch caches
                if(cacheName.length() > 0 && !AudioCacheService.wasNotFound(cache, cacheName) &&
                        !cacheName.equals(cache.currentFile)) {
                    // Run load in background else if cache is large
                    // it delays starting the play intent and buffering.
                    Intent intent = new Intent(cache, AudioCacheLoader.class);
                    intent.putExtra("com.garvevik.carcrash.extra.FILENAME", cacheName);
                    intent.putExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE", true);
                    cache.startService(intent);
                }
            }

            // A new sync task starts on every connection, reading this activity's playlist and
            // both services.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio80537.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * If audio is playing and the rotation equals the one recorded in onCreate, the pause counts
     * as leaving the screen and playback stops. With a changed rotation, say 0 recorded and 1 now,
     * it keeps playing. The scroll row is saved and retainingConfig is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(audioService != null) {
            if(audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if(display != null) {
                    int rotation = display.getRotation();
                    // Keep playing across a screen rotation
                    if(displayRotation == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry for the current mode; any other mode falls back to the
        // OFF entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this switch does not handle go to the base class.
        int id = item.getItemId();
        boolean handled = false;

        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll row first, because expansion replaces the list and
                // refreshList restores that row.
                saveScrollPosition();

                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    break;
                }
            case R.id.shuffle_mode_on: {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    break;
                }
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one they go to the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's track title, skipping the R.string.no_track text,
            // plus the URL for remote tracks. Next comes the playlist's current item, and last the
            // activity's name.
            case R.id.share: {
                    String msg = "";
                    if(audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getTrackTitle();
                        if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                            msg = getString(R.string.listening_to, trackName);
                        AudioItem track = audioService.getCurrentItem();
                        if(track != null && track.isRemote()) {
                            if(msg.length() > 0)
                                msg += " ";
                            msg += track.url;
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = listeningToText(playlist.getCurrentItem());
                    }
                    if(msg.length() == 0) {
                        msg = getString(R.string.listening_to,
                            ActivityNames.getActivityName(this, activityIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(intent);
                    handled = true;
                    break;
                }
        }

        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item becomes a toolbar action with an icon, or is removed. The refresh item is
        // kept only with needRefreshAction, and progress recorded earlier by showRefreshAction is
        // applied now that the item exists.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressShowing)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change, so onDestroy keeps playback running.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour, and the previous toolbarColor is kept.
        if(swatchColor != -1)
            toolbarColor = swatchColor;
    }

    /**
     * Ids for the managed dialogs: 3 is the progress shown while metadata loads, and 2 is the
     * track info itself.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Last status text, saved in state and restored through setStatusText in onCreate.
     */
    private String statusText;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // Cancelling the progress dialog cancels the metadata task and drops the pending
            // track; with no task running it does nothing.
            case DIALOG_GETTING_TRACK_INFO: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;
            // The inflated view is kept in trackInfoView for onPrepareDialog. Closing by OK or by
            // cancel clears showingTrackInfo, so saved state records the dialog as closed.
            case DIALOG_TRACK_INFO: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each section (artist, album, year, trackShoutcast, description), the heading,
        // divider and text show only when the value is non-empty and are set to GONE otherwise.
        // The title falls back to R.string.track_has_no_title.
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the stored offset is applied after layout, restoring the
                        // position saved across recreation.
                        if(scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Starts a fetch each time the progress dialog is prepared. Live items use
            // RemoteMetadataTask unless their URL equals lastBadHtml, in which case empty info
            // shows at once. Assets are read from the app's assets, and all other items use
            // ItemMetadataTask.
            final AudioItem item = pendingTrackItem;
            if(item != null) {
                if(item.type.isLive()) {
                    if(isNewStatus(item.url)) {
                        pendingTrackItem = item;
                        MetadataTask.Callback callback = new MetadataTask.Callback() {
                            @Override
                            public void onTrackInfoReady(StreamInfo info) {
                                onTrackInfoReadyAsync(item, info);
                            }
                        };
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    onTrackInfoReadyAsync(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void onTrackInfoReady(StreamInfo info) {
                        onTrackInfoReadyAsync(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the URL: folder "sounds"
                        // and URL "horn.mp3" give "sounds/horn.mp3", while a null or empty folder
                        // leaves "horn.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        // An asset that cannot be opened still leads to the info dialog, with
                        // empty stream info, so only the item's title and description show.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                onTrackInfoReady(item, StreamInfo.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                        return;
                    }
                }
                ItemMetadataTask task = new ItemMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item the progress dialog is removed; the removal is posted so that
            // it runs after showDialog finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Track whose metadata is being fetched; it is saved in state so a recreated activity can
     * fetch it again.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;

    /**
     * Text shown in the info dialog, filled by onTrackInfoReady and saved in state.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * showingTrackInfo records whether the info dialog is open; trackInfoScrollY is its scroll
     * offset, reset to 0 for each new result.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * False for a null URL or one equal to lastBadHtml, so such live streams skip the remote
     * fetch.
     */
    private boolean isNewStatus(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * volatile, so a write from another thread is visible to the thread that reads it; it is saved
     * and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Clears the pending fields at once and posts the dialog swap to handler, so the UI steps run
     * on that handler's thread whichever thread delivers the result. The steps remove the progress
     * dialog, fill the fields, reset the scroll to the top and show the info dialog.
     */
    private void onTrackInfoReadyAsync(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                onTrackInfoReady(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        // Only a non-null info that is not the very object returned by StreamInfo.empty() fills
        // the stream block, since this is an identity test rather than equals. The title then
        // gains two line separators and the stream description when one exists; status 0 shows
        // offline, and any other value online. Artist, album and year are cleared in both
        // branches.
        if(info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getDescription().length() > 0 ?
                item.title +
                newline +
                newline +
                info.getDescription()
                :
                item.title;
            trackShoutcast = getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.totalListeners) +
                newline +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) +
                newline +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) +
                newline +
                getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showRefreshAction() {
        // When the menu item exists, its action view is expanded and nothing needs remembering, so
        // progressShowing becomes false; before the menu is created it becomes true.
        boolean show = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            show = false;
        }
        // Remember to show it once the menu item exists
        progressShowing = show;
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the item exists, so onCreateOptionsMenu does not show the
        // progress again.
        progressShowing = false;
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // Row index read from this activity's private preferences under "listIndex",
            // defaulting to 0, the top row.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if(layoutManager != null) {
            // First fully visible row. NO_POSITION, as with an empty list or no fully visible row,
            // is stored as 0, and commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Store current playlist for later reload.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.carcrash.Audio80537.PlaylistManager.action.SAVE",
            null,
            Audio80537.this,
            Audio80537_PlaylistManager.class);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.FILENAME", "Audio80537_playlist.json");
        // The playlist reaches the manager through its static current playlist, so it must be set
        // before the SAVE intent starts the service.
        Audio80537_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load the playlist from file.
     *
     * @param maxAgeMs
     */
    private void loadPlaylist(long maxAgeMs) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver. maxAgeMs travels as MAX_AGE_MILLISECS: 86,400,000 for one day,
        // or 0 from onCreate when the info dialog was open or loading.
        Intent intent;
        String filename;

        filename = "Audio80537_playlist.json";

        intent = new Intent("com.garvevik.carcrash.Audio80537.PlaylistManager.action.LOAD",
            null,
            Audio80537.this,
            Audio80537_PlaylistManager.class);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.garvevik.carcrash.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        // This layout must contain the recycler and the ad container that onCreate looks up by id.
        setContentView(R.layout.audio_main);
    }

}
