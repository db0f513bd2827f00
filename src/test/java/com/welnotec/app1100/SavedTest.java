/*
 * Exercises the Saved tab of MainActivity against the test server. Favourites are either added on
 * the server for one email or written straight into the favourites preferences, and the tab must
 * show them all in one list and also split into articles and podcasts. The tests also cover the
 * two advert web views, opening an article or the full podcast list from the tab, and refreshing
 * when the tab is shown again or the activity resumes. They check the screen without adverts when
 * either ad request fails, and an article row that drops its image when reused.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Post;

import java.time.Duration;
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

@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    private static final String EMAIL = "saved@test.example";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void savedShowsFavouritesSplitAndRefreshed() throws Exception {
        favourite(4897);
        favourite(4848);
        User user = new User();
        user.setEmail(EMAIL);
        // The app's user gets the email the favourites were added under, so the saved lists it
        // loads include 4897 and 4848.
        Storage.getInstance().updateUser(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RecyclerView feed = activity.findViewById(R.id.list);
        // A one-element array lets the polling lambda keep its position across polls; it stops at
        // the first feed item whose view type is 1.
        int[] at = {0};
        TestSupport.waitFor("feed", () -> {
            while (at[0] < feed.getAdapter().getItemCount() && feed.getAdapter().getItemViewType(at[0]) != 1) at[0]++;
            return at[0] < feed.getAdapter().getItemCount();
        });
        // The holder is created and bound by hand for that position, so clicking its favourite
        // button favourites the feed post at at[0], whose id is then expected first in the saved
        // lists.
        FeedRecyclerViewAdapter.PostViewHolder first = (FeedRecyclerViewAdapter.PostViewHolder) feed.getAdapter().createViewHolder(feed, 1);
        feed.getAdapter().bindViewHolder(first, at[0]);
        first.mFavButton.performClick();

        activity.findViewById(R.id.tab_saved).performClick();
        String all = "[" + first.mItem.getId() + ", 4848, 4897]";
        TestSupport.waitFor("saved lists", () -> ids(R.id.masthead_list_view).equals(all));
        // The articles list holds the non-podcast favourites and the podcasts list holds 4897
        // alone, while the masthead list above holds all three.
        assertEquals("[" + first.mItem.getId() + ", 4848]", ids(R.id.artciles_list_view));
        assertEquals("[4897]", ids(R.id.podcasts_list_view));
        // Each advert web view must have been loaded with its own offer.
        TestSupport.waitFor("ads", () -> page(R.id.advert_top).contains("offer-1") && page(R.id.advert_bottom).contains("offer-2"));

        ((AdapterView<?>) activity.findViewById(R.id.masthead_list_view)).getChildAt(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(4848, new Gson().fromJson(article.getStringExtra("postJSON"), Post.class).getId().intValue());
        // See all podcasts hands the podcast favourites to SavedListActivity as JSON, with the
        // PODCASTS type.
        activity.findViewById(R.id.see_all_podcasts).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedListActivity.PODCASTS, list.getIntExtra("type", 0));
        assertEquals(4897, new Gson().fromJson(list.getStringExtra("postsJSON"), Post[].class)[0].getId().intValue());

        // 4864 is favourited only on the server; the tab shows it once it is left for the feed and
        // selected again.
        favourite(4864);
        activity.findViewById(R.id.tab_feed).performClick();
        activity.findViewById(R.id.tab_saved).performClick();
        TestSupport.waitFor("refreshed when shown", () -> ids(R.id.podcasts_list_view).equals("[4897, 4864]"));
        favourite(4826);
        // Pausing and resuming reloads the tab as well, picking up 4826.
        controller.pause().resume();
        TestSupport.waitFor("refreshed on resume", () -> ids(R.id.podcasts_list_view).equals("[4897, 4864, 4826]"));
    }

    @Test
    public void podcastCategoriesSplitTheFavourites() throws Exception {
        // Posts 1 and 2 carry category 104 or none; posts 10 to 19 each pair 104 with one of the
        // ten ids in podcasts, and each of those ids is enough to put its post among the podcasts.
        StringBuilder favs = new StringBuilder("[{'id':1,'categories':[104]},{'id':2,'categories':[]}");
        int[] podcasts = {1437, 1459, 2037, 2553, 1787, 1460, 2237, 1405, 1438, 2363};
        for (int i = 0; i < podcasts.length; i++) {
            favs.append(",{'id':").append(10 + i).append(",'categories':[104,").append(podcasts[i]).append("]}");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("Favourites", Context.MODE_PRIVATE).edit()
                .putString("JSONFavourites", favs.append("]").toString().replace("]}", "],'title':{'rendered':'T'}}")).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_saved).performClick();
        // An empty list prints as [], of length 2, so this waits for the masthead list to hold at
        // least one post.
        TestSupport.waitFor("saved lists", () -> ids(R.id.masthead_list_view).length() > 2);
        assertEquals("[1, 2]", ids(R.id.artciles_list_view));
        assertEquals("[10, 11, 12, 13, 14, 15, 16, 17, 18, 19]", ids(R.id.podcasts_list_view));
    }

    /** The ad service answers with an error status, first for the ad address, then for the ads. */
    @Test
    public void savedScreenWithoutAdsWhenTheAdServiceFails() throws Exception {
        for (String path : new String[]{"wp-json/wp-api-app/v2/advertising/0,0/4", "ads/4"}) {
            // The failing set is cleared each round so that only the one path answers with an
            // error; reset clears it only at the start of the test.
            TestSupport.failing().clear();
            TestSupport.failing().add(path);
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.findViewById(R.id.tab_saved).performClick();
            // Waiting for every call and its callbacks means an advert that could still load would
            // already have loaded before the check.
            TestSupport.waitForRequests();
            assertEquals("", page(R.id.advert_top));
        }
    }

    /** A row reused for a post without a featured image no longer shows the last post's image. */
    @Test
    public void aReusedRowDropsTheImageOfItsLastPost() throws Exception {
        // The first post the server lists has a featured image; the hand-made plain post has none.
        Post pictured = new Gson().fromJson(TestSupport.get("wp-json/wp/v2/posts?per_page=1"), Post[].class)[0];
        Post plain = new Gson().fromJson("{'id':1,'title':{'rendered':'T'}}", Post.class);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SavedArticlesRecyclerViewAdapter adapter = new SavedArticlesRecyclerViewAdapter(host, R.layout.fragment_saved_article_post, Arrays.asList(pictured, plain));
        FrameLayout list = new FrameLayout(host);
        View row = adapter.getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 300, 300);
        ImageView banner = row.findViewById(R.id.banner);
        // The image loader hands its answers over a short while later.
        TestSupport.waitFor("the image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 64;
        });
        Drawable image = banner.getDrawable();
        // The row built for position 0 is handed back as the convertView for position 1, as a list
        // reusing it would.
        adapter.getView(1, row, list);
        TestSupport.waitForRequests();
        // A different drawable object shows the plain post did not keep the pictured post's image.
        assertNotSame(image, banner.getDrawable());
    }

    /**
     * execute() runs the call synchronously, so the server holds the favourite before the test
     * goes on.
     */
    private static void favourite(int id) throws Exception {
        RestClient.getWordPressRESTInstance().addFavourite(id, EMAIL).execute();
    }

    private String page(int advert) {
        WebView view = activity.findViewById(advert);
        // Empty when the web view never had data loaded with a base URL; otherwise the HTML it was
        // given.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The ids of the posts in the list's adapter, in order. */
    private String ids(int listView) {
        AdapterView<?> view = activity.findViewById(listView);
        List<Integer> ids = new ArrayList<>();
        // A list with no adapter yet yields [] instead of failing.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            ids.add(((Post) view.getAdapter().getItem(i)).getId());
        }
        return ids.toString();
    }
}
