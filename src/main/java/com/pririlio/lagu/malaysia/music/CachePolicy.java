/*
 * Each rule is a static method that returns the constant true, so every branch guarded by one of
 * them always runs; changing a return value turns that rule off for every caller.
 */
package com.pririlio.lagu.malaysia.music;

/**
 * The cache rules. The app has no setting for them, so they are fixed; the screens' sync tasks
 * read them from worker threads.
 */
final class CachePolicy {
	private CachePolicy() {}

	/** Downloads and deletes of cached copies are allowed. */
	static boolean isAllowed() {
		return true;
	}

	/** A downloaded item keeps its flag while its file still exists. */
	static boolean keepCache() {
		return true;
	}

	/** Items left QUEUED (e.g. by an earlier run) are downloaded again. */
	static boolean downloadQueued() {
		return true;
	}
}
