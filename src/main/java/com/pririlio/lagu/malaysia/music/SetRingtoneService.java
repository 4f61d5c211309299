/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent unpacks
 * the item, folder and ringtone type, calls setRingtone, and turns its boolean or any exception
 * into one of two package-local broadcasts. setRingtone maps the type to a public folder and a
 * MediaStore flag, opens the source, writes the copy through MediaStore or through a file path
 * depending on the API level, then sets the default through RingtoneManager. find and register
 * look up and update-or-insert the MediaStore row.
 */
package com.pririlio.lagu.malaysia.music;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset from the playlist's folder, or a remote file) into the public
 * Ringtones, Notifications or Alarms folder, registers it in MediaStore as that kind of sound and
 * makes it the default one. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extras: the AudioItem parcelable, the asset folder the item's url is relative to, and
     * a RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM = "com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions, sent with the default category and limited to this package.
     */
    static final String BROADCAST_RINGTONE_SET = "com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.pririlio.lagu.malaysia.music.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setRingtone returns true, so an exception also ends in the ERROR
        // broadcast.
        boolean done = false;
        try {
            // A missing type extra defaults to 0, which matches no case in setRingtone and so
            // fails; a missing item fails at item.url with a RuntimeException that is caught
            // below.
            done = setRingtone((AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kind;
        // Only the three single types are accepted; TYPE_ALL or any combined bit mask falls to
        // default and fails.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                kind = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kind = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kind = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // The file name is the url's last path segment, e.g. a url "sounds/bell.mp3" gives
        // "bell.mp3"; a url with no path segments gives null and the request fails.
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        // The track's title is used when present, otherwise the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type comes from the name's extension; an unknown or missing extension leaves
        // the column out instead of storing null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // All four kind flags are written false first, so an entry reused from an earlier run as a
        // different kind loses its old flag before the chosen one is set true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(kind, true);

        // The track is opened first, so a source that fails leaves nothing behind. The entry of an
        // earlier copy is reused. From Android 10 on, MediaStore owns the file in the public folder
        // and hands out a stream to it; before, the file is written and registered by its path.
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // An asset is opened as folder/url when a folder is given, else as the url alone; any
        // other item is read over the network.
        try (InputStream in = item.isLocalAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // The relative path ends with '/', and both the lookup and the stored value use
                // that same form.
                String relativePath = directory + "/";
                uri = find(resolver, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = register(resolver, uri, values);
                // Mode "wt" truncates, so rewriting a reused entry with a shorter file leaves no
                // old tail; a failed register leaves out null and the method fails.
                out = uri != null ? resolver.openOutputStream(uri, "wt") : null;
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // The mkdirs result is not checked; a folder that cannot be created shows up as
                // the IOException from the stream on the next line.
                dir.mkdirs();
                out = new FileOutputStream(file);
                // The old row is looked up by absolute path, so copying the same name again
                // updates that row instead of adding a second one.
                uri = find(resolver, MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            if (out == null) {
                return false;
            }
            // Closes the output even if a write fails; the input is closed by the outer try.
            try (OutputStream target = out) {
                byte[] buffer = new byte[8192];
                // The loop stops on any non-positive count, including -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    target.write(buffer, 0, n);
                }
            }
            // Before Android 10 the row is registered only after the bytes are written, so an
            // IOException during the copy skips registration.
            if (Build.VERSION.SDK_INT < 29) {
                uri = register(resolver, uri, values);
            }
        }
        // Null here means registration failed on either path.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Returns the content Uri of the first audio row matching the selection, or null when none
     * matches or the query gives no cursor.
     */
    private static Uri find(ContentResolver resolver, String selection, String... args) {
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { BaseColumns._ID }, selection, args, null)) {
            return cursor != null && cursor.moveToFirst()
                    ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        }
    }

    /** Updates the entry at uri, or inserts a new one when uri is null; null on failure. */
    private static Uri register(ContentResolver resolver, Uri uri, ContentValues values) {
        if (uri != null) {
            // An update that changes no row counts as failure; it does not fall back to insert.
            return resolver.update(uri, values, null, null) > 0 ? uri : null;
        }
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
