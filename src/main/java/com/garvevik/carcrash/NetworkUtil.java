package com.garvevik.carcrash;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public class NetworkUtil
{
	// Whether a network is connected. Callers hand in no Context, so the application's is used.
	public static boolean isNetworkAllowed() {
		final Context context;
		try {
			context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return false;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Downloads also need the external storage that holds the cache directory.
	public static boolean isDownloadAllowed() {
		return isNetworkAllowed() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
