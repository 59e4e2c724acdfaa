/*
 * Keeps a map from audio URIs to cached file entries and starts downloads into that cache through
 * a FileDownloader service, reporting each step as local broadcasts. Saving and loading of whole
 * cache maps are handed to AudioCacheSaver and AudioCacheLoader, which get the map by name from
 * the static cacheMap registry filled by registerCache. A download() call raises activeDownloads
 * and puts the service in the foreground, and the URI is tracked in pendingDownloads. The
 * receivers lower the count when a download finishes, is cancelled or fails, and at zero they save
 * a changed cache and leave the foreground. savingFile and loadingFile stop a second save or load
 * of the same name from starting, and queuedFile names a load to start once the running save
 * reports back.
 */
package com.garvevik.carcrash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a cache and keeps the cache maps of the
 * cache files in use. Saving and loading of the cache files run in separate services.
 */
public class AudioCacheService extends Service
	implements CacheListener
{
	/**
	 * Size handed to every AudioCacheMap this service creates, through defaultCacheSize().
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * The same id is used by startForeground in download() and by notify() in the progress
	 * handler, so progress updates replace the foreground notification instead of adding a second
	 * one.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = R.id.audio_download_notification;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder() and then reused; its setters change this shared
	 * builder, so each build() carries the latest content text and progress that were set on it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download call that passes the pending check and lowered by each counted
	 * completion, cancellation or error, or at once when the call starts no download. It is
	 * clamped at zero, and reaching zero ends foreground mode.
	 */
	private int activeDownloads;
	/**
	 * URIs whose download was started or reported as downloading and has not yet finished; null
	 * when there are none, created by trackPendingDownload and set back to null when the last URI
	 * is removed.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onCreate registers only when
	 * the field is null, and onDestroy unregisters it and sets it to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	// The cache file currently in use.
	String currentFile = "";
	/**
	 * Name of the cache file a save was started for; startSaving skips a second start for the same
	 * name, and the saver receiver clears it to "" when that save reports back. It is null until
	 * onCreate sets it to "".
	 */
	private String savingFile;
	/**
	 * Name of the cache file a load was started for; loadCache skips a repeat of it, and the
	 * loader receiver clears it to "" when that load reports back.
	 */
	private String loadingFile;
	/**
	 * Name of a file to load once the running save reports back; the saver receiver calls
	 * loadCache for it and then clears it.
	 */
	private String queuedFile = "";
	/**
	 * Wall-clock times in milliseconds; hasChangedSinceSave compares them. For example, a change
	 * at 5000 after a save at 4000 counts as changed, and a save at 6000 makes it unchanged again.
	 */
	private long lastSavedTime;
	private long lastChangeTime;
	/**
	 * Optional outside listener; cacheStatusCallback forwards each status change to it when it is
	 * not null.
	 */
	private CacheListener.StatusCallback statusCallback;
	/**
	 * Given to each AudioCacheMap this service creates or adopts, so deletions done by the map
	 * turn into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteResult(String uri, String filePath, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(uri, filePath);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Created when the service object is built, before onCreate; onCreate replaces it only when it
	 * is null or AudioCacheMap.EMPTY, and switchCache or a merge-and-delete load may replace it
	 * later.
	 */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Besides broadcasting STATUS_CHANGE, this records lastChangeTime, which is what makes
	 * hasChangedSinceSave true and lets the end of the last download or onDestroy save the cache.
	 */
	private CacheListener.StatusCallback cacheStatusCallback = new CacheListener.StatusCallback() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.State state) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.garvevik.carcrash.extra.STATUS", state.name());
			broadcast.putExtra("com.garvevik.carcrash.extra.FILE", uri);
			broadcastManager.sendBroadcast(broadcast);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(uri, state);
			}
		}
	};

	public AudioCacheService() {
		super();
	}

	// Counts the download and shows the foreground notification.
	private void showForegroundNotification(Notification notification){
		// Each call raises the count; calling startForeground again with the same id only updates
		// the notification that is already shown.
		activeDownloads++;
		startForeground(FOREGROUND_NOTIFICATION_ID, notification);
	}

	// Takes back the count of a download call that starts no download.
	private void hideForegroundNotification() {
		// stopForeground(true) also removes the notification, so the progress bar goes away with
		// the last outstanding download.
		if (--activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	// Registers the cache map under the given file name, or removes it when the map is null.
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// Null or empty names are ignored. The map is static and so outlives any one service
		// instance, and since ConcurrentHashMap does not accept null values, a null cache removes
		// the entry instead.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMap == null) {
				cacheMap = new ConcurrentHashMap<>();
			}
			if (cache != null) {
				cacheMap.put(fileName, cache);
			} else {
				cacheMap.remove(fileName);
			}
		}
	}

	/**
	 * The map is registered under the same name that is sent in the FILENAME extra, so
	 * getCache(fileName) returns it. Because the saver is started with startForegroundService, on
	 * Android O and later that service must call startForeground soon after it starts.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null
			||  fileName.equals(savingFile)) { return; }
		Intent saver = new Intent(this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		saver.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
		savingFile = fileName;
		ContextCompat.startForegroundService(this, saver);
	}

	private static Map<String, AudioCacheMap> cacheMap;
	/**
	 * Returns null for a null or empty name, before anything was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCache(String fileName) {
		return (fileName != null && fileName.length() > 0 && cacheMap != null) ? cacheMap.get(fileName) : null;
	}

	// Whether the cache file was marked as merged away.
	static boolean wasNotFound(Context context, String fileName) {
		// fileName must not be null. An empty name always reads as not marked.
		if (fileName.length() > 0) {
			// Marks are kept in the private preference file "AudioCacheService" under the key
			// "notfound_" plus the file name.
			final SharedPreferences options = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (options != null) {
				return options.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

	// Marks the cache file in the preferences as merged away.
	private static void markNotFound(Context context, String fileName) {
		// apply() writes to disk in the background, so the call returns before the mark is stored,
		// although later reads in this process already see it.
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences options = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (options != null) {
				final SharedPreferences.Editor edit = options.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Always saves the map now in use under the given name, whatever map that name held before;
	 * for example, saveCache("a") while cache is map B registers B under "a".
	 */
	final void saveCache(String fileName) {
		startSaving(fileName, cache);
	}

	/**
	 * Each delegate does nothing when cache is null, which is the case after onDestroy.
	 */
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	public final void setProgress(String uri, int progress, CacheItem.State state) {
		if (cache != null) {
			cache.setProgress(uri, progress, state);
		}
	}

	public final void setState(String uri, CacheItem.State state) {
		if (cache != null) {
			cache.setState(uri, state);
		}
	}

	public final void setRetained(String uri, boolean retained) {
		if (cache != null) {
			cache.setRetained(uri, retained);
		}
	}

	/**
	 * Downloads without overwrite or autoplay and with no intent to send on completion.
	 */
	public final boolean download(String uri) {
		return download(uri, false, false, null);
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater, so a change and a save with the same millisecond count as unchanged.
		return (lastChangeTime > lastSavedTime);
	}

	private void saveCacheIfChanged() {
		if (hasChangedSinceSave()) {
			// startSaving ignores an empty name, so nothing is saved while currentFile is still
			// "", that is, before any switchCache.
			saveCache(currentFile);
		}
	}

	final void loadCache(String fileName) {
		// Null, empty and repeated requests for the file being loaded are ignored. The loader is
		// started with startService, not as a foreground service.
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile)) { return; }
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
		loadingFile = fileName;
		startService(loader);
		if (fileName.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	/**
	 * When the name has no registered map, a fresh empty map is created, registered and made
	 * current, and a load of the file starts; the LOADED broadcast later calls this again with
	 * isLoad true and takes the other branch. When a map is registered, it adopts this service's
	 * callbacks and, if isLoad is true and it differs from the current map, gets merge(cache)
	 * before it becomes the current map. currentFile is set in both branches.
	 */
	final void switchCache(String fileName, boolean isLoad) {
		final AudioCacheMap switchTo = getCache(fileName);
		if (switchTo == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusCallback = cacheStatusCallback;
			registerCache(fileName, cache);
			loadCache(fileName);
		} else {
			switchTo.deleteCallback = deleteCallback;
			switchTo.statusCallback = cacheStatusCallback;
			if (isLoad && cache != null && switchTo != cache) {
				switchTo.merge(cache);
			}
			cache = switchTo;
		}
		this.currentFile = fileName;
	}

	/**
	 * Sent when download() finds the URI already cached and its file on disk, with the URI and the
	 * existing path.
	 */
	private void broadcastAlreadyCached(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevik.carcrash.extra.FROM_URI", from);
		broadcast.putExtra("com.garvevik.carcrash.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String uri) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The URI is sent under the FILENAME extra here, not under FROM_URI.
		broadcast.putExtra("com.garvevik.carcrash.extra.FILENAME", uri);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String uri, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.garvevik.carcrash.extra.FILE", uri);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only an empty FILE extra is sent and no ERROR_MESSAGE, so receivers get null when they
		// read the message.
		broadcast.putExtra("com.garvevik.carcrash.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName) {
		Intent loaded = new Intent();
		loaded.setAction("com.garvevik.carcrash.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(loaded);
	}

	final void broadcastDeleted(String uri, String filePath) {
		Intent deleted = new Intent();
		deleted.setAction("com.garvevik.carcrash.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.garvevik.carcrash.extra.FROM_URI", uri);
		deleted.putExtra("com.garvevik.carcrash.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(deleted);
	}

	final void broadcastDownloaded(String uri, String filePath) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.garvevik.carcrash.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.garvevik.carcrash.extra.FROM_URI", uri);
		downloaded.putExtra("com.garvevik.carcrash.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(downloaded);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// The channel id "audio_cache" matches the channel onCreate creates on Android O and
		// later.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
					setContentTitle(getString(R.string.status_downloading)).
					setCategory(NotificationCompat.CATEGORY_SERVICE).
					setSmallIcon(android.R.drawable.stat_sys_download).
					setTicker("").
					setOnlyAlertOnce(true).
					setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void trackPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		// A set, so tracking the same URI twice keeps one entry.
		pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		// False when nothing is pending or the URI is null.
		return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
	}

	public final boolean delete(String uri) {
		// Returns true whenever the URI is cached and isNetworkAllowed() holds, even when the path
		// is empty and nothing is done; deletion of an existing file runs in a FileDeleteTask and
		// its outcome arrives later as a DELETED or ERROR broadcast. It returns false otherwise.
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtil.isNetworkAllowed() && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onResult(boolean succeeded) {
							if (succeeded) {
								// Runs when the task reports back; on success the entry is kept
								// but no longer retained and set back to READY.
								cache.setRetained(uri, false);
								cache.setState(uri, CacheItem.State.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					fileDeleteTask.execute(path);
				} else {
					// The file is already gone; only reset the entry.
					cache.setRetained(uri, false);
					cache.setState(uri, CacheItem.State.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or a
	 * download was started, and false for a null cache, a null or empty URI, or when
	 * isNetworkAllowed() is false. For example, a cached URI whose file was removed falls through
	 * to a new download.
	 */
	public final boolean download(String uri,  boolean overwrite, boolean autoplay, PendingIntent onDownloaded) {
		Intent downloadIntent;
		if (isPending(uri)) {
			return true;
		}
		// Post the foreground notification before looking at the cache.
		final Notification notification = getNotificationBuilder().setContentText("").build();
		// If the service was started with startForegroundService, startForeground must follow
		// soon, so this precedes every early return below, and each of them takes it back.
		showForegroundNotification(notification);
		if (cache == null || uri == null || uri.length() <= 0) {
			hideForegroundNotification();
			return false;
		}

		// With overwrite set, or when the file behind the cached entry is missing, the code goes
		// on to download again.
		if (!overwrite && cache.isCached(uri)) {
			final String filePath = cache.getFilePath(uri);
			final File existingFile = new File(filePath);
			if (existingFile.exists()) {
				cache.setState(uri, CacheItem.State.READY);
				broadcastAlreadyCached(uri, filePath);
				hideForegroundNotification();
				return true;
			}
		}
		if (NetworkUtil.isNetworkAllowed()) {
			// Setting QUEUED goes through cacheStatusCallback, so it also broadcasts STATUS_CHANGE
			// and records lastChangeTime.
			cache.setState(uri, CacheItem.State.QUEUED);
			// The result of mkdirs() is not checked; it returns false when the directory already
			// exists.
			new File(cache.getCacheDirectory()).mkdirs();
			String toPath = cache.createFileName(uri);
			// TO_PATH is read back through getFilePath after setFileName, so the downloader writes
			// to the path the cache will report.
			cache.setFileName(uri, toPath);
			downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.garvevik.carcrash.extra.FROM_URI", uri);
			downloadIntent.putExtra("com.garvevik.carcrash.extra.TO_PATH", cache.getFilePath(uri));
			downloadIntent.putExtra("com.garvevik.carcrash.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.garvevik.carcrash.extra.AUTOPLAY", autoplay);
			// Lets FileDownloaderReceiver tell whether a finished download belongs to the map in
			// use or, after a switchCache, to another cache file.
			downloadIntent.putExtra("com.garvevik.carcrash.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloadIntent.putExtra("com.garvevik.carcrash.extra.TIMESTAMP", System.currentTimeMillis());
			if (onDownloaded != null) {
				downloadIntent.putExtra("com.garvevik.carcrash.extra.AUTOPLAY_INTENT", onDownloaded);
			}
			downloadIntent.putExtra("com.garvevik.carcrash.extra.OVERWRITE", false);
			// Refuse HTML responses.
			ArrayList<String> unacceptable = new ArrayList<>();
			unacceptable.add("text/html");
			downloadIntent.putStringArrayListExtra("com.garvevik.carcrash.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
			startService(downloadIntent);
			// Marked pending only after the start, so a second call for the same URI returns true
			// at the pending check without raising the count again.
			trackPendingDownload(uri);
			return true;
		}
		hideForegroundNotification();
		return false;
	}

	public final CacheItem getItem(String uri) {
		// These accessors give neutral values, an empty item, false or "", when cache is null.
		return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
	}

	public final boolean hasItem(String uri) {
		return (cache != null) ? cache.hasItem(uri) : false;
	}

	public final boolean isCached(String uri) {
		return (cache != null) ? cache.isCached(uri) : false;
	}

	public final String getFilePath(String uri) {
		return (cache != null) ? cache.getFilePath(uri) : "";
	}

	public final String getFileName(String uri) {
		return (cache != null) ? cache.getFileName(uri) : "";
	}

	public final String getCacheDirectory() {
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		// Order matters here: broadcastManager must exist before any broadcast, the channel before
		// any notification on O and later, and cache.statusCallback is set here because the field
		// initializer cannot refer to it.
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; this one is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// AudioCacheMap.EMPTY is replaced, so edits go to a map owned by this service.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusCallback = cacheStatusCallback;
		if (downloaderReceiver == null) {
			// Registers for the downloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and
			// ERROR results.
			final IntentFilter downloaderFilter = new IntentFilter("com.garvevik.carcrash.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.garvevik.carcrash.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.garvevik.carcrash.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.garvevik.carcrash.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.garvevik.carcrash.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.garvevik.carcrash.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.garvevik.carcrash.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.garvevik.carcrash.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			// savingFile becomes "" only when the saver receiver is first registered.
			savingFile = "";
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.garvevik.carcrash.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.garvevik.carcrash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.garvevik.carcrash.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.garvevik.carcrash.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.garvevik.carcrash.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.garvevik.carcrash.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.garvevik.carcrash.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result arrives during teardown; a save started
		// below therefore reports to no receiver of this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This runs before cache is set to null, because saveCache reads cache. Callbacks are then
		// detached, so a map that stays in the static cacheMap no longer calls into this destroyed
		// service.
		saveCacheIfChanged();
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true lets onRebind be called.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must not be null. Unknown actions are ignored, and
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start requests are still pending.
		final String action = intent.getAction();
		String fileName;
		// START only makes sure the service is created, which runs the setup in onCreate.
		if (action.equals("com.garvevik.carcrash.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.garvevik.carcrash.AudioCache.action.SAVE_CACHE")) {
			// Fall back to the current file when none is given.
			fileName = intent.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				fileName = this.currentFile;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
			// last completed save.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.carcrash.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.garvevik.carcrash.AudioCache.action.LOAD_CACHE")) {
			fileName = intent.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
			// Like SAVE_CACHE, an empty name falls back to currentFile; if both are empty,
			// loadCache ignores the request.
			if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				fileName = this.currentFile;
			}
			loadCache(fileName);
		} else {
			if (action.equals("com.garvevik.carcrash.AudioCache.action.SET_ITEM")) {
				// Nothing to do.
			} else if (action.equals("com.garvevik.carcrash.AudioCache.action.DOWNLOAD")) {
				// The extras map straight onto the four-argument download().
				download(intent.getStringExtra("com.garvevik.carcrash.extra.FROM_URI"),
						intent.getBooleanExtra("com.garvevik.carcrash.extra.OVERWRITE", false),
						intent.getBooleanExtra("com.garvevik.carcrash.extra.AUTOPLAY", false),
						intent.getParcelableExtra("com.garvevik.carcrash.extra.AUTOPLAY_INTENT"));
			} else if (action.equals("com.garvevik.carcrash.AudioCache.action.DELETE")) {
				delete(intent.getStringExtra("com.garvevik.carcrash.extra.FROM_URI"));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent notification) {
			final String action = notification.getAction();
			if ("com.garvevik.carcrash.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					lastSavedTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.garvevik.carcrash.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(saved);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.garvevik.carcrash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.garvevik.carcrash.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent notification) {
			final String action = notification.getAction();
			if ("com.garvevik.carcrash.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete = notification.getBooleanExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE", false);
					boolean isReloaded = false;
					AudioCacheMap switchTo;
					if (mergeAndDelete) {
						// Merge the loaded cache into the current one and delete its file.
						if (fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFile) && (switchTo = getCache(fileName)) != null) {
							switchTo.deleteCallback = deleteCallback;
							switchTo.statusCallback = cacheStatusCallback;
							if (switchTo != cache && cache != null) {
								switchTo.merge(cache);
							}
							cache = switchTo;
							// The adopted map was registered under the part file name, so it is
							// registered again under currentFile so getCache(currentFile) finds
							// it.
							registerCache(AudioCacheService.this.currentFile, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory.
							final File partFile = getFileStreamPath(fileName);
							final String partFilePath = partFile.getAbsolutePath();
							if (partFile.exists()) {
								FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
									@Override
									public final void onResult(boolean succeeded) {
										// Result is ignored.
									}
								});
								fileDeleteTask.execute(partFilePath);
							}
							// After the mark, wasNotFound(fileName) reads true and the name is
							// removed from the registry.
							markNotFound(AudioCacheService.this, fileName);
							if (cacheMap != null && fileName.length() > 0) {
								cacheMap.remove(fileName);
							}
							isReloaded = true;
						}
						if (isReloaded) {
							// A merge changes the map in use, so lastChangeTime is moved to let
							// the next check save it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(AudioCacheService.this.currentFile)) {
						// isLoad is true, so the map registered under the name gets merge(cache)
						// with the map in use before it replaces it.
						switchCache(fileName, true);
						if (fileName.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFile = "";
					} else if (fileName.equals(loadingFile)) {
						// A file loaded by name alone stays registered for a later switchCache.
						broadcastLoaded(fileName);
						loadingFile = "";
					}
				}
			} else if ("com.garvevik.carcrash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			} else if ("com.garvevik.carcrash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				final boolean mergeAndDelete = notification.getBooleanExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE", false);
				// A missing merge file is only marked; loadingFile is left as it is in this case.
				if (mergeAndDelete) {
					// The file to merge is gone; remember that.
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.garvevik.carcrash.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = notification.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
				final boolean mergeAndDelete = notification.getBooleanExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE", false);
				// Errors for merge loads are ignored; for a normal load only the one in
				// loadingFile is reported and cleared.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent notification) {
			String action = notification.getAction();
			if ("com.garvevik.carcrash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String filePath = notification.getStringExtra("com.garvevik.carcrash.extra.PATH");
					final boolean autoplay = notification.getBooleanExtra("com.garvevik.carcrash.extra.AUTOPLAY", false);
					if (autoplay) {
						// PendingIntent.send() throws CanceledException when the intent was
						// cancelled; the autoplay is then skipped.
						final PendingIntent onDownloaded = notification.getParcelableExtra("com.garvevik.carcrash.extra.AUTOPLAY_INTENT");
						if (onDownloaded != null) {
							try {
								onDownloaded.send();
							} catch (PendingIntent.CanceledException ce) {
								// Nothing to do here.
							}
						}
					}
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, filePath);
					}
				}
			} else if ("com.garvevik.carcrash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.garvevik.carcrash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent notification) {
			final String action = notification.getAction();
			final String cacheFile = notification.getStringExtra("com.garvevik.carcrash.extra.AUDIO_CACHE_FILENAME");
			final boolean known = (cacheFile != null && cacheFile.equals(AudioCacheService.this.currentFile));

			if ("com.garvevik.carcrash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (known || cache.hasItem(fromUri))) {
					final String filePath = notification.getStringExtra("com.garvevik.carcrash.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.State.DOWNLOADING);
					// Marks the URI pending so its later DOWNLOADED, CANCELLED or ERROR result is
					// matched.
					trackPendingDownload(fromUri);
					Intent downloading = new Intent();
					downloading.setAction("com.garvevik.carcrash.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.garvevik.carcrash.extra.FROM_URI", fromUri);
					downloading.putExtra("com.garvevik.carcrash.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.garvevik.carcrash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// holding here means the map in use should record the result; it is computed
					// again below to decide whether the count comes down.
					boolean holding = (known || cache.hasItem(fromUri));
					if (holding) {
						final String filePath = notification.getStringExtra("com.garvevik.carcrash.extra.TO_PATH");
						cache.setRetained(fromUri, true);
						cache.setState(fromUri, CacheItem.State.DOWNLOADED);
						final boolean autoplay = notification.getBooleanExtra("com.garvevik.carcrash.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent onDownloaded = notification.getParcelableExtra("com.garvevik.carcrash.extra.AUTOPLAY_INTENT");
							if (onDownloaded != null) {
								try {
									onDownloaded.send();
								} catch (PendingIntent.CanceledException ce) {
									// Nothing to do here.
								}
							}
						}
						// Pending is read before the URI is removed, so a download counted by
						// download() lowers activeDownloads once.
						final boolean isPending = isPending(fromUri);
						holding = (known || isPending);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						if (holding) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// The updater is started with the original extras plus the cache file name,
					// KEY and PATH; its outcome comes back through AudioCacheUpdaterReceiver.
					// Nothing is started when any of the three values is null or empty.
					if (!known) {
						// The download belongs to another cache file; let the updater record it there.
						final String filePath = notification.getStringExtra("com.garvevik.carcrash.extra.TO_PATH");
						if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
							Intent updateIntent = new Intent("com.garvevik.carcrash.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(notification.getExtras());
							updateIntent.putExtra("com.garvevik.carcrash.extra.AUDIO_CACHE_FILENAME", cacheFile);
							updateIntent.putExtra("com.garvevik.carcrash.extra.KEY", fromUri);
							updateIntent.putExtra("com.garvevik.carcrash.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.garvevik.carcrash.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (known || cache.hasItem(fromUri))) {
					final long progressBytes = notification.getLongExtra("com.garvevik.carcrash.extra.PROGRESS_BYTES", 0);
					final long totalBytes = notification.getLongExtra("com.garvevik.carcrash.extra.TOTAL_BYTES", 0);
					final String filePath = notification.getStringExtra("com.garvevik.carcrash.extra.TO_PATH");
					String fileName = (filePath != null) ? filePath : "";

					// Show only the file name part of the path.
					int lastSlash = fileName.lastIndexOf('/');
					// The backslash is tried only when there is no '/'. For example,
					// "/music/cache/song.mp3" gives lastSlash 12, which becomes 13, and the text
					// shown is "song.mp3".
					if (lastSlash < 0) {
						lastSlash = fileName.lastIndexOf('\\');
					}
					if (lastSlash >= 0) {
						lastSlash++;
						fileName = fileName.substring(lastSlash);
					}
					// The (int) casts keep the low 32 bits, so byte counts above Integer.MAX_VALUE
					// wrap.
					final Notification progressNotification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
					notificationManager.notify(FOREGROUND_NOTIFICATION_ID, progressNotification);
				}
			} else if ("com.garvevik.carcrash.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (known || cache.hasItem(fromUri))) {
					// A cancelled download lowers the count when it belongs to the current file or
					// was still pending.
					cache.setState(fromUri, CacheItem.State.CANCELLED);
					final boolean isPending = known || isPending(fromUri);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.garvevik.carcrash.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = notification.getStringExtra("com.garvevik.carcrash.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (known || cache.hasItem(fromUri))) {
					cache.setState(fromUri, CacheItem.State.ERROR);
					final String errorMessage = notification.getStringExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when it is present; otherwise the
					// plain error without a message is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.garvevik.carcrash.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.garvevik.carcrash.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					final boolean isPending = known || isPending(fromUri);
					if (isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
