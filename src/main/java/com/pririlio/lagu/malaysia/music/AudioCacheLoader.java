/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole file into
 * memory and parses it with AudioCacheMap.fromJson. Any read or parse failure ends in the ERROR
 * broadcast with no map attached.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the cache map from the named file (extra FILENAME) in the app's files directory and
 * answers LOADED with the map (extra AUDIO_CACHE), or ERROR; both carry FILENAME. A file that
 * does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.pririlio.lagu.malaysia.music.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap map = null;
		// A null or empty filename leaves map null, which sends ERROR.
		if (filename != null && filename.length() > 0) {
			final File file = new File(getFilesDir(), filename);
			// A missing file is the first-run case and loads as LOADED with an empty map, not as
			// an error.
			if (!file.exists()) {
				map = new AudioCacheMap();
			} else {
				try (InputStream in = new FileInputStream(file)) {
					final ByteArrayOutputStream text = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					// read returns -1 at the end of the file, which ends the loop.
					for (int n; (n = in.read(buffer)) > 0; ) {
						text.write(buffer, 0, n);
					}
					// UTF-8 matches the encoding AudioCacheSaver writes with.
					map = AudioCacheMap.fromJson(text.toString("UTF-8"));
				} catch (Exception e) {
					map = null;
				}
			}
		}
		final Intent result = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
		// setPackage limits delivery to this app's own receivers.
		result.setPackage(getPackageName());
		// FILENAME is echoed even when null, so a receiver can tell which request the answer
		// belongs to.
		result.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		if (map != null) {
			result.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(result);
	}
}
