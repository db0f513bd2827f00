package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Post;

import java.util.ArrayList;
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
        Storage.getInstance().updateUser(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RecyclerView feed = activity.findViewById(R.id.list);
        int[] at = {0};
        TestSupport.waitFor("feed", () -> {
            while (at[0] < feed.getAdapter().getItemCount() && feed.getAdapter().getItemViewType(at[0]) != 1) at[0]++;
            return at[0] < feed.getAdapter().getItemCount();
        });
        FeedRecyclerViewAdapter.PostViewHolder first = (FeedRecyclerViewAdapter.PostViewHolder) feed.getAdapter().createViewHolder(feed, 1);
        feed.getAdapter().bindViewHolder(first, at[0]);
        first.mFavButton.performClick();

        activity.findViewById(R.id.tab_saved).performClick();
        String all = "[" + first.mItem.getId() + ", 4848, 4897]";
        TestSupport.waitFor("saved lists", () -> ids(R.id.masthead_list_view).equals(all));
        assertEquals("[" + first.mItem.getId() + ", 4848]", ids(R.id.artciles_list_view));
        assertEquals("[4897]", ids(R.id.podcasts_list_view));
        TestSupport.waitFor("ads", () -> page(R.id.advert_top).contains("offer-1") && page(R.id.advert_bottom).contains("offer-2"));

        ((AdapterView<?>) activity.findViewById(R.id.masthead_list_view)).getChildAt(1).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(4848, new Gson().fromJson(article.getStringExtra("postJSON"), Post.class).getId().intValue());
        activity.findViewById(R.id.see_all_podcasts).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedListActivity.PODCASTS, list.getIntExtra("type", 0));
        assertEquals(4897, new Gson().fromJson(list.getStringExtra("postsJSON"), Post[].class)[0].getId().intValue());

        favourite(4864);
        activity.findViewById(R.id.tab_feed).performClick();
        activity.findViewById(R.id.tab_saved).performClick();
        TestSupport.waitFor("refreshed when shown", () -> ids(R.id.podcasts_list_view).equals("[4897, 4864]"));
        favourite(4826);
        controller.pause().resume();
        TestSupport.waitFor("refreshed on resume", () -> ids(R.id.podcasts_list_view).equals("[4897, 4864, 4826]"));
    }

    @Test
    public void podcastCategoriesSplitTheFavourites() throws Exception {
        StringBuilder favs = new StringBuilder("[{'id':1,'categories':[104]},{'id':2,'categories':[]}");
        int[] podcasts = {1437, 1459, 2037, 2553, 1787, 1460, 2237, 1405, 1438, 2363};
        for (int i = 0; i < podcasts.length; i++) {
            favs.append(",{'id':").append(10 + i).append(",'categories':[104,").append(podcasts[i]).append("]}");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("Favourites", Context.MODE_PRIVATE).edit()
                .putString("JSONFavourites", favs.append("]").toString().replace("]}", "],'title':{'rendered':'T'}}")).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tab_saved).performClick();
        TestSupport.waitFor("saved lists", () -> ids(R.id.masthead_list_view).length() > 2);
        assertEquals("[1, 2]", ids(R.id.artciles_list_view));
        assertEquals("[10, 11, 12, 13, 14, 15, 16, 17, 18, 19]", ids(R.id.podcasts_list_view));
    }

    private static void favourite(int id) throws Exception {
        RestClient.getWordPressRESTInstance().addFavourite(id, EMAIL).execute();
    }

    private String page(int advert) {
        WebView view = activity.findViewById(advert);
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** The ids of the posts in the list's adapter, in order. */
    private String ids(int listView) {
        AdapterView<?> view = activity.findViewById(listView);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            ids.add(((Post) view.getAdapter().getItem(i)).getId());
        }
        return ids.toString();
    }
}
