/*
 * Acts as the system around a screen test. Services the app starts are recorded by Robolectric,
 * and deliverStarted hands them to single service instances created on demand. Bound services are
 * registered before a screen opens. settle() repeatedly runs the main looper, each IntentService
 * worker looper and the queued AsyncTask futures until a round finds nothing to do. Local HTTP
 * servers run their handlers on the same background pool, and a pair of one-shot latches lets
 * downloadAndCancel stop one response half-way. close() stops the servers and the pool.
 */
package com.pririlio.lagu.malaysia.music;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part for a screen test: one instance of each service, created on first use,
 * gets the intents the app starts (IntentServices on their own worker thread) and answers
 * bindService; AsyncTasks run on a background thread that settle() waits for. Make one per test
 * (a field), call bindable(...) for the services the screen binds before opening it.
 */
final class ScreenTestSupport {
    /** The length of every track the host plays. */
    static final int TRACK_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each open screen to its controller so leave, comeBack and rotate can drive its
     * lifecycle.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Shared by AsyncTasks and the HTTP handlers; close() shuts it down.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Guarded by its own lock, because the AsyncTask executor adds to it from any thread.
     */
    private final List<Future<?>> tasks = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /** Robolectric lists bind intents among the started ones; these are never started. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /** serveStalling's file has sent its first half / may send the rest. */
    private final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * Both latches start at one, so each host can serve one stalled download.
     */
    private final CountDownLatch resume = new CountDownLatch(1);

    ScreenTestSupport() {
        // Every AsyncTask runnable goes to the background pool, and its Future is kept so settle()
        // can wait for it.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            synchronized (tasks) {
                tasks.add(background.submit(r));
            }
        });
        // A descriptor's data source is the file it reads and the offset, the same each time an
        // asset is opened, so a test can register an asset's tags or media info (see asset()).
        DataSource.setFileDescriptorTransform((fd, offset) -> fileName(fd) + "@" + offset);
        // The host plays every track it is given: TRACK_MS long, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    }

    /**
     * The data source of an asset the app opens with openFd, e.g. asset("Audio271255/lagu1.ogg"),
     * to register its tags (ShadowMediaMetadataRetriever) or media info (ShadowMediaPlayer).
     */
    static DataSource asset(String path) {
        // Builds the data source from the same descriptor, offset and length that the app's own
        // openFd gets. An IOException becomes an AssertionError, which fails the test.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String fileName(FileDescriptor fd) {
        try {
            // Reads the descriptor's int field by reflection and resolves the /proc/self/fd link
            // to a file name. On any exception it returns fd.toString() instead.
            int n = ReflectionHelpers.getField(fd, "fd");
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).getFileName().toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    /** The service instance of cls, created (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // At most one instance per class, so every later start and bind reaches the same object.
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /**
     * The screens' services answer bindService with their own binder, as the system would:
     * AudioService whatever the intent's action (the screens bind it with several), and
     * AudioCacheService for its plain intent. Call it before opening a screen.
     */
    void bindServices() {
        // Registered by component only, so a bind to AudioService with any action gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cache = new Intent(app, AudioCacheService.class);
        // Listed in bindOnly so that deliver() skips it when Robolectric reports it among the
        // started intents.
        bindOnly.add(cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cache));
    }

    /** Opens the screen (with its services bindable) as the launcher does and lets it settle. */
    <A extends Activity> A open(Class<A> cls) {
        // Must come before setup, which binds the services during the screen's lifecycle
        // callbacks.
        bindServices();
        ActivityController<A> controller = Robolectric.buildActivity(cls).setup();
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** The user leaves the screen (Back): it is paused, stopped and destroyed. */
    void leave(Activity screen) {
        // Removed from the map, so later lifecycle calls cannot find this screen.
        screens.remove(screen).pause().stop().destroy();
        settle();
    }

    /** The user goes Home and comes back: the screen is stopped and restarted. */
    void comeBack(Activity screen) {
        screens.get(screen).pause().stop().restart().start().resume();
        settle();
    }

    /**
     * Turns the screen as a rotation does, the system showing the given managed dialogs again
     * before anything else runs; returns the new instance.
     */
    @SuppressWarnings("unchecked")
    <A extends Activity> A rotate(A screen, int... dialogs) {
        // recreate() replaces the instance that get() returns, so the map is re-keyed under the
        // new instance and the dialogs are shown on it before settle() runs queued work.
        ActivityController<A> controller = (ActivityController<A>) screens.remove(screen);
        controller.recreate();
        for (int id : dialogs) {
            controller.get().showDialog(id);
        }
        screens.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Lets time pass on the main thread (the players, timers and progress run on it). */
    void waitFor(long ms) {
        // Moves the main looper's clock forward, running the messages that fall due, then settles
        // whatever they started.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** Taps the view with that id. */
    void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Taps row position of the list. */
    void tapRow(RecyclerView list, int position) {
        // Only works for a row that is already laid out; findViewByPosition returns null
        // otherwise.
        list.getLayoutManager().findViewByPosition(position).performClick();
        settle();
    }

    /** Picks the options menu entry with that id. */
    boolean chooseOption(Activity screen, int id) {
        boolean handled = shadowOf(screen).clickMenuItem(id);
        settle();
        return handled;
    }

    /**
     * Runs everything pending until nothing is left: the main looper, started services, the
     * IntentServices' workers and background AsyncTasks.
     */
    void settle() {
        // Allows at most 100 rounds. A round counts as busy if it delivered an intent or waited
        // for a task, because either can post more work.
        for (int round = 0; round < 100; round++) {
            shadowOf(getMainLooper()).idle();
            boolean busy = deliverStarted();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is read from IntentService's private mServiceLooper field
                    // and idled, so handled intents run on the test thread.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            List<Future<?>> running;
            // The list is swapped out under the lock; tasks added while others are being waited on
            // are picked up in the next round.
            synchronized (tasks) {
                running = new ArrayList<>(tasks);
                tasks.clear();
            }
            for (Future<?> task : running) {
                busy = true;
                try {
                    task.get();
                } catch (Exception ignored) {
                    // a cancelled task; the app sees that itself
                }
            }
            // Checked after waiting for the tasks, since a finished task may post to the main
            // looper.
            if (!busy && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app does not settle");
    }

    /** Hands the intents started so far to their services; true if there were any. */
    boolean deliverStarted() {
        boolean any = false;
        Intent intent;
        // Each call removes one recorded start, bind intents included.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            any = true;
        }
        return any;
    }

    /** Hands a started intent to its service, as the system does. */
    void deliver(Intent intent) {
        // filterEquals compares action, data, type, class and categories but not extras, so any
        // intent matching the cache bind intent is skipped.
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Flags are always 0 and the start id is always 1.
            service(cls).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses row position of the list and picks the context menu entry titled titleRes. */
    boolean chooseFromRowMenu(Activity activity, RecyclerView list, int position, int titleRes) {
        boolean handled = pickFromRowMenu(activity, list, position, titleRes);
        settle();
        return handled;
    }

    /** As chooseFromRowMenu, but leaves what it starts pending (for a test that steps it). */
    boolean pickFromRowMenu(Activity activity, RecyclerView list, int position, int titleRes) {
        ContextMenuBuilder menu = rowMenu(list, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry whose title equals the string is taken; if none matches, an
            // AssertionError is thrown.
            if (app.getString(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                // Passing FEATURE_CONTEXT_MENU makes the activity treat the item as a context-menu
                // choice.
                return activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        throw new AssertionError("no entry " + app.getString(titleRes));
    }

    /** The context menu of row position, built as a long press builds it. */
    ContextMenuBuilder rowMenu(RecyclerView list, int position) {
        // Scrolls and idles first so the row at that position is laid out before the lookup.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(app);
        row.createContextMenu(menu);
        return menu;
    }

    /** Serves body at path on 127.0.0.1 and returns the base url "http://127.0.0.1:PORT". */
    String serve(String path, byte[] body, String contentType) throws Exception {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Declares the body length, so the response has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Serves path on 127.0.0.1 with handler and returns the base url "http://127.0.0.1:PORT". */
    String serve(String path, HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        // Handlers run on the background pool, so a stalled handler blocks a pool thread, not the
        // test thread.
        server.setExecutor(background);
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves 20000 bytes at path on 127.0.0.1 that stall half-way until downloadAndCancel has
     * cancelled their download; returns the file's url.
     */
    String serveStalling(String path) throws Exception {
        return serve(path, exchange -> {
            // Declares 20000 bytes and flushes the first 10000 so the client receives them, then
            // waits on resume. A write failing after the client cancels is ignored.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                stalled.countDown();
                resume.await();
                out.write(new byte[10000]);
            } catch (InterruptedException | IOException ignored) {
            }
        }) + path;
    }

    /** Downloads row's serveStalling url from its menu and cancels that half-way, as a user would. */
    void downloadAndCancel(Activity screen, RecyclerView list, int row, String url) throws InterruptedException {
        // Uses pick rather than choose so that the download is left pending instead of settled.
        pickFromRowMenu(screen, list, row, R.string.audio_context_menu_download);
        deliverStarted();
        stalled.await();
        AudioCacheService cache = service(AudioCacheService.class);
        // Idles the main looper until the cache reports DOWNLOADING, so the cancel reaches a
        // download in progress.
        while (cache.getStatus(url) != CacheItem.CacheState.DOWNLOADING) {
            shadowOf(getMainLooper()).idle();
        }
        pickFromRowMenu(screen, list, row, R.string.audio_context_menu_cancel_download);
        deliverStarted();
        // The handler sends the rest only after the cancel has been delivered.
        resume.countDown();
        settle();
    }

    /**
     * Saves tracks as a screen's playlist file (e.g. "Audio271255_playlist.json", key
     * "Audio271255/..."), so the screen's next open loads them. A track is "type|url|title".
     */
    void savePlaylist(String fileName, String key, String... tracks) throws Exception {
        // The columns are url, title, an empty description, and type. split with -1 keeps empty
        // fields, so "file|u|" gives the title "".
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            String[] track = tracks[i].split("\\|", -1);
            columns[0][i] = track[1];
            columns[1][i] = track[2];
            columns[2][i] = "";
            columns[3][i] = track[0];
        }
        Playlist playlist = new Playlist.PlaylistExpander(key, null)
                .expand(columns[0], columns[1], columns[2], columns[3]).getPlaylist();
        new Playlist.PlaylistStore(playlist).save(app, fileName);
    }

    /**
     * Leaves what an earlier run of screen (e.g. "Audio271255") saved: its playlist with the file
     * track url, and its cache index, where url is downloaded to a copy that has since gone.
     */
    void storeEarlierRun(String screen, String url) throws Exception {
        // Example: "Audio271255".substring(5) is "271255", which gives the key
        // "Audio271255/playlist_754331_633959_271255".
        savePlaylist(screen + "_playlist.json", screen + "/playlist_754331_633959_" + screen.substring(5),
                "file|" + url + "|Lagu");
        AudioCacheMap index = new AudioCacheMap();
        index.setState(url, CacheItem.CacheState.DOWNLOADED);
        index.setFilePath(url, new java.io.File(app.getCacheDir(), "gone.ogg").getPath());
        index.setDownloaded(url, true);
        // Written as screen + "_cache.dat" in the files directory, as the index's JSON in UTF-8.
        Files.write(new java.io.File(app.getFilesDir(), screen + "_cache.dat").toPath(), index.toJson().getBytes("UTF-8"));
    }

    /** Stops the servers and the background threads; call it from @After. */
    void close() {
        for (HttpServer server : servers) {
            // Stops each server at once. shutdownNow then interrupts pool threads, which also ends
            // a handler still waiting on resume.
            server.stop(0);
        }
        background.shutdownNow();
    }
}
