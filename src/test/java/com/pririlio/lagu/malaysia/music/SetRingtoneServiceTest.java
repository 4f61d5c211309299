/*
 * Checks that SetRingtoneService copies an asset track into MediaStore and makes it the default
 * notification sound. The test first registers one receiver for both the success and the error
 * broadcast. It then calls onHandleIntent directly and idles the main looper so the broadcasts
 * arrive. Last, it checks that only the success broadcast came, and that the new default entry has
 * the right flags, name and bytes.
 */
package com.pririlio.lagu.malaysia.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
        // Actions are kept in the order they arrive, so the assert on the whole list also catches
        // an extra error broadcast or a duplicate.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if the filter lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // The intent as the screen sends it for context menu "notification".
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("lagu2.ogg", "Lagu 2", "", null, null, null, AudioItem.StreamType.ASSET));
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.AUDIO_FOLDER", "Audio271255");
        intent.putExtra("com.pririlio.lagu.malaysia.music.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Calling onHandleIntent on the test thread makes the copy run to the end before the
        // asserts, rather than on the service's worker.
        SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Receivers registered with registerReceiver run on the main looper, so the result list
        // stays empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), results);
        // The default notification sound is a MediaStore entry flagged as a notification, holding the asset's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Cursor indexes 0, 1 and 2 follow this projection's order.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            // A zero here shows that the notification type did not also mark the entry as a
            // ringtone.
            assertEquals(0, cursor.getInt(1));
            assertEquals("lagu2.ogg", cursor.getString(2));
        }
        // The asset path is the folder extra, a slash, and the AudioItem's file name:
        // "Audio271255" and "lagu2.ogg" give "Audio271255/lagu2.ogg".
        try (InputStream asset = app.getAssets().open("Audio271255/lagu2.ogg");
             InputStream copy = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }
}
