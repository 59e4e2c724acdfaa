package com.garvevik.carcrash;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the path it is executed with and reports on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultCallback {
		void onResult(boolean succeeded);
	}

	private final DeleteResultCallback callback;

	public FileDeleteTask(DeleteResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		callback.onResult(succeeded);
	}
}
