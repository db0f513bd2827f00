/*
 * Receives saved posts as JSON in the "postsJSON" extra plus a "type" extra, and splits them by
 * their read flag into read and unread lists. Each list goes to one of two SavedListFragments
 * declared in the layout, and a segmented control switches which one is visible, with each
 * segment's label showing its count. Tapping a post opens ArticleActivity with that post
 * serialized back to JSON.
 */
package com.welnotec.app1100;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnotec.app1100.api.wprestapi.Post;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows a list of saved posts, split into unread and read segments.
 */
public class SavedListActivity extends AppCompatActivity
        implements SavedListFragment.OnListFragmentInteractionListener {

    /**
     * Values of the "type" extra; any other value leaves the action bar title unchanged.
     */
    public static final int ARTICLES = 1;
    public static final int PODCASTS = 2;

    private SavedListFragment readFragment;
    private SavedListFragment unreadFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing "type" extra falls back to the articles title.
        int listType = getIntent().getIntExtra("type",ARTICLES);
        switch (listType)
        {
            case ARTICLES:
                getSupportActionBar().setTitle(R.string.saved_articles);
                break;
            case PODCASTS:
                getSupportActionBar().setTitle(R.string.saved_podcasts);
                break;
        }

        String fullJSON = getIntent().getStringExtra("postsJSON");
        Gson gson = new Gson();

        // Gson parses the JSON array into Post objects, and the list is copied into a new
        // ArrayList before splitting.
        ArrayList<Post> posts = new ArrayList<Post>(Arrays.asList(gson.fromJson(fullJSON, Post[].class)));

        final ArrayList<Post> readPosts = new ArrayList<Post>();
        final ArrayList<Post> unreadPosts = new ArrayList<Post>();

        for (Post p : posts)
        {
            // Each post goes to exactly one list, chosen by getReadApp.
            if (p.getReadApp()) {
                readPosts.add(p);
            }
            else {
                unreadPosts.add(p);
            }
        }



        // Both fragments are declared in the layout, so they exist once setContentView has
        // returned and can be handed their posts straight away.
        readFragment = (SavedListFragment)getSupportFragmentManager().findFragmentById(R.id.read_fragment);
        readFragment.setPosts(readPosts);
        unreadFragment = (SavedListFragment)getSupportFragmentManager().findFragmentById(R.id.unread_fragment);
        unreadFragment.setPosts(unreadPosts);

        final LinearLayout segLayout1 = (LinearLayout)findViewById(R.id.unread_fragment_layout);
        final LinearLayout segLayout2 = (LinearLayout)findViewById(R.id.read_fragment_layout);

        SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented);
        segmentedGroup.setTintColor(Color.DKGRAY);

        RadioButton radioButton1 = (RadioButton)findViewById(R.id.segment1);
        // The unread segment starts checked; the change listener fires only on later changes, so
        // the first visibility of the two layouts is whatever the layout declares.
        radioButton1.setChecked(true);
        // The count is formatted into the segment label, for example 3 unread posts go into the
        // unread string's placeholder.
        radioButton1.setText(getString(R.string.saved_all_segment_unread_normal_with_count,unreadPosts.size()));

        RadioButton radioButton2 = (RadioButton)findViewById(R.id.segment2);
        radioButton2.setText(getString(R.string.saved_all_segment_read_normal_with_count,readPosts.size()));

        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than segment1 shows the read list.
                if (checkedId == R.id.segment1) {
                    segLayout1.setVisibility(LinearLayout.VISIBLE);
                    segLayout2.setVisibility(LinearLayout.GONE);
                } else {
                    segLayout1.setVisibility(LinearLayout.GONE);
                    segLayout2.setVisibility(LinearLayout.VISIBLE);
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;

        switch (id)
        {
            // The up arrow simply closes this activity and returns to the previous screen.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    @Override
    public void onListFragmentInteraction(Post post) {
        Intent i = new Intent(getApplicationContext(),ArticleActivity.class);
        // The whole post goes as JSON in "postJSON" for ArticleActivity to parse.
        i.putExtra("postJSON", new GsonBuilder().create().toJson(post));
        startActivity(i);
    }
}
