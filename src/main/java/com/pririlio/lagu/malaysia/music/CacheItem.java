/*
 * A plain mutable holder with public fields and no locking; each call to empty() returns a new
 * instance, so changing one never affects another.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * One entry of the audio cache. The screens read state and downloaded directly; AudioCacheMap
 * changes them.
 */
public class CacheItem {
	/** Download states (NONE to ERROR) and playback states (PLAYING to STOPPED) of one item. */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * Starts as "" rather than null.
	 */
	public String filePath = "";
	/** The stored playback position. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
