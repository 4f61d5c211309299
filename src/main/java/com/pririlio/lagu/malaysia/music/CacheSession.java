/*
 * Declares a per-URL index keyed by the URL string: setters write fields of one item, and getters
 * answer unknown URLs with defaults (NONE, "", CacheItem.empty()) instead of null, so callers can
 * read any URL without checking contains first. setState is the call documented to reach the
 * listener, so a change to the downloaded flag alone is not announced.
 */
package com.pririlio.lagu.malaysia.music;

import com.pririlio.lagu.malaysia.music.CacheItem.CacheState;

/**
 * The cache index of audio URLs: one item per URL with its state, downloaded flag, local file
 * path and stored playback position. AudioCacheMap holds it; AudioCacheService delegates to it.
 */
public interface CacheSession {
	/** Attaches the status listener; null detaches it. */
	void setListener(AudioCacheListener listener);

	/** Stores the playback position of an item that is already in the cache. */
	void setProgress(String url, int progress);

	/** Stores position and state together, creating the item if needed. */
	void setProgressState(String url, int progress, CacheState state);

	/** Sets the state, creating the item if needed; the listener hears of every change. */
	void setState(String url, CacheState state);

	void setFilePath(String url, String filePath);

	/** Sets the downloaded flag; this alone does not notify the listener. */
	void setDownloaded(String url, boolean downloaded);

	/**
	 * True for any item in the index, whatever its state or flag; isCached also needs the
	 * downloaded flag.
	 */
	boolean contains(String url);

	/** The item exists and is flagged downloaded (the index only; the file is not checked). */
	boolean isCached(String url);

	/** NONE for an unknown URL. */
	CacheState getStatus(String url);

	/** Never null: "" for an unknown URL. */
	String getFilePath(String url);

	/** The name part of getFilePath, "" for an unknown URL. */
	String getFileName(String url);

	/** The directory downloads are written to (not getCacheDir, which a Context has already). */
	String getCacheDirPath();

	/** The path in getCacheDirPath() that a download of the URL is written to; the same for the same URL. */
	String createFilePath(String url);

	/** CacheItem.empty() for an unknown URL. */
	CacheItem getItem(String url);
}
