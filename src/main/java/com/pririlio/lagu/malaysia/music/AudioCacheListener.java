/*
 * Called by AudioCacheMap outside its lock, and only when an item's state actually changes.
 */
package com.pririlio.lagu.malaysia.music;

import com.pririlio.lagu.malaysia.music.CacheItem.CacheState;

/**
 * Told of every state change of a cache item.
 */
public interface AudioCacheListener {
	void onStatusChanged(String url, CacheState status);
}
