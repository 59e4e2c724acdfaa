package com.garvevik.carcrash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garvevik.carcrash.Playlist.Builder.ExpandState;
import com.garvevik.carcrash.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} used to manage the {@link Playlist} throughout the lifetime of the application.
 * Static methods are provided for issuing requests to this service and static variables provide access to the current playlist as well.
 */
public class Audio80537_PlaylistManager extends IntentService {

	/* Actions */ 
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	/* Extras */
	final static String EXTRA_FILENAME = "com.garvevik.carcrash.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.garvevik.carcrash.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.carcrash.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.garvevik.carcrash.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.garvevik.carcrash.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.carcrash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.carcrash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.carcrash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.garvevik.carcrash.PlaylistManager.extra.STATUS";

	/* Broadcasts */
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/* Shared Preferences */
	private static final String PREFS_FILENAME = "com.garvevik.carcrash.Audio80537.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because these are replaced on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy.
	 */
	volatile private Playlist.PlaylistLoader ld;
	volatile private Playlist.PlaylistExpander ex;
	volatile private boolean cancelled;
	private volatile PlaylistStatus status;
	private volatile static Playlist currentPlaylist;
	private LocalBroadcastManager bcm;
	
	/**
	 * Creates an IntentService.  Invoked by the Android OS when the service is first created.
	 */
	public Audio80537_PlaylistManager() {
		// Names the worker thread that processes queued intents.
		super("Audio80537_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a prefix string used for Intent actions and broadcasts.
	 */
	public static String getPrefix() {
		return "com.garvevik.carcrash.Audio80537.PlaylistManager.";
	}

	/**
	 * Helper method to construct the Intent for invoking {@link Audio80537_PlaylistManager} via startService().
	 * Both action and extras are packed into the returned Intent.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {		
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio80537_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Loads the playlist from the given file; returns null if it is missing, stale, cancelled or failed.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;

		ld = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the age is measured from when the request started
			// rather than after a slow read.
			long now = System.currentTimeMillis();

			ld.load(this, fileName);

			if (!ld.isCancelled() && ld.state != LoadState.FAILED) {
				// check time
				long ageMilliSecs = now - ld.timestamp;
				// A zero or negative limit disables the check. A timestamp in the future gives
				// a negative age and also counts as stale. Example: limit 86,400,000 ms (24 h)
				// and a file saved 25 h earlier gives 90,000,000 ms, so STALE.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = new Playlist(ld, this);
					setStatus(PlaylistStatus.FRESH);	

					// notify
					AudioService.onPlaylistLoaded(result);
				}

			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the last known value of {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Status is read from preferences rather than the instance field, so callers without a
		// service reference see the last value written by setStatus.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	// helper function
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a loader to use its save. Assigning ld also lets a cancel or
		// onDestroy reach this save.
		ld = new Playlist.PlaylistLoader(p);

		try {
			ld.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);									
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError(fileName, null);
		}	
	}

	// helper function to broadcast save status
	private void broadcastSaved(String fileName) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_FILENAME, fileName);
		bcm.sendBroadcast(bcIntent);		
	}

	// helper function to broadcast unexpected errors
	private void broadcastError(String fileName, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			bcIntent.putExtra(EXTRA_FILENAME, fileName);		
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		bcm.sendBroadcast(bcIntent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tells whether Audio80537_PlaylistManager is currently in the midst of an expand operation.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether Audio80537_PlaylistManager is currently in the midst of a load operation.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx); 
		// EXPANDING counts as loading, and in isSaving as saving, since an expand may end with a
		// save.
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells whether Audio80537_PlaylistManager is currently in the midst of a save operation.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx); 
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// helper function to save status
	private void setStatus(PlaylistStatus status) {
		// The field is what broadcastError and the NOT_LOADED broadcast report, so setStatus must
		// run before them.
		this.status = status;
		saveStatus(STATUS, status);
	}

	// saves a string value to the preferences file
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a following readStatus sees the new value.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Handles the Intent comprised of the specified action and extras, sent via startService() and
	 * routed to the Audio80537_PlaylistManager.  Invoked by the Android OS on a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String fileName, playlistId;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default: 24 hours
				
				// Check for file name, return with error if missing.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

				// Checked after loadPlaylist returns, because a cancel from onStartCommand can
				// arrive while the file is being read.
				if (cancelled || 
						(ld != null && ld.isCancelled()) ||
						(ex != null && ex.isCancelled())) { 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
						return;
				}

				// broadcast
				if (playlist == null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					bcIntent.putExtra(EXTRA_STATUS, status.name());				
					bcIntent.putExtra(EXTRA_FILENAME, fileName);									
					bcm.sendBroadcast(bcIntent);
				}

				if (playlist != null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_FILENAME, fileName);					
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					bcm.sendBroadcast(bcIntent);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null, p = currentPlaylist;

				// nothing to expand
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept from the original playlist so error broadcasts can name it even when
				// expansion produced nothing.
				playlistId = p.id;
				Resources res;
				// Missing extras default to 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving. A null name still reads the flag and then
				// ends in ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding = (!"".equals(fileName)) ?  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if ((res = getResources()) != null) {
					ex = new Playlist.PlaylistExpander(p.id, p.title);
					String[] files = res.getStringArray(filesResId);							
					String[] titles = res.getStringArray(titlesResId);										
					String[] descriptions = res.getStringArray(descriptionsResId);																	
					String[] trackTypes = res.getStringArray(trackTypesResId);															
					ex.description = p.description;
					ex.version = p.version;
					ex.category = p.category;
					ex.source = p.source;
					playlist = ex.addTracks(files, titles, descriptions, trackTypes).build();
				}

				if (ex != null && ex.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);					
					return;
				}

				if (playlist != null) {
					// successful expand
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify
					AudioService.onPlaylistExpanded(playlist);
				} else {
					// unexpected error
					setStatus(PlaylistStatus.ERROR_EXPANDING);							
					broadcastError(null, playlistId);					
					return;				
				}

				// broadcast
				if (playlist != null) {
					Intent bcIntent = new Intent();
					bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting so receivers see the expanded playlist.
					currentPlaylist = playlist;
					bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
					bcm.sendBroadcast(bcIntent);
				}

				// save after expanding
				if (saveAfterExpanding)
					savePlaylist(playlist, fileName);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, since the cancel action needs to happen immediately and
				// not wait in the queue for all prior intents to be processed.
				// onStartCommand() handles the cancel action instead.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent because this runs on the main
		// thread as soon as the intent arrives, while queued intents wait their turn on the single
		// worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Checked by onHandleIntent after the load or expand returns; the loader state and
				// expander cancel act on the operation already running.
				cancelled = true;
				if (ld != null)
					ld.state = LoadState.CANCELLED;
				if (ex != null)
					ex.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Invoked by the Android OS when the IntentService is created. Sets up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();	

		// precreate broadcast manager
		bcm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Invoked by the Android OS when the IntentService is shut down. Used to gracefully close down any current operations.
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not marked cancelled.
		// The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// check if current load operation isn't done
			if (ld != null && (ld.state == LoadState.PENDING || ld.state == LoadState.RUNNING)) {
				// force cancelled because in the midst of loading
				ld.state = LoadState.CANCELLED;
			}
		}

		// cancel expand
		if (ex != null && (ex.state == ExpandState.PENDING || ex.state == ExpandState.RUNNING)) {
			ex.cancel();
		}
		super.onDestroy();
	}
}
