/*
 * One tab of saved posts shown in a ListView. The list can be set before or after the view exists:
 * setPosts stores it and, once the view is there, builds a new adapter over it. A tap looks the
 * post up by position in that same list and hands it to the host, which must implement the
 * listener or attaching fails.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnotec.app1100.api.wprestapi.Post;

import java.util.ArrayList;

/**
 * One segment of SavedListActivity: a list of posts; a tap hands the post to the host.
 */
public class SavedListFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    /**
     * Starts empty, so onCreateView has a list to bind even if setPosts was never called.
     */
    private ArrayList<Post> mPosts = new ArrayList<>();
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is itself the ListView.
        mListView = (ListView) inflater.inflate(R.layout.fragment_saved_list, container, false);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mPosts, which is the same list the adapter shows.
                mListener.onListFragmentInteraction(mPosts.get(i));
            }
        });
        // Binds any posts that were given before the view existed.
        setPosts(mPosts);
        return mListView;
    }

    public void setPosts(ArrayList<Post> posts) {
        // The list is kept as given, not copied, and each call builds a new adapter over it.
        mPosts = posts;
        if (mListView != null) {
            mListView.setAdapter(new SavedArticlesRecyclerViewAdapter(getContext(), R.layout.fragment_saved_article_post, posts));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so the fragment holds no reference to the activity once it is gone.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Post post);
    }
}
