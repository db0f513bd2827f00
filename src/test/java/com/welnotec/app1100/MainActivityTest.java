/*
 * Checks that MainActivity's bar switches among three screens with exactly one visible, and that
 * Back first closes the feed's search, then finishes. shown() walks all fragments, asserts that
 * each view's visibility matches its hidden state and returns the class of the single fragment
 * that is not hidden.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // MainActivity loads data through shared test state, so that state is reset through
        // TestSupport before the test.
        TestSupport.reset();
    }

    /** The bar switches the three screens, one shown at a time; Back closes the search, then the app. */
    @Test
    public void tabsSwitchScreensAndBackClosesSearchFirst() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.tab_feed, R.id.tab_categories, R.id.tab_saved};
        Class<?>[] screens = {FeedFragment.class, CategoryFragment.class, SavedArticlesFragment.class};
        assertEquals(FeedFragment.class, shown(activity));
        // This order makes each of the six possible switches between distinct tabs exactly once,
        // starting from the feed.
        for (int i : new int[]{1, 2, 0, 2, 1, 0}) {
            activity.findViewById(tabs[i]).performClick();
            // Idles the main looper so that the fragment change from the click is applied before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(activity));
        }

        FeedFragment feed = (FeedFragment) activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = activity.findViewById(R.id.list);
        // Position 0 of the feed is the search cell. Clicking it turns the search on and hides the
        // action bar.
        TestSupport.waitFor("the search cell", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(feed.isSearchActive());
        assertFalse(activity.getSupportActionBar().isShowing());
        // The first Back closes the search and hides its view. The action bar reappears only after
        // the looper advances, and the activity keeps running.
        activity.onBackPressed();
        assertFalse(feed.isSearchActive());
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());
        // With the search closed, Back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static Class<?> shown(MainActivity activity) {
        Class<?> shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertEquals(f.isHidden() ? View.GONE : View.VISIBLE, f.getView().getVisibility());
            if (!f.isHidden()) {
                // Fails as soon as a second fragment is found not hidden. The method returns null
                // when every fragment is hidden.
                assertEquals("one screen shown", null, shown);
                shown = f.getClass();
            }
        }
        return shown;
    }
}
