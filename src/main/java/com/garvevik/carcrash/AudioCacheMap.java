package com.garvevik.carcrash;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by uri. It holds at most size entries: the eldest dropped beyond that has its
 * file deleted, and the result goes to deleteCallback. Its methods are synchronized because the
 * saver, loader and updater services use maps on their worker threads.
 */
public class AudioCacheMap
{
	public interface DeleteCallback {
		void onDeleteResult(String uri, String filePath, boolean succeeded);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteCallback;
	public CacheListener.StatusCallback statusCallback;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= size) {
					return false;
				}
				final String uri = eldest.getKey();
				final String path = getFilePath(eldest.getValue());
				if (path.length() > 0 && new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean succeeded) {
							final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
							if (callback != null) {
								callback.onDeleteResult(uri, path, succeeded);
							}
						}
					}).execute(path);
				}
				return true;
			}
		};
	}

	// The entry for uri, added when absent.
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		final CacheItem item = items.get(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.State getState(String uri) {
		return getItem(uri).state;
	}

	public void setState(String uri, CacheItem.State state) {
		synchronized (this) {
			final CacheItem item = item(uri);
			if (item.state == state) {
				return;
			}
			item.state = state;
		}
		final CacheListener.StatusCallback callback = statusCallback;
		if (callback != null) {
			callback.onStatusChanged(uri, state);
		}
	}

	public synchronized void setRetained(String uri, boolean retained) {
		item(uri).persistent = retained;
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public void setProgress(String uri, int progress, CacheItem.State state) {
		setProgress(uri, progress);
		setState(uri, state);
	}

	public synchronized boolean isCached(String uri) {
		final CacheItem item = items.get(uri);
		return item != null && item.persistent;
	}

	public synchronized void setFileName(String uri, String fileName) {
		item(uri).filePath = fileName;
	}

	// A file name of its own for each uri, keeping the name the uri ends with.
	public String createFileName(String uri) {
		final String name = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + ((name != null) ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
	}

	public String getFileName(String uri) {
		return getItem(uri).filePath;
	}

	// The cached file's path, or empty when the entry has no file name.
	public String getFilePath(String uri) {
		return getFilePath(getItem(uri));
	}

	private String getFilePath(CacheItem item) {
		return (item.filePath.length() > 0) ? new File(getCacheDirectory(), item.filePath).getPath() : "";
	}

	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.garvevik.carcrash/cache/audio";
	}

	// Takes in the entries of other, which replace those of the same uri.
	public void merge(AudioCacheMap other) {
		synchronized (other) {
			synchronized (this) {
				items.putAll(other.items);
			}
		}
	}

	synchronized void write(File file) throws IOException, JSONException {
		final JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			array.put(new JSONObject().put("uri", entry.getKey()).put("file", item.filePath)
					.put("state", item.state.name()).put("persistent", item.persistent).put("progress", item.progress));
		}
		final AtomicFile atomicFile = new AtomicFile(file);
		final FileOutputStream out = atomicFile.startWrite();
		try {
			out.write(array.toString().getBytes("UTF-8"));
			atomicFile.finishWrite(out);
		} catch (IOException e) {
			atomicFile.failWrite(out);
			throw e;
		}
	}

	// Reads a map written by write; a missing file throws FileNotFoundException.
	static AudioCacheMap read(File file) throws IOException, JSONException {
		final JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), "UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			final JSONObject entry = array.getJSONObject(i);
			final CacheItem item = map.item(entry.getString("uri"));
			item.filePath = entry.getString("file");
			item.state = CacheItem.State.valueOf(entry.getString("state"));
			item.persistent = entry.getBoolean("persistent");
			item.progress = entry.getInt("progress");
		}
		return map;
	}
}
