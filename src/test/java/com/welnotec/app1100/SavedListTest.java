/*
 * Drives SavedListActivity through its start intent, which carries a JSON array of posts under
 * postsJSON and an optional type. It checks how the screen splits those posts into an unread list
 * and a read list behind two radio segments. The first test builds the list from server answers,
 * switches segments, opens an article and leaves by the home button. The second feeds hand-made
 * posts to show that the read_app flag decides the split.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.welnotec.app1100.api.wprestapi.Post;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedListTest {

    private SavedListActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void savedListSplitsUnreadAndRead() throws Exception {
        // After these two view requests under the same email, the category listing fetched next
        // reports 4864 and 4826 as read, which is what puts them in the read list below.
        TestSupport.get("wp-json/wp-api-app/v2/view/4864?email=list@test.example");
        TestSupport.get("wp-json/wp-api-app/v2/view/4826?email=list@test.example");
        String podcasts = TestSupport.get("wp-json/wp/v2/posts?filter[cat]=1437&email=list@test.example");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SavedListActivity.class)
                .putExtra("type", SavedListActivity.PODCASTS).putExtra("postsJSON", podcasts);
        activity = Robolectric.buildActivity(SavedListActivity.class, start).setup().get();

        assertEquals("Saved Podcasts", activity.getSupportActionBar().getTitle());
        RadioButton read = activity.findViewById(R.id.segment2);
        // Each segment label counts its own list: two unread posts and two read ones here.
        assertEquals("Unread (2) Read (2)", ((RadioButton) activity.findViewById(R.id.segment1)).getText() + " " + read.getText());
        assertEquals("[4931, 4897] shown, [4864, 4826] hidden", lists());
        // Selecting the read segment hides the unread list and shows the read one, while both
        // lists keep their posts.
        read.performClick();
        assertEquals("[4931, 4897] hidden, [4864, 4826] shown", lists());

        ((ListView) activity.findViewById(R.id.read_fragment)).performItemClick(null, 1, 0);
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(4826, new Gson().fromJson(article.getStringExtra("postJSON"), Post.class).getId().intValue());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readFlagSplitsAndTypeDefaultsToArticles() {
        // Each closing brace gains a title, so {'id':1,'read_app':true} becomes
        // {'id':1,'read_app':true,'title':{'rendered':'T'}}; post 3 has no read_app at all and
        // still lands among the unread.
        String posts = "[{'id':1,'read_app':true},{'id':2,'read_app':false},{'id':3},{'id':4,'read_app':true}]"
                .replace("}", ",'title':{'rendered':'T'}}");
        // No type extra is given, so the title falls back to the articles one.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SavedListActivity.class).putExtra("postsJSON", posts);
        activity = Robolectric.buildActivity(SavedListActivity.class, start).setup().get();
        assertEquals("Saved Articles", activity.getSupportActionBar().getTitle());
        assertEquals("[2, 3] shown, [1, 4] hidden", lists());
    }

    /**
     * Yields, for example, "[2, 3] shown, [1, 4] hidden": the unread layout first, then the read
     * one, each as its list of ids followed by its visibility.
     */
    private String lists() {
        StringBuilder out = new StringBuilder();
        for (int layout : new int[]{R.id.unread_fragment_layout, R.id.read_fragment_layout}) {
            View segment = activity.findViewById(layout);
            // The list is taken as the first child of each segment layout.
            ListView list = (ListView) ((ViewGroup) segment).getChildAt(0);
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                ids.add(((Post) list.getAdapter().getItem(i)).getId());
            }
            out.append(out.length() > 0 ? ", " : "").append(ids).append(segment.getVisibility() == View.VISIBLE ? " shown" : " hidden");
        }
        return out.toString();
    }
}
