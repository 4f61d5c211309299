/*
 * Works in the background: derives the status page URL from the stream URL, fetches a bounded
 * amount of it, extracts the body text and parses seven comma-separated fields into a TrackResult.
 * Success stores the result in found; each failure goes through fail, which records the page and
 * error code. onPostExecute then reports found or the error to the optional listener before
 * passing the summary string or null up to TrackInfoTask.
 */
package com.pririlio.lagu.malaysia.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's server status; executed with the stream URL. It reads SHOUTcast's
 * status page /7.html on the stream's host and port, whose body is
 * "current,status,peak,max,unique,bitrate,songtitle", and hands the TrackLookupAndroid
 * "name:bitrate:status,current,peak,max,unique" (':' taken out of the name), or null when there is
 * no data. The TrackLookupListener, if set, gets the TrackResult, or the page and the error code.
 */
final class TrackLookup extends TrackInfoTask<String> {
    /** No page could be fetched (bad URL, connection or read failure); the page is null. */
    static final int ERROR_NO_PAGE = -2;
    /** The page is a status page whose fields do not parse. */
    static final int ERROR_NOT_UNDERSTOOD = -1;
    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Non-greedy with DOTALL, so the first body element is captured even when it spans line
     * breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A server that answers with the stream itself is not read past this. */
    private static final int MAX_PAGE = 64 * 1024;

    interface TrackLookupListener {
        void onTrackFound(TrackResult result);

        void onLookupError(String html, int errnum);
    }

    /**
     * listener is set before execute; found, errorHtml and errnum are written in doInBackground
     * and read in onPostExecute, which AsyncTask runs after it, so they need no locking.
     */
    private TrackLookupListener listener;
    private TrackResult found;
    private String errorHtml;
    private int errnum;

    TrackLookup(TrackLookupAndroid lookup) {
        super(lookup);
    }

    /** Set before execute; told on the main thread along with the TrackLookupAndroid. */
    void setListener(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        String page;
        try {
            // A malformed URL, a URL without a host, a timeout or any I/O failure all end as
            // ERROR_NO_PAGE with no page.
            page = fetch(statusPage(urls[0]));
        } catch (IOException | URISyntaxException | RuntimeException e) {
            return fail(null, ERROR_NO_PAGE);
        }
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps commas in the song title inside the last field, e.g.
        // "5,1,9,100,7,128,A, B" gives the name "A, B"; a page without a body, or with fewer than
        // seven fields, is treated as not a status page.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(page, ERROR_NOT_STATUS_PAGE);
        }
        TrackResult result = new TrackResult();
        try {
            // Each numeric field is trimmed first; any non-integer among the first six rejects the
            // whole page.
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return fail(page, ERROR_NOT_UNDERSTOOD);
        }
        // Entities are decoded with &amp; last, so "&amp;lt;" becomes "&lt;" rather than "<".
        result.setName(fields[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&").trim());
        found = result;
        // e.g. name "A: B", bitrate 128, status 1 and listeners 5, 9, 100, 7 give "A
        // B:128:1,5,9,100,7".
        return result.getName().replace(":", "") + ":" + result.bitrate + ":" + result.status + ","
                + result.currentListeners + "," + result.peakListeners + "," + result.maxListeners + ","
                + result.uniqueListeners;
    }

    /**
     * Records the details for onPostExecute and returns null, so every failure sends null to the
     * lookup.
     */
    private String fail(String html, int errnum) {
        this.errorHtml = html;
        this.errnum = errnum;
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener hears the details first; the completion that follows has the last word.
        if (listener != null) {
            // found is set only on success, so it alone decides which listener method runs.
            if (found != null) {
                listener.onTrackFound(found);
            } else {
                listener.onLookupError(errorHtml, errnum);
            }
        }
        super.onPostExecute(result);
    }

    /** http(s)://host:port/7.html of the stream's server. */
    private static URL statusPage(String streamUrl) throws URISyntaxException, IOException {
        URI stream = new URI(streamUrl);
        // A URL without a host, such as a relative path, is rejected here instead of producing a
        // request with no server.
        if (stream.getHost() == null) {
            throw new URISyntaxException(streamUrl, "no host");
        }
        // Any scheme other than https becomes http; a port of -1, when the URL has none, makes URL
        // use the scheme's default port.
        return new URL("https".equalsIgnoreCase(stream.getScheme()) ? "https" : "http",
                stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast serves the status page to browsers and the stream to other clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Ten seconds each for connecting and for waiting on data; a timeout surfaces as an
        // IOException and so as ERROR_NO_PAGE.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // An HTTP error status still yields its error body, so such a page reaches the parser
            // and is reported with its HTML, usually as ERROR_NOT_STATUS_PAGE.
            InputStream in = connection.getResponseCode() < 400 ?
                    connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            // getErrorStream can be null when there is no body; the page is then empty.
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    int n;
                    // The size is checked before each read, so the page can exceed MAX_PAGE by
                    // less than one 4096-byte buffer, e.g. 65535 bytes plus a full read gives
                    // 69631.
                    while (page.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
                        page.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting in finally frees the connection on success and on every failure path.
            connection.disconnect();
        }
    }
}
