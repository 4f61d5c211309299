/*
 * Keeps per-URL download records and hands them out through the CacheSession calls, which take the
 * object's lock around every touch of the HashMap. Only setState and setProgressState create
 * entries, so one of them must run before setProgress, setFilePath or setDownloaded, which ignore
 * unknown URLs. Readers answer an unknown URL with NONE, an empty path or CacheItem.empty(), never
 * null. The same four fields per item travel as JSON for the saver and loader and in a Parcel
 * between components.
 */
package com.pririlio.lagu.malaysia.music;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririlio.lagu.malaysia.music.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: one CacheItem per URL. It is thread-safe, since the screens' sync tasks change
 * it from worker threads. It goes to the saver and comes back from the loader as a Parcelable;
 * the saver stores it as JSON. The status listener is not carried along.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
	/** A shared map that starts empty. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/**
	 * Keyed by url. It never holds a null key, since find refuses null.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * One listener at a time; setListener replaces it. It is neither saved nor parcelled.
	 */
	private AudioCacheListener listener;

	public AudioCacheMap() {}

	/**
	 * Returns null for a null url even when create is true. Otherwise it adds a blank CacheItem
	 * when asked. Callers hold the lock, or own a map no other thread can see yet, as fromJson and
	 * CREATOR do.
	 */
	private CacheItem find(String url, boolean create) {
		CacheItem item = url == null ? null : items.get(url);
		if (item == null && create && url != null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String url, int progress) {
		// An unknown url is ignored here, unlike setProgressState, which creates the entry.
		CacheItem item = find(url, false);
		if (item != null) {
			item.progress = progress;
		}
	}

	@Override
	public void setProgressState(String url, int progress, CacheState state) {
		synchronized (this) {
			// The entry is created here, so the setState call below finds it. The lock is dropped
			// first so that setState can call the listener outside it.
			CacheItem item = find(url, true);
			if (item != null) {
				item.progress = progress;
			}
		}
		setState(url, state);
	}

	@Override
	public void setState(String url, CacheState state) {
		AudioCacheListener notify = null;
		synchronized (this) {
			CacheItem item = find(url, true);
			// Only a real change notifies: setting the same state twice fires the listener once.
			if (item != null && item.state != state) {
				item.state = state;
				// The listener is read inside the lock, so a concurrent setListener is seen either
				// fully before or fully after.
				notify = listener;
			}
		}
		// The listener broadcasts, so it is called outside the lock.
		if (notify != null) {
			notify.onStatusChanged(url, state);
		}
	}

	@Override
	public synchronized void setFilePath(String url, String filePath) {
		CacheItem item = find(url, false);
		if (item != null) {
			// A null path is stored as "", so getFilePath and getFileName never see null from this
			// setter.
			item.filePath = filePath == null ? "" : filePath;
		}
	}

	@Override
	public synchronized void setDownloaded(String url, boolean downloaded) {
		CacheItem item = find(url, false);
		if (item != null) {
			item.downloaded = downloaded;
		}
	}

	@Override
	public synchronized boolean contains(String url) {
		return find(url, false) != null;
	}

	@Override
	public synchronized boolean isCached(String url) {
		CacheItem item = find(url, false);
		// Presence alone is not enough: contains is true for an entry still downloading, but
		// isCached needs the downloaded flag.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheState getStatus(String url) {
		CacheItem item = find(url, false);
		return item == null ? CacheState.NONE : item.state;
	}

	@Override
	public synchronized String getFilePath(String url) {
		CacheItem item = find(url, false);
		return item == null ? "" : item.filePath;
	}

	@Override
	public String getFileName(String url) {
		String path = getFilePath(url);
		// Gives the last path element: a stored path ending in "audio/abc.mp3" gives "abc.mp3". An
		// unknown url or an empty path gives "".
		return path.length() == 0 ? "" : new File(path).getName();
	}

	/**
	 * A folder of the app's cache directory, which the platform gives as java.io.tmpdir to every
	 * app process. The system may clear it; the screens' sync tasks then drop the downloaded flags.
	 */
	@Override
	public String getCacheDirPath() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A name made from the URL, keeping the extension of its last path segment. */
	@Override
	public String createFilePath(String url) {
		// A name-based UUID, so the same url always maps to the same file. A null url is hashed as
		// the text "null".
		String name = UUID.nameUUIDFromBytes(String.valueOf(url).getBytes(StandardCharsets.UTF_8)).toString();
		String segment = url == null ? null : Uri.parse(url).getLastPathSegment();
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		// The extension must be 1 to 5 letters or digits. A last segment "Song.MP3" adds ".mp3".
		// "x.backup12" (8 characters) and "file." (empty after the dot) add nothing.
		if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
			name += segment.substring(dot).toLowerCase();
		}
		return new File(getCacheDirPath(), name).getPath();
	}

	@Override
	public synchronized CacheItem getItem(String url) {
		CacheItem item = find(url, false);
		// Unknown urls give CacheItem.empty() rather than null, so callers need no null check.
		return item == null ? CacheItem.empty() : item;
	}

	/** The index as JSON, for AudioCacheSaver. */
	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Each url maps to an object with keys state (the CacheState name), downloaded,
			// filePath and progress, which fromJson reads back by the same names.
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
					.put("downloaded", item.downloaded).put("filePath", item.filePath).put("progress", item.progress));
		}
		return json.toString();
	}

	/** The index read back by AudioCacheLoader. */
	static AudioCacheMap fromJson(String text) throws JSONException {
		// The map is private to this method until returned, so find runs here without the lock.
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
			String url = urls.next();
			JSONObject entry = json.getJSONObject(url);
			CacheItem item = map.find(url, true);
			// getString, getBoolean and getInt throw JSONException on a missing key, and valueOf
			// throws for an unknown state name. AudioCacheLoader turns either into ERROR.
			item.state = CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
			item.filePath = entry.getString("filePath");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The count comes first, then five values per entry. createFromParcel must read them in
		// exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.filePath);
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads as many entries as the count says, each in the order writeToParcel wrote them.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.find(in.readString(), true);
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.filePath = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
