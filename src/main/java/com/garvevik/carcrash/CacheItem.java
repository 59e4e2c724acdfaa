package com.garvevik.carcrash;

/**
 * One entry of an AudioCacheMap: the name of the cached file, whether it is kept, its state and
 * its playback progress.
 */
public class CacheItem
{
	public enum State {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		NONE, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean persistent;
	public String filePath = "";
	public State state = State.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
