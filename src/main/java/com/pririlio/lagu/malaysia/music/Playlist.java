/*
 * Keeps the tracks in a final array, moves a volatile cursor through them in either index order or
 * a lazily built shuffled order, and round-trips the header, modes, cursor and items through JSON.
 * advance, previous, shuffle and playOrder lock the instance, so the cursor and order change
 * together, while plain readers see currentIndex through the volatile field without locking.
 * PlaylistExpander builds lists from parallel resource arrays and PlaylistStore saves and loads
 * them; both report progress through a volatile LoaderState that another thread may set to
 * CANCELLED.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (the current index) and the repeat and shuffle modes. One
 * instance is shared by a screen, its adapter and AudioService. The items never change after the
 * list is built, so positions are stable: shuffle only changes the play order that advance and
 * previous follow, never an item's index.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is a user's prev/next; END_OF_TRACK is the player finishing a track, where ONE_TRACK
     * repeats the same track.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by every playlist; java.util.Random can be used from several threads at once.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    /** Asset folder the items' urls are relative to; the part of the id before its first '/'. */
    public String folder;
    public String description;
    public long created;
    public long updated;
    public int version;
    /** Header fields that some managers copy into an expanded list (author: 258/267/279, category: 267/279, tags: 258). */
    public String author;
    public String category;
    public String tags;
    /** Header fields only Audio271286_PlaylistManager copies. */
    public String baseTrack;
    public int mp3Bitrate;
    public int mp3SampleRate;
    public boolean includeStereoVersionsOfMonoTracks;
    /** Header field only Audio271284_PlaylistManager copies. */
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Shown by the row of the current track. Never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final AudioItem[] items;
    /**
     * volatile so reads outside the synchronized methods see the latest move.
     */
    private volatile int currentIndex = -1;
    /** Shuffled play order (item indexes), or null until shuffle() first runs. */
    private int[] order;

    private Playlist(AudioItem[] items)
    {
        this.items = items;
    }

    /**
     * True when the resource arrays hold tracks to expand: the types array exists and the files
     * array has at least one entry. The argument order is (types, files).
     */
    public static boolean hasResources(Context context, int trackTypesResId, int trackFilesResId)
    {
        try {
            Resources res = context.getResources();
            // Only the types array is checked for existence; its length is not compared with the
            // files array. A missing id throws Resources.NotFoundException, which turns into
            // false.
            return res.getStringArray(trackTypesResId) != null
                    && res.getStringArray(trackFilesResId).length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Called by the screens before they compare lists. Playlists share no static state beyond the
     * shuffle random source, so there is nothing to clear.
     */
    public static void reset()
    {
    }

    public int size()
    {
        return items.length;
    }

    public boolean hasItemAt(int index)
    {
        return index >= 0 && index < items.length;
    }

    /** The item at index, or null when index is out of range. */
    public AudioItem itemAt(int index)
    {
        return hasItemAt(index) ? items[index] : null;
    }

    public String urlAt(int index)
    {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    /** True when index is the current track. */
    public boolean isCurrentIndex(int index)
    {
        // The index >= 0 test keeps -1 from matching while there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public boolean isPlayableAt(int index)
    {
        String url = urlAt(index);
        return url != null && url.length() > 0;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.length; i++)
            if (items[i].matches(item))
                return i;
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.length; i++)
            if (url != null && url.equals(items[i].url))
                return i;
        return -1;
    }

    /** -1 when there is no current track. */
    public int currentIndex()
    {
        return currentIndex;
    }

    /** Out-of-range values are ignored. */
    public void setCurrentIndex(int index)
    {
        // fromJson also goes through here, so a saved index that no longer fits leaves the cursor
        // at -1.
        if (hasItemAt(index))
            currentIndex = index;
    }

    public AudioItem currentItem()
    {
        return itemAt(currentIndex);
    }

    /**
     * Moves the cursor to the next track in play order. ALL_TRACKS wraps from the last track to the
     * first; END_OF_TRACK under ONE_TRACK keeps the current track. Without a current track the
     * first one in play order is taken.
     *
     * @return false when there is no next track (the cursor is left unchanged)
     */
    public synchronized boolean advance(AdvanceReason reason)
    {
        if (items.length == 0)
            return false;
        // Repeat-one only holds on END_OF_TRACK with a valid cursor; a MANUAL next still moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && hasItemAt(currentIndex))
            return true;
        int[] playOrder = playOrder();
        // pos is the cursor's place in play order, -1 for no track, so the step below lands on
        // place 0.
        int pos = currentIndex < 0 ? -1 : positionOf(playOrder, currentIndex);
        // Example, sequential with 3 items: cursor 1 goes to 2; cursor 2 returns false under OFF
        // or ONE_TRACK and wraps to 0 under ALL_TRACKS. Shuffled with order [2,0,1]: cursor 0 is
        // at place 1 and moves to item 1.
        if (pos + 1 < items.length)
            pos++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            pos = 0;
        else
            return false;
        // Maps the place in play order back to an item index; in sequential mode they are the
        // same.
        currentIndex = playOrder != null ? playOrder[pos] : pos;
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order. ALL_TRACKS wraps from the first track
     * to the last. Without a current track the first one in play order is taken.
     *
     * @return false when there is no previous track (the cursor is left unchanged)
     */
    public synchronized boolean previous()
    {
        if (items.length == 0)
            return false;
        int[] playOrder = playOrder();
        int pos = currentIndex < 0 ? -1 : positionOf(playOrder, currentIndex);
        // With no current track it starts at place 0, the first in play order. Example, 3 items
        // sequential: cursor 0 returns false under OFF but goes to 2 under ALL_TRACKS.
        if (pos < 0)
            pos = 0;
        else if (pos > 0)
            pos--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            pos = items.length - 1;
        else
            return false;
        currentIndex = playOrder != null ? playOrder[pos] : pos;
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track. It is followed while
     * shuffleMode is SHUFFLE. Item indexes do not change.
     */
    public synchronized void shuffle()
    {
        // Starts from the identity order [0, 1, ..., n-1].
        int[] newOrder = new int[items.length];
        for (int i = 0; i < newOrder.length; i++)
            newOrder[i] = i;
        // Each place i swaps with a random place 0..i, giving every permutation the same chance.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = newOrder[i]; newOrder[i] = newOrder[j]; newOrder[j] = t;
        }
        // Moves the current track to the front by swapping it with place 0, e.g. [1,2,0] with
        // cursor 0 becomes [0,2,1]. With no current track (-1), or when it is already first, the
        // random order stays as it is.
        int pos = positionOf(newOrder, currentIndex);
        if (pos > 0) {
            newOrder[pos] = newOrder[0];
            newOrder[0] = currentIndex;
        }
        order = newOrder;
    }

    /** The same playlist: the same instance or the same id. Null-safe. */
    public boolean isSameAs(Playlist other)
    {
        // Two lists that both have a null id are the same only when they are one instance.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same positions. */
    public boolean matches(Object other)
    {
        // Needs both the same id and item-by-item matches; a non-Playlist or null gives false.
        return other == this || (other instanceof Playlist && isSameAs((Playlist)other)
                && sameItems((Playlist)other));
    }

    /**
     * The same tracks in the same play order, so shuffling one has no need to shuffle the other.
     */
    public boolean sharesTracksWith(Playlist other)
    {
        if (other == this)
            return true;
        if (other == null || !sameItems(other))
            return false;
        // The order only counts for a list in SHUFFLE: two sequential lists compare null with null
        // and match, while a shuffled list matches only another shuffled list with an equal order,
        // which fails when just one of them has built its order.
        return Arrays.equals(shuffleMode == ShuffleMode.SHUFFLE ? order : null,
                other.shuffleMode == ShuffleMode.SHUFFLE ? other.order : null);
    }

    private boolean sameItems(Playlist other)
    {
        // Compares items position by position with AudioItem.matches, so the same tracks in
        // another order do not match.
        if (other.items.length != items.length)
            return false;
        for (int i = 0; i < items.length; i++)
            if (!items[i].matches(other.items[i]))
                return false;
        return true;
    }

    private synchronized int[] playOrder()
    {
        // null stands for index order; callers map places through positionOf and the ternaries
        // that accept null.
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return null;
        // Built on first use in SHUFFLE (for example after fromJson, which restores no order);
        // calling the synchronized shuffle here re-enters the lock this thread already holds.
        if (order == null || order.length != items.length)
            shuffle();
        return order;
    }

    private static int positionOf(int[] playOrder, int index)
    {
        // Without an order, place and index are the same; -1 means the index is not in the order.
        if (playOrder == null)
            return index;
        for (int i = 0; i < playOrder.length; i++)
            if (playOrder[i] == index)
                return i;
        return -1;
    }

    /**
     * Writes header fields, modes, cursor and items, but not the shuffled order or playbackState,
     * so a reloaded list is Stopped and draws a new order if shuffled. Null fields are left out,
     * since org.json drops a key put with a null value.
     */
    private JSONObject toJson(long timestamp) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("description", description);
        json.put("created", created);
        json.put("updated", updated);
        json.put("version", version);
        json.put("author", author);
        json.put("tags", tags);
        json.put("category", category);
        json.put("baseTrack", baseTrack);
        json.put("mp3Bitrate", mp3Bitrate);
        json.put("mp3SampleRate", mp3SampleRate);
        json.put("includeStereoVersionsOfMonoTracks", includeStereoVersionsOfMonoTracks);
        json.put("artwork", artwork);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject o = new JSONObject();
            o.put("url", item.url);
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("type", item.streamType.name());
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        // items, each item's url and type, and both mode names are required: a missing one throws
        // JSONException, and an unknown enum name throws IllegalArgumentException, which
        // PlaylistStore.load turns into an IOException.
        JSONArray array = json.getJSONArray("items");
        AudioItem[] items = new AudioItem[array.length()];
        for (int i = 0; i < items.length; i++) {
            JSONObject o = array.getJSONObject(i);
            items[i] = new AudioItem(o.getString("url"), str(o, "title"), str(o, "description"),
                    str(o, "artist"), str(o, "album"), str(o, "year"),
                    AudioItem.StreamType.valueOf(o.getString("type")));
        }
        Playlist playlist = new Playlist(items);
        playlist.id = str(json, "id");
        playlist.name = str(json, "name");
        playlist.folder = str(json, "folder");
        playlist.description = str(json, "description");
        playlist.created = json.optLong("created");
        playlist.updated = json.optLong("updated");
        playlist.version = json.optInt("version");
        playlist.author = str(json, "author");
        playlist.tags = str(json, "tags");
        playlist.category = str(json, "category");
        playlist.baseTrack = str(json, "baseTrack");
        playlist.mp3Bitrate = json.optInt("mp3Bitrate");
        playlist.mp3SampleRate = json.optInt("mp3SampleRate");
        playlist.includeStereoVersionsOfMonoTracks = json.optBoolean("includeStereoVersionsOfMonoTracks");
        playlist.artwork = str(json, "artwork");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static String str(JSONObject json, String key)
    {
        // isNull is true for a missing key or a JSON null, so both come back as null instead of
        // optString's fallback text.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions, track
     * types). A screen builds a list at once with withResources, or an empty seed list that carries
     * only the key and modes; a playlist manager expands the arrays on its worker thread with expand
     * and getPlaylist, and may cancel from the main thread.
     */
    public static class PlaylistExpander
    {
        /**
         * Public and not final: the Context constructor leaves it null, so a caller sets it before
         * build to give the list an id and folder.
         */
        public String key;
        /** The screens set source and className; a playlist does not keep them. */
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public long created;
        public int version;
        public long updated;
        public String author;
        public String tags;
        public String category;
        public String baseTrack;
        public int mp3Bitrate;
        public int mp3SampleRate;
        public boolean includeStereoVersionsOfMonoTracks;
        public String artwork;

        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        /** The context is not kept: withResources is given its own. */
        public PlaylistExpander(Context context)
        {
            // name is final, so a list built this way always has a null name.
            this.name = null;
        }

        public PlaylistExpander(String key, String name)
        {
            this.key = key;
            this.name = name;
        }

        /** Expands the given resource arrays at once; returns this expander. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId)
        {
            Resources res = context.getResources();
            // Every id must exist: a missing one throws Resources.NotFoundException to the caller,
            // unlike hasResources, which returns false.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item per file. A missing title is the file name, a missing description is
         * empty, and the type is parsed by AudioItem.StreamType. Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes)
        {
            // A cancel that came before expand began wins; the items stay as they were.
            if (state == PlaylistStore.LoaderState.CANCELLED)
                return this;
            state = PlaylistStore.LoaderState.RUNNING;
            if (files == null) {
                state = PlaylistStore.LoaderState.FAILED;
                return this;
            }
            // Items are appended to any from an earlier call, so after two calls the list holds
            // both sets.
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistStore.LoaderState.CANCELLED)
                    return this;
                // Arrays shorter than files are filled in per item, e.g. files [a.mp3, b.mp3] with
                // titles [A] gives titles A and b.mp3; a missing type reaches StreamType.parse as
                // "" along with the file name.
                String title = titles != null && i < titles.length ? titles[i] : files[i];
                String desc = descriptions != null && i < descriptions.length ? descriptions[i] : "";
                String type = trackTypes != null && i < trackTypes.length ? trackTypes[i] : "";
                items.add(new AudioItem(files[i], title, desc, null, null, null,
                        AudioItem.StreamType.parse(type, files[i])));
            }
            // Checked again because cancel may run on another thread during the last item; an
            // empty files array ends DONE with no items.
            if (state != PlaylistStore.LoaderState.CANCELLED)
                state = PlaylistStore.LoaderState.DONE;
            return this;
        }

        /** A playlist of the items expanded so far (none for a seed list). */
        public Playlist build()
        {
            // Copies the items into a new array, so a built list does not change if expand adds
            // more later.
            Playlist playlist = new Playlist(items.toArray(new AudioItem[0]));
            playlist.id = key;
            playlist.name = name;
            // Example: key "music/list" gives folder "music"; a key with no '/', or one starting
            // with it, gives "".
            playlist.folder = key != null && key.indexOf('/') > 0 ? key.substring(0, key.indexOf('/')) : "";
            playlist.description = description;
            playlist.created = created;
            playlist.version = version;
            playlist.updated = updated;
            playlist.author = author;
            playlist.tags = tags;
            playlist.category = category;
            playlist.baseTrack = baseTrack;
            playlist.mp3Bitrate = mp3Bitrate;
            playlist.mp3SampleRate = mp3SampleRate;
            playlist.includeStereoVersionsOfMonoTracks = includeStereoVersionsOfMonoTracks;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** The expanded playlist, or null when expand failed, was cancelled or has not run. */
        public Playlist getPlaylist()
        {
            // Builds a new Playlist on every call, each with its own cursor at -1; they share an
            // id, so isSameAs links them.
            return state == PlaylistStore.LoaderState.DONE ? build() : null;
        }

        /** May be called from any thread. */
        public void cancel()
        {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistStore.LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistStore.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. timestamp is the time the
     * file was saved (epoch ms). Setting state to CANCELLED from another thread cancels a load; a
     * save always completes, through a temporary file, so a cancel never leaves a broken file.
     */
    public static class PlaylistStore
    {
        /**
         * PENDING until a call starts, RUNNING during it, then DONE, FAILED or CANCELLED; the
         * expander uses this enum too.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        /**
         * null until given to the constructor or loaded; a failed or cancelled load keeps the
         * previous value.
         */
        private Playlist playlist;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or parsed
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A cancel set before load started makes it a no-op.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read gives -1 at end of file; the state check lets another thread stop a long
                // read between chunks.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; )
                    bytes.write(buffer, 0, n);
                // On cancel, timestamp and playlist keep their old values; the try-with-resources
                // still closes the stream.
                if (state == LoaderState.CANCELLED)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel that lands after parsing keeps CANCELLED, even though playlist already
            // holds the new list.
            if (state != LoaderState.CANCELLED)
                state = LoaderState.DONE;
        }

        /** The playlist that was loaded (or given to be saved). */
        public Playlist createPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException
        {
            if (playlist == null)
                throw new IOException("No playlist to save");
            // Runs even after a cancel, overwriting CANCELLED with RUNNING.
            state = LoaderState.RUNNING;
            // Taken before writing so the field and the saved file hold the same value.
            timestamp = System.currentTimeMillis();
            File tmp = new File(context.getFilesDir(), fileName + ".tmp");
            try {
                byte[] data = playlist.toJson(timestamp).toString().getBytes("UTF-8");
                // openFileOutput writes into getFilesDir, the same directory as tmp, so fileName
                // must be a plain name; the rename only happens after the whole file is written,
                // so a failure leaves an existing file with that name untouched.
                try (OutputStream out = context.openFileOutput(tmp.getName(), Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                if (!tmp.renameTo(new File(context.getFilesDir(), fileName)))
                    throw new IOException("Cannot rename " + tmp);
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                // Removes the partial temporary file; the JSONException case is wrapped so callers
                // see only IOException.
                tmp.delete();
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            state = LoaderState.DONE;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }
    }
}
