/*
 * Hosts the three main screens as fragments that are added once and then only shown or hidden, so
 * each one keeps its views and state across switches. Each tab button shows its fragment and hides
 * the other two in a single transaction. The activity is the listener for all three fragments: it
 * opens articles and weather in their own activities, hides the action bar while search is up, and
 * passes category selection through to Storage.
 */
package com.welnotec.app1100;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wprestapi.Post;
import com.welnotec.app1100.api.wprestapi.Taxonomy;
import com.welnotec.app1100.api.wprestapi.weather.Underground;

/**
 * The launcher: the feed, the categories and the saved articles, one shown at a time and
 * switched from the bar below them.
 */
public class MainActivity extends AppCompatActivity implements
        FeedFragment.OnFeedListFragmentInteractionListener,
        CategoryFragment.OnCategoryListFragmentInteractionListener,
        SavedArticlesFragment.OnSavedArticlesFragmentInteractionListener {

    private FeedFragment mFeedFragment;
    /**
     * Index i here matches tabs[i] below; show relies on this array to hide the other screens.
     */
    private Fragment[] mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFeedFragment = FeedFragment.newInstance();
        mFragments = new Fragment[]{mFeedFragment, CategoryFragment.newInstance(), SavedArticlesFragment.newInstance()};
        // Added together and hidden rather than replaced; CategoryFragment therefore gets a hide
        // callback here before it resumes.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, mFragments[0])
                .add(R.id.container, mFragments[1])
                .add(R.id.container, mFragments[2])
                .hide(mFragments[1])
                .hide(mFragments[2])
                .commit();

        int[] tabs = {R.id.tab_feed, R.id.tab_categories, R.id.tab_saved};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local so that each listener keeps its own fragment.
            final Fragment shown = mFragments[i];
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(shown);
                }
            });
        }
    }

    /**
     * Shows the given fragment and hides every other one in a single commit; a fragment not in the
     * array would leave all three hidden.
     */
    private void show(Fragment shown) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mFragments) {
            if (fragment == shown) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first, and only otherwise leaves the activity.
        if (mFeedFragment.isSearchActive()) {
            mFeedFragment.hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPostInteraction(Post item) {
        Intent i = new Intent(this, ArticleActivity.class);
        // ArticleActivity reads the post from "postJSON".
        i.putExtra("postJSON", new Gson().toJson(item));
        startActivity(i);
    }

    @Override
    public void onFeedListWeatherInteraction(Underground underground, Location location) {
        Intent i = new Intent(this, WeatherActivity.class);
        // The weather arrives as JSON, with the fix's coordinates as separate double extras.
        i.putExtra("weather", new Gson().toJson(underground));
        i.putExtra("latitude", location.getLatitude());
        i.putExtra("longitude", location.getLongitude());
        startActivity(i);
    }

    @Override
    public void onSearchVisible(Boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (visible) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    @Override
    public MainActivity mainActivity() {
        // Hands this activity to the feed fragment.
        return this;
    }

    @Override
    public boolean onCategoryListFragmentLoadItem(Taxonomy t) {
        // The true flag makes Storage adopt a category the server reports as selected.
        return Storage.getInstance().containsTaxonomy(t, true);
    }

    @Override
    public boolean onCategoryListFragmentInteraction(Taxonomy t, boolean sync) {
        // Returns whether the category is now selected; sync is passed through unchanged.
        return Storage.getInstance().toggleTaxonomy(t, sync);
    }
}
