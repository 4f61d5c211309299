/*
 * Runs the deletes in doInBackground and hands the combined result to onPostExecute; with no paths
 * the result is true.
 */
package com.pririlio.lagu.malaysia.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and tells the listener, on the main
 * thread, whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleterListener {
		void onResult(boolean successful);
	}

	private final FileDeleterListener listener;

	public FileDeleter(FileDeleterListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean successful = true;
		for (String path : paths) {
			final File file = new File(path);
			// &= does not short-circuit, so every path is tried even after one fails; a file that
			// was already absent counts as deleted.
			successful &= file.delete() || !file.exists();
		}
		return successful;
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		if (listener != null) {
			listener.onResult(successful);
		}
	}
}
