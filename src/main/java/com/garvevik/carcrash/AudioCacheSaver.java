/*
 * Saves a registered cache map on the worker thread and reports SAVED or ERROR as a local
 * broadcast carrying the file name. Each start first puts the service in the foreground with a
 * low-importance notification; showForegroundNotification is shared with AudioCacheUpdater, which
 * does the same on its starts.
 */
package com.garvevik.carcrash;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file among the
 * app's files.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon; this shows
	 * its notification in AudioCacheService's channel.
	 */
	static void showForegroundNotification(Service service, int id) {
		// Notification channels exist only from Android O on; creating one again with the same id
		// is allowed, so this can run on every start.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache").
				setContentTitle(service.getString(R.string.status_saving_cache)).
				setCategory(NotificationCompat.CATEGORY_SERVICE).
				setSmallIcon(android.R.drawable.stat_notify_sync).
				setOngoing(true).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the superclass queues the intent, so the foreground notification is up
		// promptly on each start.
		showForegroundNotification(this, R.id.audio_cache_save_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
		final AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// A name with no registered map also ends as ERROR, since nothing is written.
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// Reported as ERROR.
			}
		}
		final Intent broadcast = new Intent("com.garvevik.carcrash.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
