/*
 * Shows the post feed in a pull-to-refresh layout backed by `FeedRecyclerViewAdapter`, with a
 * floating search view that queries the search endpoint as the user types. Pull-to-refresh reloads
 * everything and load-more extends the list; after a successful reload a delayed task scrolls the
 * list by the action bar height. Each keystroke in the active search cancels the previous request
 * and sends a new one, whose results fill `SearchAdapter`. Tapping a result hands its `Post` to
 * the host activity. The host must implement `OnFeedListFragmentInteractionListener` (checked in
 * `onAttach`); `mListener` is cleared in `onDetach`. Focus changes on the search view switch
 * pull-to-refresh off and on.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.wprestapi.Post;
import com.welnotec.app1100.api.wprestapi.weather.Underground;
import com.mypopsy.widget.FloatingSearchView;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFragment extends Fragment {

    private static final String TAG = FeedFragment.class.getSimpleName();

    /**
     * Set in `onAttach` and cleared in `onDetach`; the feed adapter receives the value it has when
     * `onCreateView` runs.
     */
    private OnFeedListFragmentInteractionListener mListener;
    private FeedRecyclerViewAdapter mAdapter;
    private MaterialRefreshLayout mMaterialRefreshLayout;

    /**
     * Null until `onCreateView`, and assigned there only when the root view is a
     * `MaterialRefreshLayout`.
     */
    public FloatingSearchView mSearchView;
    private SearchAdapter mSearchAdapter;
    /**
     * The most recent search request, kept so that the next keystroke can cancel it.
     */
    Call<List<Post>> searchQuery;
    /**
     * Body of the last non-empty search response.
     */
    List<Post> mSearchResults;

    /**
     * One static scheduler thread shared by all instances, used only to delay the post-refresh
     * scroll.
     */
    private static final ScheduledExecutorService positionWorker = Executors.newSingleThreadScheduledExecutor();

    RecyclerView recycler;

    /**
     * Arguments bundle is empty; no settings are passed.
     */
    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mAdapter != null) {
            // Runs on every resume; `onHiddenChanged` covers screens shown again without a resume.
            mAdapter.updateWithConfigChanges();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // MainActivity shows its screens again by show(), which calls no onResume.
        if (!hidden && mAdapter != null) {
            mAdapter.updateWithConfigChanges();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed_list, container, false);

        setHasOptionsMenu(true);

        // The adapter uses this to open search. `mSearchView` is assigned later in this method,
        // and only for a `MaterialRefreshLayout` root, hence the null check.
        mAdapter = new FeedRecyclerViewAdapter(mListener, new OnFeedListSearchInteractionListener() {
            @Override
            public void onShowSearch() {

                if(mSearchView != null) {
                    mSearchView.setVisibility(View.VISIBLE);
                    mSearchView.setActivated(true);
                }
            }
        });

        mAdapter.setContext(getContext());

        // Set the adapter
        if (view instanceof MaterialRefreshLayout) {

            // All setup below, including the search view, happens only for this root type; any
            // other root returns without a list adapter and leaves `mSearchView` null.
            mMaterialRefreshLayout = (MaterialRefreshLayout) view;
            mMaterialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {

                @Override
                public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {

                    // Both outcomes call `finishRefresh`, so the refresh indicator stops even when
                    // the load fails.
                    mAdapter.refreshAll(new Callback<List<Post>>() {
                        @Override
                        public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                            materialRefreshLayout.finishRefresh();

                            TypedValue tv = new TypedValue();
                            // `getContext()` is null once the fragment is detached, and
                            // `resolveAttribute` returns false if the theme lacks the attribute;
                            // in either case no scroll is scheduled.
                            if (getContext() != null &&
                                    getContext().getTheme() != null &&
                                    getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                                // Converts the theme dimension to pixels; for example, 56dp at a
                                // density of 3.0 gives 168 px.
                                final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

                                // after a delay scroll the list by the action bar height, on
                                // the main thread (RecyclerView scrolls only relatively)
                                Runnable task = new Runnable() {
                                    @Override
                                    public void run() {
                                        recycler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                recycler.scrollBy(0, actionBarHeight);
                                            }
                                        });
                                    }
                                };

                                // `recycler` is read when the task runs two seconds later, not
                                // when it is scheduled.
                                positionWorker.schedule(task, 2, TimeUnit.SECONDS);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<Post>> call, Throwable t) {
                            materialRefreshLayout.finishRefresh();
                        }
                    });
                }

                @Override
                public void onRefreshLoadMore(final MaterialRefreshLayout materialRefreshLayout) {
                    // Both outcomes end the load-more indicator.
                    mAdapter.loadMoreFromAPI(new Callback<List<Post>>() {
                        @Override
                        public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                            materialRefreshLayout.finishRefreshLoadMore();
                        }

                        @Override
                        public void onFailure(Call<List<Post>> call, Throwable t) {
                            materialRefreshLayout.finishRefreshLoadMore();
                        }
                    });
                }
            });

            recycler = (RecyclerView) view.findViewById(R.id.list);

            // `instanceof` is false when `findViewById` returned null, so a layout without the
            // list skips this setup.
            if (recycler instanceof RecyclerView) {
                Context context = recycler.getContext();

                recycler.setLayoutManager(new LinearLayoutManager(context));
                recycler.setAdapter(mAdapter);
            }

            mMaterialRefreshLayout.autoRefresh();

            mSearchView = (FloatingSearchView) view.findViewById(R.id.search);
            // Stays hidden until the adapter asks for search through `onShowSearch`.
            mSearchView.setVisibility(View.GONE);

            // The assignment inside the argument makes the field and the view share one adapter
            // instance.
            mSearchView.setAdapter(mSearchAdapter = new SearchAdapter());

            // show loading indicator
            showProgressBar(true);

            // react to user's actions..
            mSearchView.setOnIconClickListener(new FloatingSearchView.OnIconClickListener() {
                @Override
                public void onNavigationClick() {
                    Log.d(TAG, "Navigation click");
                }
            });
            mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSearchAction(CharSequence text) {
                    Log.d(TAG, "Search Action");
                }
            });
            mSearchView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_clear:
                            // The first tap on clear with text present empties both the query and
                            // the results; a tap with the query already empty deactivates the
                            // search instead.
                            if(mSearchView.getText().length() == 0) {
                                mSearchView.setActivated(false);
                            } else {
                                mSearchView.setText(null);
                                mSearchView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                                // With notifications off during `clear()`, the list redraws only
                                // once, through the explicit call below.
                                mSearchAdapter.setNotifyOnChange(false);
                                mSearchAdapter.clear();
                                mSearchAdapter.setNotifyOnChange(true);
                                mSearchAdapter.notifyDataSetChanged();
                            }
                            break;

                        default:
                            break;
                    }
                    // The click is reported as unhandled.
                    return false;
                }
            });

            // listen for user typing
            mSearchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence query, int start, int before, int count) {
                    // receive text changes here..

                    String q = query.toString().trim();

                    // A blank or whitespace-only query, or an inactive view, sends nothing and
                    // leaves the current results and progress state as they are.
                    if(mSearchView.isActivated() && q.length() != 0) {

                        // The view is activated inside this branch, so this call always shows the
                        // progress item.
                        showProgressBar(mSearchView.isActivated());
                        showClearButton(query.length() > 0 && mSearchView.isActivated());

                        // Cancelling the earlier call stops a slower, older response from
                        // replacing the results of the newest query. Retrofit reports a cancelled
                        // call to onFailure, which leaves the progress indicator on for it.
                        if(searchQuery != null) {
                            searchQuery.cancel();
                            searchQuery = null;
                        }

                        // The trimmed query is sent; the returned call is stored before `enqueue`
                        // so that the next keystroke can cancel it.
                        searchQuery = RestClient.getWordPressRESTInstance().search(10, 1, query.toString().trim());

                        searchQuery.enqueue(new Callback<List<Post>>() {

                            @Override
                            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {

                                // Results are cleared with notifications off and redrawn by one
                                // notifyDataSetChanged at the end. An empty or null body leaves
                                // the list empty and shows a "No Results" toast while attached.
                                mSearchAdapter.setNotifyOnChange(false);
                                mSearchAdapter.clear();

                                if (response.body() != null && response.body().size() > 0) {
                                    mSearchResults = response.body();
                                    mSearchAdapter.addAll(mSearchResults);
                                } else if (getActivity() != null) {
                                    Toast toast = Toast.makeText(getActivity(), "No Results", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }

                                mSearchAdapter.setNotifyOnChange(true);
                                mSearchAdapter.notifyDataSetChanged();

                                // Hidden only after a completed response; see `onFailure` for
                                // failed calls.
                                showProgressBar(false);
                            }

                            @Override
                            public void onFailure(Call<List<Post>> call, Throwable t) {
                                // A cancelled call was replaced by a newer query, still running.
                                if (!call.isCanceled()) {
                                    showProgressBar(false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Tells the host about every focus change. Losing focus hides the search view and
            // enables pull-to-refresh again; gaining focus disables it, so pulls do not reload the
            // feed while searching.
            mSearchView.setOnSearchFocusChangedListener(new FloatingSearchView.OnSearchFocusChangedListener() {
                @Override
                public void onFocusChanged(boolean focused) {

                    if(mListener != null) {
                        mListener.onSearchVisible(focused);
                    }

                    if(!focused) {
                        mMaterialRefreshLayout.setEnabled(true);
                        mSearchView.setVisibility(View.GONE);

                    } else {
                        mMaterialRefreshLayout.setEnabled(false);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Looks the item up by id on each call, so the search view's menu must contain `menu_clear`.
     */
    private void showClearButton(boolean isVisible) {
        mSearchView.getMenu().findItem(R.id.menu_clear).setVisible(isVisible);
    }

    /**
     * Same lookup for `menu_progress`.
     */
    private void showProgressBar(boolean isVisible) {
        mSearchView.getMenu().findItem(R.id.menu_progress).setVisible(isVisible);
    }

    /**
     * Unlike `isSearchActive`, this and `hideSearch` dereference `mSearchView` directly and need
     * it to have been created.
     */
    public void showSearch() {
        mSearchView.setActivated(true);
    }

    public void hideSearch() {
        mSearchView.setActivated(false);
    }

    /**
     * Reports false before the search view exists.
     */
    public boolean isSearchActive() {
        return (mSearchView != null) ? mSearchView.isActivated() : false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to implement the listener and fails at attach time otherwise.
        if (context instanceof OnFeedListFragmentInteractionListener) {
            mListener = (OnFeedListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCategoryListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * One search result row. The start icon is set but hidden, and both the text area and the end
     * icon open the post.
     */
    private class SuggestionViewHolder extends RecyclerView.ViewHolder {
        ImageView left;
        ImageView right;
        TextView text;
        TextView url;

        public SuggestionViewHolder(View itemView) {
            super(itemView);
            left = (ImageView) itemView.findViewById(R.id.icon_start);
            right = (ImageView) itemView.findViewById(R.id.icon_end);
            text = (TextView) itemView.findViewById(R.id.text);
            url = (TextView) itemView.findViewById(R.id.url);

            left.setImageResource(R.drawable.app_icon);
            left.setVisibility(View.GONE);

            itemView.findViewById(R.id.text_container).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // `getAdapterPosition()` is read at click time, so the tap opens the
                            // post currently at that row.
                            mListener.onPostInteraction(mSearchAdapter.getItem(getAdapterPosition()));
                        }
                    }
            );

            right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onPostInteraction(mSearchAdapter.getItem(getAdapterPosition()));
                }
            });
        }

        /**
         * Shows the decoded rendered title as plain text; the url field stays hidden.
         */
        void bind(Post result) {
            text.setText(Html.fromHtml(result.getTitle().getRendered()).toString());
            url.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for the search result list. Item ids are enabled as stable but equal the position,
     * so an id stays with a row position rather than with a post.
     */
    private class SearchAdapter extends FeedSearchResultsRecyclerAdapter<Post, SuggestionViewHolder> {

        private LayoutInflater inflater;

        SearchAdapter() {
            setHasStableIds(true);
        }

        @Override
        public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (inflater == null) {
                // Created from the first parent's context and reused for every later row.
                inflater = LayoutInflater.from(parent.getContext());
            }
            return new SuggestionViewHolder(inflater.inflate(R.layout.search_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            // bind results while scrolling
            holder.bind(getItem(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Implemented by the host activity; `onAttach` rejects any context that does not implement it.
     */
    public interface OnFeedListFragmentInteractionListener {

        // a post was selected
        void onPostInteraction(Post item);

        // a weather item was selected
        void onFeedListWeatherInteraction(Underground underground, Location location);

        // search was shown or hidden
        void onSearchVisible(Boolean visible);

        // the hosting main activity
        MainActivity mainActivity();
    }

    /**
     * Lets the feed adapter ask this fragment to open the search view.
     */
    public interface OnFeedListSearchInteractionListener {
        // used by adapter to request to display search
        void onShowSearch();
    }
}
