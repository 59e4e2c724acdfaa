/*
 * Drives the activity's context menu for setting a sound as ringtone, notification or alarm under
 * Robolectric, with a fake media store registered at MediaStore.AUTHORITY. Each setUp installs
 * Host, mounts external storage, maps wav to audio/x-wav and starts Audio80537. Tests pick a menu
 * item by group id (1 ringtone, 2 notification, 3 alarm) and list position, then answer the dialog
 * or permission request that follows. They call Host.deliver and read the system default through
 * RingtoneManager. The provider keeps the last row inserted, so tests can check what the activity
 * wrote.
 */
package com.garvevik.carcrash;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Rebuilt in each setUp, so every test starts from a new activity.
     */
    private Audio80537 activity;
    /**
     * JUnit makes a new test instance for each test, so row is null at the start of every test.
     */
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();

    @Before
    public void setUp() {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts into MediaStore URIs now reach mediaStore, whose insert returns id 1.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        // Lets a type lookup for the copied .wav sounds give audio/x-wav.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        activity = Robolectric.buildActivity(Audio80537.class).setup().get();
    }

    @Test
    public void contextMenuListsTheSoundTypesUnderTheTitle() {
        // The expected text is the header title followed by "|group title" for each item, in the
        // form contextMenu builds.
        String more = "|2 " + activity.getString(R.string.audio_context_menu_notification_sound)
                + "|3 " + activity.getString(R.string.audio_context_menu_alarm_sound);
        // Position 0 is titled Skid and offers all three types, with ringtone under group 1.
        assertEquals("Skid|1 " + activity.getString(R.string.audio_context_menu_ringtone) + more, contextMenu(0));
        // With no phone on the device, the ringtone entry is left out, so position 1 gives only
        // "Crash" with groups 2 and 3.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("Crash" + more, contextMenu(1));
    }

    @Test
    public void choosingATypeCopiesTheSoundAndMakesItTheDefault() {
        // Storage is granted up front, so selecting a type asks for no permission.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A one-element array lets the anonymous receiver record the action it saw.
        String[] broadcast = new String[1];
        // The receiver listens for the RINGTONE_SET action with the default category. The final
        // assertNotNull shows that this broadcast was sent.
        IntentFilter filter = new IntentFilter("com.garvevik.carcrash.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent.getAction();
            }
        }, filter);
        // Group 2 at position 0 asks to make Skid the notification sound.
        activity.onContextItemSelected(item(2, 0));
        Host.deliver();
        // The sound is expected as skid.wav in the public Notifications directory, with some
        // content.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "skid.wav");
        assertTrue(copy.length() > 0);
        // The inserted row points at that copy and marks it as a notification. The default
        // notification then becomes the URI the provider returned, ending in id 1.
        assertEquals(copy.getPath(), mediaStore.row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(mediaStore.row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), defaultUri(TYPE_NOTIFICATION));
        assertNotNull(broadcast[0]);
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreen() {
        // Write-settings access is refused through AppOps before the ringtone is chosen.
        setCanWrite(false);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(item(1, 1));
        // The dialog's positive button must open the system screen for managing write-settings,
        // started for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        setCanWrite(true);
        // That result comes back after access has been granted, and Host.deliver lets the ringtone
        // be set.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.deliver();
        assertNotNull(defaultUri(TYPE_RINGTONE));

        // Declined or cancelled, a later grant sets nothing
        setCanWrite(false);
        // The alarm request for position 1 is declined with the negative button. A later result
        // with request code 50, arriving after access is granted, must not set it.
        activity.onContextItemSelected(item(3, 1));
        click(DialogInterface.BUTTON_NEGATIVE);
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        setCanWrite(false);
        activity.onContextItemSelected(item(2, 1));
        // Cancelling the notification dialog counts like declining. idle runs the cancel handling
        // before access is granted.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        Host.deliver();
        // Neither the declined alarm nor the cancelled notification became a default.
        assertNull(defaultUri(TYPE_ALARM));
        assertNull(defaultUri(TYPE_NOTIFICATION));
    }

    @Test
    public void withoutStorageItIsAskedForAndOnlyAGrantSetsTheSound() {
        // Storage is not granted, so choosing the alarm requests it directly, and the request is
        // denied.
        activity.onContextItemSelected(item(3, 2));
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        Host.deliver();
        assertNull(defaultUri(TYPE_ALARM));

        // Once Android says a rationale should be shown, a dialog comes first. Its positive button
        // leads to the request, which is granted this time.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onContextItemSelected(item(3, 2));
        click(DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        Host.deliver();
        assertNotNull(defaultUri(TYPE_ALARM));
    }

    @Test
    public void noStorageOrALiveStreamShowsWhyAndSetsNothing() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Each of the two toasts names the sound type, here the notification sound.
        String type = activity.getString(R.string.notification_sound);
        // With storage removed, the choice ends in a toast and nothing is copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(item(2, 0));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, type), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-track playlist of type LIVE replaces the current one. The PLAYLIST_LOADED
        // broadcast, run by idle, tells the activity to use it.
        Audio80537_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(activity).setTracks(new String[]{"http://127.0.0.1/live"},
                new String[]{"Live"}, new String[]{""}, new String[]{"LIVE"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.garvevik.carcrash.Audio80537.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
        // Position 0 is now the live stream, which cannot be saved as a sound.
        activity.onContextItemSelected(item(2, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, type), ShadowToast.getTextOfLatestToast());
        // Even after pending work is delivered, no notification default has been set.
        Host.deliver();
        assertNull(defaultUri(TYPE_NOTIFICATION));
    }

    /**
     * Returns the menu for a list position as text: header title, then "|group title" per item. A
     * proxy stands in for ContextMenu. It forwards each call to a RoboMenu, except setHeaderTitle,
     * which appends its text and returns the proxy so calls can chain.
     */
    private String contextMenu(int position) {
        RoboMenu menu = new RoboMenu(activity);
        StringBuilder text = new StringBuilder();
        ContextMenu shown = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if(!method.getName().equals("setHeaderTitle"))
                        return method.invoke(menu, args);
                    text.append(args[0]);
                    return proxy;
                });
        activity.onCreateItemContextMenu(shown, position);
        // Items are read back in the order the activity added them.
        for(int i = 0; i < menu.size(); i++)
            text.append('|').append(menu.getItem(i).getGroupId()).append(' ').append(menu.getItem(i).getTitle());
        return text.toString();
    }

    // Answers the last permission request as Android's permission screen does
    private void answerPermissionRequest(int result) {
        // The request must ask for WRITE_EXTERNAL_STORAGE alone. The answer goes back under the
        // "@android:requestPermissions:" tag that Activity uses to route results to its permission
        // callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    private void setCanWrite(boolean can) {
        // Sets the app-op for writing system settings for this app's uid. Allowed when can is
        // true, errored when false.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * RingtoneManager's current default for the type, or null when none has been set.
     */
    private Uri defaultUri(int type) {
        return getActualDefaultRingtoneUri(activity, type);
    }

    /**
     * The group id picks the sound type. The item id, given to the constructor, carries the list
     * position.
     */
    private static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Clicks a button on the latest AlertDialog, then idles the main looper so work the click
     * posted runs before the next step.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's media store: keeps the row it is given and tells its type. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Null until the first insert. Each insert replaces it.
         */
        ContentValues row;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // Every insert returns id 1, whatever the URI. The tests compare against that id.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Answers for any URI with the MIME type of the last inserted row.
            return row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * The other operations do nothing and return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] c, String w, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
    }
}
