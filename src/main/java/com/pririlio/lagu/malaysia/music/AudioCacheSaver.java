/*
 * Runs on the IntentService worker thread. It takes the parcelled map from the intent, turns it
 * into JSON with toJson, writes it to a ".part" file and renames that file over the real one. The
 * result goes back as a broadcast limited to this app's package.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map (extra AUDIO_CACHE) to the named file (extra FILENAME) in the app's files
 * directory and answers with SAVED or ERROR, each carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_FILENAME = "com.pririlio.lagu.malaysia.music.extra.FILENAME";
	static final String EXTRA_AUDIO_CACHE = "com.pririlio.lagu.malaysia.music.extra.AUDIO_CACHE";
	private static final String BROADCAST_SAVED = "com.pririlio.lagu.malaysia.music.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The extra is rebuilt through AudioCacheMap.CREATOR, so this is a separate map without
		// the sender's listener.
		final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		boolean saved = false;
		// A missing filename or map skips the write and answers ERROR.
		if (filename != null && filename.length() > 0 && map != null) {
			// Written beside the file and renamed over it, so a failed write leaves the old copy.
			final File file = new File(getFilesDir(), filename);
			// For a filename "cache.json" the part file is "cache.json.part".
			final File part = new File(getFilesDir(), filename + ".part");
			try (OutputStream out = new FileOutputStream(part)) {
				out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
				// Closed before the rename so every byte is on disk first. The second close by
				// try-with-resources has no effect on a closed stream.
				out.close();
				// SAVED is sent only when the rename succeeds; a false return answers ERROR.
				saved = part.renameTo(file);
			} catch (Exception e) {
				// A toJson JSONException or an I/O failure removes the partial file, leaving the
				// old copy in place.
				part.delete();
			}
		}
		final Intent result = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		result.setPackage(getPackageName());
		result.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(result);
	}
}
