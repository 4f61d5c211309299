/*
 * Tests three background tasks that report strings to one TrackLookupAndroid, whose
 * onLookupComplete values are collected in results. TrackLookup reads a stream's status page over
 * HTTP and also reports to a listener, whose events go into listened. AssetInfoTask reads an
 * asset's tags, and RemoteMetadataTask is checked for silence after cancel. serve starts a local
 * server for one test, and the @After method stops it. finish waits for the task, then runs the
 * onPostExecute work the task posted to the main looper.
 */
package com.pririlio.lagu.malaysia.music;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds each onLookupComplete value in order, including null, which the error test expects.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * A TrackResult on success, or the error number and page joined by a space on failure.
     */
    private final List<Object> listened = new ArrayList<>();
    private HttpServer server;

    private final TrackLookupAndroid android = new TrackLookupAndroid() {
        @Override
        public void onLookupComplete(String result) {
            results.add(result);
        }

        @Override
        public boolean onLocalLookupComplete(String results) {
            return false;
        }
    };

    private final TrackLookup.TrackLookupListener listener = new TrackLookup.TrackLookupListener() {
        @Override
        public void onTrackFound(TrackResult result) {
            listened.add(result);
        }

        @Override
        public void onLookupError(String html, int errnum) {
            listened.add(errnum + " " + html);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves page as /7.html on localhost and returns a stream url on the same host and port. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below, so tests never
        // contend for a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the returned URL's path is "/;stream.mp3", so the success
        // test passes only if TrackLookup asks for /7.html on the stream's own host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Waits for the background work, then runs what it posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get blocks until the background work ends; a cancelled task throws
            // CancellationException, which is ignored so the test can go on to check that no
            // callback ran.
            task.get();
        } catch (CancellationException expected) {
        }
        // onPostExecute is queued on the paused main looper and runs only when it is idled.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusPageGivesTheScreensString() throws Exception {
        // Per the asserts below, the comma fields are current listeners 10, status 1, peak 20, max
        // 100, unique 8 and bitrate 128; the rest is the title, with the entity still encoded.
        String url = serve("<html><body>10,1,20,100,8,128,Band - Song: Live &amp; Loud</body></html>");
        TrackLookup lookup = new TrackLookup(android);
        lookup.setListener(listener);
        lookup.execute(url);
        finish(lookup);

        // The screen string is the title with its colon removed and "&amp;" decoded, then
        // ":bitrate:status,current,peak,max,unique"; "Band - Song: Live &amp; Loud" becomes "Band
        // - Song Live & Loud:128:1,10,20,100,8".
        assertEquals("[Band - Song Live & Loud:128:1,10,20,100,8]", results.toString());
        TrackResult result = (TrackResult) listened.get(0);
        // The listener's result keeps the decoded title with its colon; only the screen string
        // drops it.
        assertEquals("Band - Song: Live & Loud", result.getName());
        assertEquals(1, result.status);
        assertEquals(10, result.currentListeners);
        assertEquals(20, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(8, result.uniqueListeners);
        assertEquals(128, result.bitrate);
    }

    @Test
    public void nonStatusPageIsReportedWithThePage() throws Exception {
        String page = "<html><body><h1>Icecast</h1></body></html>";
        TrackLookup lookup = new TrackLookup(android);
        lookup.setListener(listener);
        lookup.execute(serve(page));
        finish(lookup);

        // A page without the status line still gives exactly one screen callback, with null, and
        // the listener gets error number -3 with the whole page.
        assertEquals(1, results.size());
        assertNull(results.get(0));
        assertEquals("[-3 " + page + "]", listened.toString());
    }

    @Test
    public void assetTagsReachTheScreen() throws Exception {
        // The file stays empty because the shadow retriever answers from the metadata registered
        // below, not from the file's bytes.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // The data source uses the same descriptor, offset 0 and length 100 as the asset, so the
        // task's lookup finds these tags.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song: Live");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        AssetInfoTask task = new AssetInfoTask(android);
        task.execute(asset);
        finish(task);

        // Tags are joined as key=value pairs separated by colons, and the colon inside the title
        // is removed as in the stream case: "Song: Live" becomes "Song Live".
        assertEquals("[title=Song Live:artist=Band:album=Album:year=1999]", results.toString());
    }

    @Test
    public void cancelledTaskGivesNoCallback() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // A title is registered so that a run that was not cancelled would have a result to
        // report, which leaves the cancel as the only reason results stays empty.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, null), METADATA_KEY_TITLE, "Song");
        RemoteMetadataTask task = new RemoteMetadataTask(android);
        task.execute(url);
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so nothing may reach
        // onLookupComplete.
        task.cancel(true);
        finish(task);

        assertTrue(results.isEmpty());
    }
}
