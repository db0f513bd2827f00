/*
 * Runs MainActivity's feed against the test server and compares what the list shows with data
 * fetched from the same server. launch() waits for the first page, then counts adapter changes in
 * a field that the pagination test uses to detect each new page. types() renders every position's
 * view type as one string. postIds() scrolls to each post row and collects its id. pull() fakes a
 * drag at either end of the list to trigger a load more or a refresh. The remaining tests drive
 * search, the post buttons, the weather cell, location and a refresh while the server is stopped.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mypopsy.widget.FloatingSearchView;
import com.welnotec.app1100.FeedRecyclerViewAdapter.LatestViewHolder;
import com.welnotec.app1100.FeedRecyclerViewAdapter.PostViewHolder;
import com.welnotec.app1100.FeedRecyclerViewAdapter.TrendingViewHolder;
import com.welnotec.app1100.FeedRecyclerViewAdapter.WeatherViewHolder;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The feed from MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can later pause, resume, stop or destroy the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;
    private FeedRecyclerViewAdapter feed;
    /**
     * Incremented on each onChanged after launch(). Tests take a snapshot before a pull and wait
     * for it to grow.
     */
    private int changes;

    @Before
    public void setUp() throws Exception {
        // Every test launches MainActivity against the shared server and stored user, so that
        // state is reset through TestSupport first.
        TestSupport.reset();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        feed = (FeedRecyclerViewAdapter) list.getAdapter();
        // The first page is considered ready once the types begin "9 4 2 ", an 8 row is present
        // and at least one advertisement has loaded. The observer is registered only after this,
        // so changes counts later updates only.
        TestSupport.waitFor("the first page", () -> types().startsWith("9 4 2 ") && types().contains(" 8 ") && feed.advertisments.size() > 0);
        feed.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes++;
            }
        });
    }

    private String types() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < feed.getItemCount(); i++) {
            // Produces space-separated types, for example "9 4 2 1 1 8 ..." for a list of nineteen
            // rows.
            b.append(i == 0 ? "" : " ").append(feed.getItemViewType(i));
        }
        return b.toString();
    }

    private List<Integer> postIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < feed.getItemCount(); i++) {
            // Type 1 rows hold posts. Each one is scrolled into view through row(), so its holder
            // exists and can be cast to PostViewHolder.
            if (feed.getItemViewType(i) == 1) {
                ids.add(((PostViewHolder) row(i)).mItem.getId());
            }
        }
        return ids;
    }

    private RecyclerView.ViewHolder row(int position) throws Exception {
        list.scrollToPosition(position);
        // A holder exists only after the list has laid out the scrolled-to position, so the test
        // waits for it rather than reading it at once.
        TestSupport.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Scrolls to the end (up) or the top and drags a finger that way: a load more or a refresh. */
    private void pull(boolean up) throws Exception {
        // Brings the last row (up) or the first row into view, then scrolls far past the edge so
        // the list sits at its end.
        row(up ? feed.getItemCount() - 1 : 0);
        list.scrollBy(0, up ? 100000 : -100000);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // For up, the touch goes 300, then 100, then 100, so the finger moves up; otherwise it
            // goes 100, then 300, then 300. Events are sent to the list's parent rather than the
            // list itself.
            float y = (i == 0) == up ? 300 : 100;
            ((View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, i * 10, actions[i], 100, y, 0));
        }
    }

    private static JsonArray server(String path) throws Exception {
        // The server's answer for a path, which must be a JSON array.
        return JsonParser.parseString(TestSupport.get(path)).getAsJsonArray();
    }

    private static String text(JsonObject post, String field) {
        // The plain text of a field's "rendered" HTML, for comparison with the text a view shows.
        return Html.fromHtml(post.getAsJsonObject(field).get("rendered").getAsString()).toString();
    }

    private static int icon(ImageButton button) {
        // The resource id that the button's drawable was created from, according to its
        // Robolectric shadow.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstPageInterleavesPostsWithNewsTrendingAdsAndSearch() throws Exception {
        launch();
        // The nineteen types contain ten 1s, one per post, matching the ten ids below. Type 9
        // opens the search at row 0, 2 is the latest-news cell and each 8 is a trending cell.
        assertEquals("9 4 2 1 1 8 4 1 1 5 1 8 1 1 1 6 1 8 1", types());
        assertEquals(Arrays.asList(4936, 4931, 4925, 4919, 4914, 4908, 4903, 4897, 4892, 4886), postIds());

        // The server's newest post should fill the first post row, which sits at position 3.
        JsonObject first = server("wp-json/wp/v2/posts?per_page=1").get(0).getAsJsonObject();
        PostViewHolder post = (PostViewHolder) row(3);
        assertEquals("Kelly Brandt in News", post.mAuthorView.getText().toString());
        assertEquals("Dec 4, 2026 \u2022 Read in 1 minute", post.mDateView.getText().toString());
        assertEquals(text(first, "title"), post.mTitleView.getText().toString());
        assertEquals(text(first, "excerpt"), post.mExcerptView.getText().toString());

        JsonArray news = server("wp-json/wp/v2/posts?filter%5Bcat%5D=891&per_page=4");
        LatestViewHolder latest = (LatestViewHolder) row(2);
        // The four headline views of the latest cell should match, in order, the first four posts
        // of that server query.
        TextView[] headlines = {latest.mTitleView1, latest.mTitleView2, latest.mTitleView3, latest.mTitleView4};
        for (int i = 0; i < 4; i++) {
            assertEquals(text(news.get(i).getAsJsonObject(), "title"), headlines[i].getText().toString());
        }
        JsonArray trending = server("wp-json/wp-api-app/v2/trending/0,0");
        // The positions of the three type-8 cells in the type string, which show the first three
        // trending posts.
        int[] trendingRows = {5, 11, 17};
        for (int i = 0; i < 3; i++) {
            assertEquals(text(trending.get(i).getAsJsonObject(), "title"),
                    ((TrendingViewHolder) row(trendingRows[i])).mTitleView.getText().toString());
        }
    }

    /** Categories chosen in their screen filter the feed once it is shown again, and load more keeps the filter. */
    @Test
    public void theFeedShownAgainAndItsNextPageFollowTheChosenCategories() throws Exception {
        launch();
        // Selects the first two categories. The test first waits for the list's ten rows and any
        // pending requests, then lays the list out so that holders 0 and 1 exist to be clicked.
        activity.findViewById(R.id.tab_categories).performClick();
        RecyclerView categories = activity.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.list);
        TestSupport.waitFor("categories", () -> categories.getAdapter().getItemCount() == 10);
        TestSupport.waitForRequests();
        categories.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 1080, 9000);
        categories.findViewHolderForAdapterPosition(0).itemView.performClick();
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();

        activity.findViewById(R.id.tab_feed).performClick();
        // The expected first page is the server's answer to the same category filter the feed is
        // expected to use once it is shown again.
        List<Integer> wanted = ids(server("wp-json/wp/v2/posts?per_page=10&filter%5Bcat%5D=891,104"));
        TestSupport.waitFor("posts of News and Crops", () -> postIds().equals(wanted));
        pull(true);
        // Page 2 is expected to keep the filter and append its posts after page 1. The test waits
        // for more than ten posts, then compares the whole list.
        wanted.addAll(ids(server("wp-json/wp/v2/posts?per_page=10&page=2&filter%5Bcat%5D=891,104")));
        TestSupport.waitFor("their page 2", () -> postIds().size() > 10);
        assertEquals(wanted, postIds());
    }

    private static List<Integer> ids(JsonArray posts) {
        List<Integer> ids = new ArrayList<>();
        posts.forEach(p -> ids.add(p.getAsJsonObject().get("id").getAsInt()));
        return ids;
    }

    @Test
    public void pullUpAtTheEndAppendsTheNextPageUntilThereIsNone() throws Exception {
        launch();
        // The first pull adds ten posts, the second five more and the third none, so the size
        // stays 25 and the last id stays 4803. The wait still needs one change notification even
        // for the pull that adds nothing.
        int[] sizes = {20, 25, 25};
        int[] lastIds = {4831, 4803, 4803};
        for (int i = 0; i < 3; i++) {
            int before = changes;
            pull(true);
            TestSupport.waitFor("more posts", () -> changes > before);
            List<Integer> ids = postIds();
            assertEquals(sizes[i], ids.size());
            assertEquals(lastIds[i], (int) ids.get(ids.size() - 1));
        }
    }

    @Test
    public void searchShowsMatchesOpensOneClearsAndSaysNoResults() throws Exception {
        launch();
        // Clicking the search cell opens the floating search and gives its query field the focus.
        // The view's second child is the results list.
        row(0).itemView.performClick();
        FloatingSearchView search = activity.findViewById(R.id.search);
        EditText query = (EditText) search.findFocus();
        RecyclerView results = (RecyclerView) search.getChildAt(1);
        query.setText("clubroot");

        JsonArray matches = server("wp-json/wp/v2/posts?filter%5Bs%5D=clubroot");
        // Typing the query starts a search whose results should match the server's own search for
        // the same word, in count and first title.
        TestSupport.waitFor("the matches", () -> results.getChildCount() > 0);
        assertEquals(matches.size(), results.getAdapter().getItemCount());
        JsonObject match = matches.get(0).getAsJsonObject();
        TextView first = results.getChildAt(0).findViewById(R.id.text);
        assertEquals(text(match, "title"), first.getText().toString());
        ((View) first.getParent()).performClick();
        // Clicking a result starts ArticleActivity with the post as JSON under "postJSON",
        // carrying the same id.
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(match.get("id"), JsonParser.parseString(article.getStringExtra("postJSON")).getAsJsonObject().get("id"));

        // The clear menu action empties both the query and the results.
        search.getMenu().performIdentifierAction(R.id.menu_clear, 0);
        assertEquals("", query.getText().toString());
        assertEquals(0, results.getAdapter().getItemCount());

        // A query with no matches shows a "No Results" toast.
        query.setText("zzqx");
        TestSupport.waitFor("the toast", () -> "No Results".equals(ShadowToast.getTextOfLatestToast()));

        // Left while a search runs: its empty answer reaches a detached fragment, which shows nothing.
        query.setText("zzqy");
        // The activity is destroyed while the "zzqy" search is still pending. After its answer
        // arrives, the toast count stays at the single earlier one.
        controller.pause().stop().destroy();
        TestSupport.waitForRequests();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A device's engine is speaking until stopped; Robolectric's TextToSpeech never says so. */
    @Implements(TextToSpeech.class)
    public static class SpeakingEngine extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Speaking means some text was spoken and stop has not been called since.
            return getLastSpokenText() != null && !isStopped();
        }
    }

    @Test
    @Config(shadows = SpeakingEngine.class)
    public void favouriteShareAndSpeechButtonsOfAPost() throws Exception {
        // A stored user and a local favourite 4931 exist before launch, so the first load has
        // something to send to the server.
        User user = new User();
        user.setEmail("feed-fav@test.example");
        Storage.getInstance().updateUser(user);
        SharedPreferences prefs = app.getSharedPreferences("Favourites", 0);
        prefs.edit().putString("JSONFavourites", "[{\"id\":4931}]").commit();
        launch();
        PostViewHolder post = (PostViewHolder) row(3);
        JsonObject first = server("wp-json/wp/v2/posts?per_page=1").get(0).getAsJsonObject();

        // The local favourite the server lacked is sent to it when the list first loads.
        String favourites = "wp-json/wp-api-app/v2/favourites?email=feed-fav@test.example";
        TestSupport.waitFor("the local favourite on the server", () -> TestSupport.get(favourites).contains("\"id\":4931"));
        // The first post is 4936. Favouriting it adds it to the local JSON, switches the icon and
        // reaches the server. The second click must undo all three.
        post.mFavButton.performClick();
        assertTrue(prefs.getString("JSONFavourites", "").contains("\"id\":4936"));
        assertEquals(R.drawable.fav_selected, icon(post.mFavButton));
        TestSupport.waitFor("the server's copy", () -> TestSupport.get(favourites).contains("\"id\":4936"));
        post.mFavButton.performClick();
        // After the removal, the local JSON must be an array whose only object is the one with id
        // 4931.
        assertTrue(prefs.getString("JSONFavourites", "").matches("\\[\\{\"id\":4931[^{]*}]"));
        assertEquals(R.drawable.fav, icon(post.mFavButton));
        TestSupport.waitFor("the server to drop it", () -> !TestSupport.get(favourites).contains("\"id\":4936"));

        // Share opens a chooser whose wrapped intent carries the post title as subject and its
        // link as text.
        post.mShareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text(first, "title"), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(first.get("link").getAsString(), share.getStringExtra(Intent.EXTRA_TEXT));

        // Speech speaks the post's content and shows the playing icon. A second click stops the
        // engine and restores the icon.
        post.mSpeechButton.performClick();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(text(first, "content"), tts.getLastSpokenText());
        assertEquals(R.drawable.speech_playing, icon(post.mSpeechButton));
        post.mSpeechButton.performClick();
        assertTrue(tts.isStopped());
        assertEquals(R.drawable.speech, icon(post.mSpeechButton));

        // The next screen's feed sets speech up again, and the engine before it is shut down.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The engine used by the first activity must be shut down once another MainActivity is set
        // up.
        assertTrue(tts.isShutdown());
    }

    /** The app asks for the permission; once it is granted and the first fix comes, the cell loads. */
    @Test
    public void weatherCellAfterThePermissionAndTheFirstFix() throws Exception {
        launch();
        // Location permission is requested at launch. Until it is granted there is no type 3
        // (weather) row.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(types().contains("3"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming lets the activity continue now that the permission is granted.
        controller.pause().resume();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.55);
        fix.setLongitude(-80.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // After the simulated GPS fix, the weather cell is inserted at position 3, ahead of the
        // type 4 row.
        TestSupport.waitFor("the weather cell", () -> types().startsWith("9 4 2 3 4 "));
        WeatherViewHolder weather = (WeatherViewHolder) row(3);
        assertEquals("Weather in Guelph, ON", weather.mLocationTextView.getText().toString());

        // The cell opens WeatherActivity with the weather JSON and the exact coordinates of the
        // fix; a delta of 0 demands equality.
        weather.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("weather").contains("\"full\":\"Guelph, ON\""));
        assertEquals(43.55, intent.getDoubleExtra("latitude", 0), 0);
        assertEquals(-80.25, intent.getDoubleExtra("longitude", 0), 0);
    }

    /** Without the permission there is nothing to stop; with it, GPS's fix wins only when it has one. */
    @Test
    public void locationServiceStopsWithoutPermissionAndKeepsTheNetworkFix() throws Exception {
        // Without the permission, stop() is called on a new service and must return normally.
        new LocationService(app).stop();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // GPS is enabled but has no fix, so the service created next is expected to take the
        // simulated network fix for both location and longitude.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(-104.61);
        shadowOf(manager).simulateLocation(fix);
        LocationService service = new LocationService(app);
        assertEquals(50.45, service.location.getLatitude(), 0);
        assertEquals(-104.61, service.longitude, 0);
    }

    @Test
    public void aRefreshWithTheServerDownEndsAndTheNextPullRefreshes() throws Exception {
        launch();
        pull(true);
        // Removing every character but '1' leaves one per post row, because every type here is a
        // single digit. Twenty means page 2 has loaded.
        TestSupport.waitFor("page 2", () -> types().replaceAll("[^1]", "").length() == 20);

        TestSupport.stopServer();
        // With the server stopped, the refresh fails. The test waits for the adapter's failure
        // log, then starts the server again.
        pull(false);
        TestSupport.waitFor("the failed refresh", () -> ShadowLog.getLogsForTag("FeedRecyclerViewAdapter").stream()
                .anyMatch(log -> log.msg.startsWith("failed to load posts")));
        TestSupport.server();
        pull(false);
        // The listener is added after the second pull, so the pull's own scrolling is not counted,
        // only what happens after the refresh.
        int[] scrolled = {0};
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                scrolled[0] += dy;
            }
        });
        TestSupport.waitFor("page 1 again", () -> types().replaceAll("[^1]", "").length() == 10);

        // Two seconds after the refresh the list moves up by the action bar's height.
        TypedValue bar = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, bar, true);
        // The action bar height in pixels, resolved from the theme attribute; the list is expected
        // to scroll by exactly this total after the refresh.
        int height = TypedValue.complexToDimensionPixelSize(bar.data, activity.getResources().getDisplayMetrics());
        TestSupport.waitFor("the scroll", () -> scrolled[0] == height);
    }
}
