/*
 * Downloads one uri to a local path per request on the IntentService worker thread, reporting each
 * stage as a local broadcast whose action ends with DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. Cancels go through the shared cancelled set: onStartCommand adds the uri before the
 * intent is queued, so a running download sees it between reads and a queued one is skipped before
 * any request. An existing target not marked OVERWRITE is reported as downloaded without a
 * request.
 */
package com.garvevik.carcrash;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and broadcasts how
 * it goes. Each broadcast carries back the request's extras. No partial file is left behind.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.garvevik.carcrash.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.garvevik.carcrash.FileDownloader.broadcast.";
	private static final String EXTRA = "com.garvevik.carcrash.extra.";
	/**
	 * Minimum gap between PROGRESS broadcasts, so a fast download sends about two a second rather
	 * than one per 8 KB buffer.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Uris to cancel. A cancel is taken here at once and also queued behind the downloads; when
	 * it comes up in the queue, every download it could apply to is done, so it is dropped.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before queuing, which is what lets a cancel reach a download
		// already in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Clearing here lets a later request download the same uri again.
			cancelled.remove(from);
			return;
		}
		final File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		if (cancelled.contains(from)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast(intent, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int status = connection.getResponseCode();
			// Only 200 is accepted; any other code is reported as ERROR with the code and the uri.
			if (status != HttpURLConnection.HTTP_OK) {
				broadcastError(intent, getString(R.string.download_http_error, status, from));
				return;
			}
			final String type = connection.getContentType();
			// Parameters after ';' are dropped and the rest lower-cased, so "Audio/MPEG;
			// charset=x" is compared as "audio/mpeg"; with no Content-Type the empty string is
			// compared.
			final String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcastError(intent, getString(R.string.download_unacceptable_type, mimeType, from));
				return;
			}
			broadcast(intent, "DOWNLOADING");
			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgress = SystemClock.elapsedRealtime();
			boolean complete = false;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(to);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The set is checked before each read, so a cancel stops the copy after at most
				// one more buffer.
				while (!cancelled.contains(from) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MS) {
						lastProgress = SystemClock.elapsedRealtime();
						final Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
						progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progress);
					}
				}
				// A cancel arriving after the last read still counts the download as incomplete.
				complete = !cancelled.contains(from);
			} finally {
				// Closed before the delete; an IOException mid-copy also leaves complete false, so
				// that partial file is removed too.
				out.close();
				if (!complete) {
					to.delete();
				}
				in.close();
			}
			broadcast(intent, complete ? "DOWNLOADED" : "CANCELLED");
		} catch (IOException e) {
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcastIntent(Intent request, String name) {
		final Intent broadcast = new Intent(BROADCAST + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied so a receiver can match the broadcast to its request by
		// FROM_URI, TO_PATH or its own extras.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void broadcast(Intent request, String name) {
		broadcastManager.sendBroadcast(broadcastIntent(request, name));
	}

	private void broadcastError(Intent request, String message) {
		broadcastManager.sendBroadcast(broadcastIntent(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}
}
