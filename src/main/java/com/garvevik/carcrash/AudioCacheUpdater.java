package com.garvevik.carcrash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file no longer in use: KEY is marked downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showForegroundNotification(this, R.id.audio_cache_update_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.garvevik.carcrash.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.garvevik.carcrash.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.garvevik.carcrash.extra.KEY");
		final String path = intent.getStringExtra("com.garvevik.carcrash.extra.PATH");
		String result = "SAVED";
		try {
			// The registered map if the file is still in use elsewhere, else the file itself.
			final File file = getFileStreamPath(fileName);
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				cache = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			cache.setFileName(key, new File(path).getName());
			cache.setRetained(key, true);
			cache.setState(key, CacheItem.State.DOWNLOADED);
			cache.write(file);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.garvevik.carcrash.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
