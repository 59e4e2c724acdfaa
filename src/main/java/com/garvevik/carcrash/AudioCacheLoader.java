/*
 * Runs on the IntentService worker thread: reads the cache file named by FILENAME, registers the
 * map under that name, and sends a local broadcast whose action ends with LOADED, FILE_NOT_FOUND
 * or ERROR. The file name and the MERGE_AND_DELETE flag are echoed so the receiver knows what to
 * do with the loaded map.
 */
package com.garvevik.carcrash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file written by AudioCacheSaver into a map and registers it under the file's
 * name (AudioCacheService.registerCache).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra("com.garvevik.carcrash.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.garvevik.carcrash.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.garvevik.carcrash.extra.FILENAME", fileName);
		broadcast.putExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.garvevik.carcrash.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
