/*
 * Lets an AudioCacheMap report each entry's state change by uri.
 */
package com.garvevik.carcrash;

public interface CacheListener
{
	interface StatusCallback {
		void onStatusChanged(String uri, CacheItem.State state);
	}
}
