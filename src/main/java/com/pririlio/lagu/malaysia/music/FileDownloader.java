/*
 * Two threads share the service: onStartCommand runs on the main thread as each intent arrives and
 * can raise the cancel flag at once, while onHandleIntent runs queued intents one by one on the
 * worker thread, streaming the body into a .part file beside TO_PATH and renaming it into place.
 * activeUri and cancelRequested are the only state the two sides share. Each download ends in
 * exactly one terminal broadcast, sent after the .part file is removed.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, sending the ACCEPT_HEADER
 * and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, then
 * DOWNLOADED (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), all with FROM_URI and
 * TO_PATH. The CANCEL action stops the running download of its FROM_URI; it is handled when it
 * arrives, not behind the download in the queue.
 */
public class FileDownloader extends IntentService {
	/**
	 * These names are private, so any sender or receiver elsewhere has to spell the same strings
	 * itself.
	 */
	private static final String ACTION_CANCEL = "com.pririlio.lagu.malaysia.music.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADED = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_CANCELLED = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.pririlio.lagu.malaysia.music.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.pririlio.lagu.malaysia.music.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.pririlio.lagu.malaysia.music.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.pririlio.lagu.malaysia.music.extra.AUTOPLAY";
	private static final String EXTRA_OVERWRITE = "com.pririlio.lagu.malaysia.music.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pririlio.lagu.malaysia.music.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.pririlio.lagu.malaysia.music.extra.ERROR_MESSAGE";

	/** The URI being downloaded, and whether a CANCEL for it has come. */
	private volatile String activeUri;
	private volatile boolean cancelRequested;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only a CANCEL for the URI being downloaded right now sets the flag; one for a URI still
		// in the queue, or without FROM_URI, changes nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			if (fromUri != null && fromUri.equals(activeUri)) {
				cancelRequested = true;
			}
		}
		// A CANCEL is queued too, and skipped there, so that the service stops when the queue is done.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final File file = new File(toPath);
		// Downloads are written beside the file and renamed over it, so an existing file is always
		// complete and is kept when overwriting is not asked for.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast(BROADCAST_DOWNLOADED, intent, null);
			return;
		}
		final File part = new File(toPath + ".part");
		// Set before the DOWNLOADING broadcast, and the old flag cleared, so a CANCEL sent in
		// reply to it matches and one left from an earlier download does not stop this one.
		activeUri = fromUri;
		cancelRequested = false;
		broadcast(BROADCAST_DOWNLOADING, intent, null);
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			// A connect longer than 15 s or a stall of 30 s in one read throws
			// SocketTimeoutException, an IOException reported as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			String type = connection.getContentType();
			// Keeps only the lowercase media type, e.g. "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", so the refused list must hold lowercase bare types to match.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code < 200 || code >= 300) {
				error = "HTTP " + code + " for " + fromUri;
			} else if (refused != null && refused.contains(type)) {
				error = "Unacceptable content type " + type + " for " + fromUri;
			} else {
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					final byte[] buffer = new byte[16384];
					// The flag is tested before every read, so a cancel stops the copy once the
					// read in progress returns.
					for (int n; !cancelRequested && (n = in.read(buffer)) >= 0; ) {
						out.write(buffer, 0, n);
					}
				}
				// Read once more after the streams close, so a cancel that came after the last
				// read still counts and the complete .part is dropped.
				cancelled = cancelRequested;
				if (!cancelled && !part.renameTo(file)) {
					error = "Unable to write " + toPath;
				}
			}
		} catch (IOException | ClassCastException e) {
			// ClassCastException comes from a URI whose scheme opens a non-HTTP connection, such
			// as file:; a null message falls back to the exception's own text.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared on every path, so a CANCEL arriving after this point no longer matches.
			activeUri = null;
		}
		// Removes what a cancel or error left behind; after a successful rename nothing is at this
		// path.
		part.delete();
		if (cancelled) {
			broadcast(BROADCAST_CANCELLED, intent, null);
		} else if (error != null) {
			broadcast(BROADCAST_ERROR, intent, error);
		} else {
			broadcast(BROADCAST_DOWNLOADED, intent, null);
		}
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		final Intent intent = new Intent(action);
		// Limits delivery to receivers inside this app's package.
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		if (errorMessage != null) {
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		}
		sendBroadcast(intent);
	}
}
