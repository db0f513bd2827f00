/*
 * Runs the whole app inside Robolectric against a local stub API server, with both location
 * permissions granted and one GPS fix fed in. It then waits for the feed to fill, prints one
 * tab-separated line per feed row and saves a PNG of the screen. The server's address is handed
 * over through system properties, which are set before the activity is built. The main looper is
 * idled by hand throughout, because callbacks posted to it run only when it is idled.
 */
package com.welnotec.app1100;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/**
 * The start: not a test. It plays the host's part (the server, the settings, the permission and one
 * location fix, the launch) and shows what the feed shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.url", server.url());
        System.setProperty("radar.url", server.url().substring(0, server.url().length() - 1));

        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, so the activity already holds both permissions when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.55);
        fix.setLongitude(-80.25);
        fix.setTime(System.currentTimeMillis());
        // Fed in after setup, when the activity is already running.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list);
        FeedRecyclerViewAdapter feed = (FeedRecyclerViewAdapter) list.getAdapter();
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds until rows of view types 3, 2 and 8 are all present; on
        // timeout it carries on and prints whatever rows there are.
        while ((!hasRow(feed, 3) || !hasRow(feed, 2) || !hasRow(feed, 8)) && System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted so far; the sleep gives background requests time to
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last pause and idle let results that arrive after the loop land before anything is
        // printed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < feed.getItemCount(); i++) {
            // Each position gets a fresh holder bound outside any layout, so rows scrolled off
            // screen are described too.
            RecyclerView.ViewHolder row = feed.createViewHolder(list, feed.getItemViewType(i));
            feed.bindViewHolder(row, i);
            System.out.println(i + "\t" + describe(row));
        }

        View screen = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; the native graphics mode makes draw() paint real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality of 100
        // changes nothing.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
        server.stop();
    }

    /**
     * True when any current row has the given view type; an empty feed gives false.
     */
    private static boolean hasRow(FeedRecyclerViewAdapter feed, int type) {
        for (int i = 0; i < feed.getItemCount(); i++) {
            if (feed.getItemViewType(i) == type) {
                return true;
            }
        }
        return false;
    }

    private static String describe(RecyclerView.ViewHolder row) {
        if (row instanceof FeedRecyclerViewAdapter.PostViewHolder) {
            FeedRecyclerViewAdapter.PostViewHolder post = (FeedRecyclerViewAdapter.PostViewHolder) row;
            return "post\t" + post.mTitleView.getText() + " | " + post.mAuthorView.getText() + " | " + post.mDateView.getText();
        } else if (row instanceof FeedRecyclerViewAdapter.LatestViewHolder) {
            FeedRecyclerViewAdapter.LatestViewHolder news = (FeedRecyclerViewAdapter.LatestViewHolder) row;
            return "news\t" + news.mTitleView1.getText() + " | " + news.mTitleView2.getText() + " | " + news.mTitleView3.getText() + " | " + news.mTitleView4.getText();
        } else if (row instanceof FeedRecyclerViewAdapter.WeatherViewHolder) {
            FeedRecyclerViewAdapter.WeatherViewHolder weather = (FeedRecyclerViewAdapter.WeatherViewHolder) row;
            return "weather\t" + weather.mLocationTextView.getText() + " " + weather.mTemperatureTextView.getText();
        } else if (row instanceof FeedRecyclerViewAdapter.TrendingViewHolder) {
            return "trending\t" + ((FeedRecyclerViewAdapter.TrendingViewHolder) row).mTitleView.getText();
        } else if (row instanceof FeedRecyclerViewAdapter.SearchViewHolder) {
            return "search";
        }
        // Any other holder type prints as "ad".
        return "ad";
    }
}
