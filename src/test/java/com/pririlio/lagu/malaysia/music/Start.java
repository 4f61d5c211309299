/*
 * Launches HomeActivity and, by default, prints it. Given a playlist number, it finds that
 * screen's row from its index in HomeActivity.SCREENS and clicks it. It reads back the intent the
 * click started and builds that activity with services bound through ScreenTestSupport, then
 * prints it. print idles the main looper, finds the first list under the content view and rebuilds
 * each row to collect its visible texts. writePng then draws whichever activity ended up shown.
 */
package com.pririlio.lagu.malaysia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, run in Robolectric (the host here); not part of the test suite, it runs only
 * when named: mvn -q -B test -Dtest=Start [-Dplaylist=271255]. It launches the launcher activity,
 * prints the screen's title and rows and writes target/screen.png; given a playlist screen's
 * number it taps that screen's row on the home screen and shows the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are laid out before they are read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Starts as the home screen and is replaced by the opened screen, so the PNG always shows
        // the last screen reached.
        Activity shown = home;
        // With no -Dplaylist the value is empty and only the home screen is printed.
        String playlist = System.getProperty("playlist", "");
        if (playlist.isEmpty()) {
            print(home);
        } else {
            String name = "Audio" + playlist;
            // The row is the name's index in HomeActivity.SCREENS, so the list's rows must follow
            // that array's order; -Dplaylist=271255 looks up "Audio271255".
            int row = java.util.Arrays.asList(HomeActivity.SCREENS).indexOf(name);
            if (row < 0) {
                throw new IllegalArgumentException("no playlist screen " + playlist);
            }
            ListView list = (ListView) home.findViewById(R.id.playlists);
            // The row index is passed as both position and id; Robolectric records the activity
            // start instead of launching it, and that start is read back next.
            list.performItemClick(list.getChildAt(row), row, row);
            Intent intent = shadowOf(home).getNextStartedActivity();
            // The target class comes from the intent's component name, so any playlist screen can
            // be built without naming it here.
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The host's part: the screen's services answer its binds and run what it starts.
            ScreenTestSupport host = new ScreenTestSupport();
            // Services are bound before the screen is built, so binds made while it sets up find
            // them.
            host.bindServices();
            shown = Robolectric.buildActivity(screen, intent).setup().get();
            host.settle();
            print(shown);
            host.close();
        }
        writePng(shown, "target/screen.png");
    }

    private static void print(Activity activity) {
        // Runs the work posted to the main thread, so adapters are filled before their counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getTitle());
        // The search starts at the activity's content root, leaving out the window decoration.
        View list = find(activity.findViewById(android.R.id.content));
        if (list instanceof ListView) {
            ListView listView = (ListView) list;
            for (int i = 0; i < listView.getCount(); i++) {
                // A null convertView makes the adapter build a fresh row for every position, so
                // rows that are off screen are printed too.
                System.out.println("  " + texts(listView.getAdapter().getView(i, null, listView)));
            }
        } else if (list instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView) list;
            RecyclerView.Adapter adapter = recycler.getAdapter();
            // A RecyclerView with no adapter prints no rows.
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Each item gets its own holder of its view type and is bound outside layout, so
                // items beyond the visible area are listed as well.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println("  " + texts(holder.itemView));
            }
        }
    }

    /** The screen's list: the first ListView or RecyclerView in the content. */
    private static View find(View view) {
        // The search is depth first and returns the first match in child order; null means no
        // list, so print shows only the title.
        if (view instanceof ListView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row's shown texts, joined with " | ". */
    private static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out so the joined row has no bare separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void writePng(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size is the decor view's laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path);
    }
}
