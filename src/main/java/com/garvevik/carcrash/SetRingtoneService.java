/*
 * Handles each intent on the IntentService's worker thread. It reads the item, asset folder and
 * type extras, copies and registers the sound through setSound, and always answers with a local
 * broadcast: RINGTONE_SET on success, or ERROR with the exception's message.
 */
package com.garvevik.carcrash;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a sound from the assets into the public folder of its type on external storage, adds it
 * to the media store and makes it the default ringtone, notification sound or alarm. The type is
 * RingtoneManager's: 1 ringtone, 2 notification sound, 4 alarm.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.garvevik.carcrash.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.garvevik.carcrash.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra the sound becomes the phone ringtone.
		int type = intent.getIntExtra("com.garvevik.carcrash.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent();
		try {
			setSound(item, folder, type);
			broadcast.setAction("com.garvevik.carcrash.SetRingtoneService.RINGTONE_SET");
		}
		catch(IOException | RuntimeException e) {
			// Reached on IOException and on any RuntimeException, so a missing item extra, which
			// fails at item.url, also ends here.
			broadcast.setAction("com.garvevik.carcrash.SetRingtoneService.ERROR");
			broadcast.putExtra("com.garvevik.carcrash.extra.ERROR_MESSAGE", e.getMessage());
		}
		// Receivers must list CATEGORY_DEFAULT in their filter to get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Folder "sounds" and url "crash.mp3" give the asset path "sounds/crash.mp3"; a null or
		// empty folder leaves the url as it is.
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		String directory;
		switch(type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			// Any other type value also lands in Ringtones.
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// Only the url's last path part names the copy, so two sounds with the same file name
		// share one file.
		File file = new File(dir, new File(item.url).getName());
		InputStream in = getAssets().open(path);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally {
			in.close();
			out.close();
		}

		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// Throwing here turns a refused insert into the ERROR broadcast before any default sound
		// is changed.
		if(uri == null)
			throw new IOException("The media store did not take " + name);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
