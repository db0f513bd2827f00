/*
 * Opens one article screen. On a fresh start it creates an ArticleFragment, gives it the post when
 * the intent carries it as JSON, and adds it to the content view. With a slug, it asks the
 * WordPress REST client for the post and shows the first match. Each post shown is reported as
 * read under the stored user's email, and the answer to that report is ignored.
 */
package com.welnotec.app1100;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wprestapi.Post;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one post in an ArticleFragment: given as JSON under "postJSON", or loaded by its
 * "post_slug"; a slug that names no post opens "post_url" in the browser.
 */
public class ArticleActivity extends AppCompatActivity {

    private ArticleFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity makes no new fragment, so neither the slug lookup nor the read
        // report runs again.
        if (savedInstanceState != null) {
            // Rotated: the retained fragment is back with its post.
            mFragment = (ArticleFragment) getFragmentManager().findFragmentById(android.R.id.content);
            return;
        }
        mFragment = new ArticleFragment();
        final Bundle extras = getIntent().getExtras();
        // Arguments are set before the add below, so the fragment has its post when it is created.
        if (extras != null && extras.getString("postJSON") != null) {
            showPost(extras);
        }
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();

        // The slug lookup runs after the add, and its result reaches the fragment later through
        // showPost.
        if (extras != null && extras.getString("post_slug") != null) {
            String email = Storage.getInstance().getUser().getEmail();
            RestClient.getWordPressRESTInstance().post(extras.getString("post_slug"), email).enqueue(new Callback<List<Post>>() {
                @Override
                public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                    // A missing or empty list means the slug names no post; only the first post
                    // returned is shown.
                    if (response.body() != null && response.body().size() > 0) {
                        Bundle args = new Bundle();
                        args.putString("postJSON", new Gson().toJson(response.body().get(0)));
                        showPost(args);
                    } else {
                        // extras is final so that this callback can still read "post_url".
                        openInBrowser(extras.getString("post_url"));
                    }
                }

                @Override
                public void onFailure(Call<List<Post>> call, Throwable t) {
                    openInBrowser(extras.getString("post_url"));
                }
            });
        }
    }

    /**
     * Hands the post to the fragment and tells the server that the user has read it.
     */
    private void showPost(Bundle args) {
        mFragment.setArguments(args);
        // The post is read back from the same JSON the fragment gets, to find its id for the read
        // report.
        Post post = new Gson().fromJson(args.getString("postJSON"), Post.class);
        String email = Storage.getInstance().getUser().getEmail();
        RestClient.getWordPressRESTInstance().view(post.getId(), email).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    private void openInBrowser(String url) {
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Finishes even with no URL, so a slug that names no post never leaves an empty article
        // screen behind.
        finish();
    }
}
