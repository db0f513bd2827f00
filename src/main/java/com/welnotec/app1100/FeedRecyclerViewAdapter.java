/*
 * Drives a mixed news feed in a RecyclerView, with pages of posts interleaved with a headline
 * block, a weather card, ad slots, trending cells and a search row. Each Retrofit callback stores
 * its result in its own field (mPosts, mNews, mTrending, mWeather, advertisments) and then calls
 * updateDataList or notifyDataSetChanged. updateDataList rebuilds mDataList from those fields.
 * getItemViewType classifies each mDataList entry by its class, by matching the mNews or mWeather
 * object, or by a string tag. onCreateViewHolder and onBindViewHolder then dispatch on that type.
 * setContext must run before any bind, since the image loader, strings and drawables all come from
 * mContext. Weather goes through location: refreshWeather, then setLocationService, then the first
 * fix, then a weather request, and a cacheWorker timer clears the result again on the main thread.
 */
package com.welnotec.app1100;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welnotec.app1100.api.CustomVolleyRequestQueue;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.AdvertisingResponse;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Post;
import com.welnotec.app1100.api.wprestapi.Taxonomy;
import com.welnotec.app1100.api.wprestapi.weather.HourlyForecast;
import com.welnotec.app1100.api.wprestapi.weather.Underground;
import com.galtato.OpenXWebViewWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives taps on posts, trending cells, headlines and the weather card. It may be null, and
     * every use checks for that first.
     */
    private final FeedFragment.OnFeedListFragmentInteractionListener mListener;
    /**
     * Receives taps on the search row only. It may be null and is checked before use.
     */
    private final FeedFragment.OnFeedListSearchInteractionListener mSearchListener;
    /**
     * Rows in display order. Each entry is a Post, the mNews list itself as one row, the mWeather
     * object, or a String tag: "search", "ad0" to "ad5" or "trendingN". updateDataList is the only
     * method that rebuilds it.
     */
    private List<Object> mDataList = new ArrayList<>();
    /**
     * All loaded pages of posts, in request order. refreshPostsFromAPI replaces it with page 1 and
     * loadMoreFromAPI appends to it. Its size sets the next page number.
     */
    private List<Post> mPosts = new ArrayList<>();
    /**
     * The latest headlines. The whole list goes into mDataList as a single row, and
     * onBindViewHolder shows at most its first four posts.
     */
    private List<Post> mNews = new ArrayList<>();
    /**
     * Stays null until the first trending response. While it is null, updateDataList inserts no
     * trending cells.
     */
    private List<Post> mTrending;
    /**
     * Created once, from the first context passed to setContext. Every NetworkImageView bind and
     * every weather icon request goes through it.
     */
    private ImageLoader mImageLoader;
    private Context mContext;
    /**
     * The cached weather result. Null means no weather row exists and a new location and weather
     * lookup may start. It is set by a successful response and cleared 15 minutes later.
     */
    private Underground mWeather = null;
    /**
     * Exists only while a location fix is awaited. The first fix stops it and sets it back to
     * null.
     */
    private LocationService mLocationService;
    /**
     * The fix that triggered the current weather, handed to the listener together with mWeather
     * when the weather card is tapped.
     */
    private Location mLastLocation;
    /**
     * The page size. It is used both in the request and when working out which page
     * loadMoreFromAPI asks for next.
     */
    private final int numberOfPostsPerPage = 10;

    /**
     * getItemViewType returns these values, and onCreateViewHolder switches on them.
     */
    final int ViewHolderTypePost = 1;
    final int ViewHolderTypeNews = 2;
    final int ViewHolderTypeWeather = 3;
    final int ViewHolderTypeAd0 = 4;
    final int ViewHolderTypeAd1 = 5;
    final int ViewHolderTypeAd2 = 6;
    final int ViewHolderTypeAd3 = 7;
    final int ViewHolderTypeTrending = 8;
    final int ViewHolderTypeSearch = 9;

    /**
     * A single static thread shared by every adapter instance. It is used only to time the
     * 15-minute expiry of the weather, and its task posts back to the main looper before touching
     * adapter state.
     */
    private static final ScheduledExecutorService cacheWorker = Executors.newSingleThreadScheduledExecutor();
    private static final String TAG = FeedRecyclerViewAdapter.class.getSimpleName();

    /**
     * The speech button last shown as playing. It lets updateSpeechIndicator reset that button
     * when another row starts playing.
     */
    private ImageButton mPreviousSpeechButton;

    /**
     * A snapshot of the stored taxonomy ids, taken at the start of each refreshPostsFromAPI.
     * postsCall filters by it, and updateWithConfigChanges compares the store against it. It is
     * null until the first posts refresh.
     */
    private ArrayList<Integer> categoryIds;

    /**
     * Stores only the two listeners. setContext has to be called afterwards, before the first
     * bind, because binding reads mContext and mImageLoader.
     */
    public FeedRecyclerViewAdapter(final FeedFragment.OnFeedListFragmentInteractionListener listener, final FeedFragment.OnFeedListSearchInteractionListener searchListener) {
        super();
        mListener = listener;
        mSearchListener = searchListener;
    }

    /**
     * Acts only when the context differs from the current one. The image loader and the speech
     * controller's context are set up once, with the first context only. A later context replaces
     * mContext but keeps the first loader.
     */
    public void  setContext(Context context) {
        if (mContext == null || !mContext.equals(context)) {

            mContext = context;

            if (mImageLoader == null) {

                mImageLoader = CustomVolleyRequestQueue.getInstance(mContext)
                            .getImageLoader();

                // Runs inside the mImageLoader null check, so the speech controller receives the
                // application context of the first context only.
                SpeechController.getInstance().setContext(mContext.getApplicationContext());
            }

            // Ads are fetched again only when none are held and the feed already has rows. An
            // empty feed waits for refreshAll, which fetches ads itself.
            if ((advertisments == null || advertisments.size() == 0) && mDataList.size() > 0) {
                refreshAds();
            }
        }
    }

    /**
     * Either asks for fine location permission, or, when weather is not cached, starts a location
     * service whose first fix sends one weather request. A null context does nothing and leaves
     * weatherQueried set.
     */
    private void setLocationService(final Context context) {
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The context is cast to Activity for the permission dialog, so passing a
                // non-Activity context throws ClassCastException here.
                ActivityCompat.requestPermissions((Activity) context,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        LocationService.MY_PERMISSION_ACCESS_COURSE_LOCATION);
                // Clears the pending flag, so a refreshWeather after the permission dialog can
                // start the lookup again.
                weatherQueried = false;

            } else if (mWeather == null) {

                // The anonymous subclass reacts to onLocationChanged. updateCoordinates only logs.
                mLocationService = new LocationService(context) {

                    @Override
                    public void updateCoordinates(Location location) {
                        Log.d(TAG, "Location: " + location);
                    }

                    @Override
                    public void onLocationChanged(final Location loc) {

                        // The fix is kept before the service is stopped, so the weather tap
                        // handler can pass it on later.
                        mLastLocation = loc;

                        // Stops after the first fix, so each lookup uses one location. The next
                        // lookup builds a new service.
                        if (mLocationService != null) {
                            stop();
                            mLocationService = null;
                        }

                        // Skips the request when weather is already cached or a request is in
                        // flight. This guards against a fix that arrives before the service has
                        // stopped.
                        if (mWeather == null && !weatherQueryRunning) {

                            weatherQueryRunning = true;

                            // A stored user is needed here, because its email is sent along with
                            // the coordinates and a null user throws.
                            User u = Storage.getInstance().getUser();

                            Call<List<Underground>> call = RestClient.getWordPressRESTInstance().weather(loc.getLatitude(), loc.getLongitude(), u.getEmail());

                            call.enqueue(new Callback<List<Underground>>() {
                                @Override
                                public void onResponse(Call<List<Underground>> call, Response<List<Underground>> response) {
                                    // Only the first element is used. A missing body or an empty
                                    // list takes the failure branch, and mWeather stays null.
                                    if (response.body() != null && response.body().size() > 0) {
                                        mWeather = response.body().get(0);
                                        // Both flags are cleared so a later refreshWeather can
                                        // start a fresh lookup once the cache expires.
                                        weatherQueried = false;
                                        weatherQueryRunning = false;

                                        // Drop the cached weather after a while and query it again.
                                        cacheWorker.schedule(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Fires on the cacheWorker thread 15 minutes after
                                                // each successful load and hands over to the main
                                                // thread, which drops the weather cell with it. It
                                                // uses whatever mContext holds at that moment.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mWeather = null;
                                                        updateDataList();
                                                        setLocationService(mContext);
                                                    }
                                                });
                                            }
                                        }, 15, TimeUnit.MINUTES);

                                        // Rebuilds the rows so the weather card and the ad5 row
                                        // after it appear now.
                                        updateDataList();

                                    } else {

                                        // With no usable body, the flags are reset and no weather
                                        // row is added. The next refreshWeather may try again.
                                        weatherQueried = false;
                                        weatherQueryRunning = false;
                                        Log.e(TAG, "failed to load weather. No Body.");
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<Underground>> call, Throwable t) {
                                    Log.e(TAG, "failed to load weather. " + t.getMessage(), t);

                                    // A transport failure resets the flags the same way an empty
                                    // body does.
                                    weatherQueried = false;
                                    weatherQueryRunning = false;
                                }
                            });
                        }
                    }
                };
            }
        }
    }

    /**
     * Starts three independent requests. Their callbacks may finish in any order, and each one
     * rebuilds or refreshes the list by itself. The callback passed in hears only about the posts
     * request.
     */
    public void refreshAll(final Callback callback) {
        refreshPostsFromAPI(callback);
        refreshAds();
        refreshTrending();
    }

    /**
     * Set by refreshWeather before a lookup. It is cleared when a weather request ends either way,
     * or when permission had to be requested, and it blocks overlapping lookups.
     */
    boolean weatherQueried = false;
    /**
     * True from the moment a weather request is enqueued until its callback runs.
     */
    private boolean weatherQueryRunning;


    /**
     * The ad holders read indices 0 to 3 from this list. refreshAds replaces it as a whole and
     * never leaves it null.
     */
    List<Advertisment> advertisments = new ArrayList<>();


    /**
     * A two-step fetch. The advertising call, made with 5, returns a response whose url field is
     * then fetched as the ad list. A failure or missing body at either step keeps the previous
     * ads.
     */
    private void refreshAds() {

        Call<AdvertisingResponse> call = RestClient.getWordPressRESTInstance().advertising(5);

        call.enqueue(new Callback<AdvertisingResponse>() {
            @Override
            public void onResponse(Call<AdvertisingResponse> call, Response<AdvertisingResponse> response) {

                // With no body there is no url to follow, so the current ads stay.
                if (response.body() == null) {
                    return;
                }

                Call<List<Advertisment>> adcall = RestClient.getWordPressRESTInstance().getAds(response.body().url);

                adcall.enqueue(new Callback<List<Advertisment>>() {
                    @Override
                    public void onResponse(Call<List<Advertisment>> call, Response<List<Advertisment>> response) {

                        // A null body becomes an empty list, so the size checks in
                        // onBindViewHolder simply skip loading.
                        FeedRecyclerViewAdapter.this.advertisments = response.body();

                        if(FeedRecyclerViewAdapter.this.advertisments == null){
                            FeedRecyclerViewAdapter.this.advertisments = new ArrayList<Advertisment>();
                        }

                        // mDataList is not rebuilt here, because the ad tags are already placed
                        // among the rows regardless of whether ads have loaded; a full rebind lets
                        // the ad holders pick up the new list.
                        FeedRecyclerViewAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<List<Advertisment>> call, Throwable t) {
                    }
                });
            }

            @Override
            public void onFailure(Call<AdvertisingResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Reloads page 1 for the current category selection and replaces mPosts. The caller's callback
     * gets onResponse on success, or onFailure when the body is missing or the call fails.
     */
    private void refreshPostsFromAPI(final Callback callback) {

        // The ids are snapshotted before the request, so updateWithConfigChanges compares against
        // what was actually asked for.
        categoryIds = new ArrayList<>();
        for (Taxonomy tax : Storage.getInstance().getTaxonomies()) {
            categoryIds.add(tax.id);
        }

        Call<List<Post>> call = postsCall(1);

        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (response.body() != null) {
                    // Replaces rather than appends, so paging starts over. loadMoreFromAPI will
                    // next ask for page 2 when 10 posts came back.
                    mPosts = response.body();
                    updateDataList();
                    if (callback != null) {
                        callback.onResponse(call, response);
                    }
                } else {
                    Log.e(TAG, "failed to load posts. No Body.");
                    if (callback != null) {
                        // A missing body is reported as a failure with a null Throwable, so
                        // callbacks must not assume t is set.
                        callback.onFailure(call, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                Log.e(TAG, "failed to load posts. " + t.getMessage(), t);
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Fetches headlines with arguments 5 and 1 and replaces mNews. A failure only logs, so the
     * previous headlines stay.
     */
    private void refreshNews() {

        Call<List<Post>> call = RestClient.getWordPressRESTInstance().news(5, 1);

        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (response.body() != null) {
                    // Rebuilding puts the new list at the top of the rows. An empty body yields no
                    // news row at all.
                    mNews = response.body();
                    updateDataList();
                } else {
                    Log.e(TAG, "failed to load news. No Body.");
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                Log.e(TAG, "failed to load news. " + t.getMessage(), t);
            }
        });
    }

    /**
     * Fetches trending posts for the stored user's email and replaces mTrending. A failure only
     * logs and keeps the previous list.
     */
    private void refreshTrending() {
        User u = Storage.getInstance().getUser();
        Call<List<Post>> call = RestClient.getWordPressRESTInstance().trending(u.getEmail());

        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (response.body() != null) {
                    // From now on mTrending is non-null, so updateDataList interleaves trending
                    // cells.
                    mTrending = response.body();
                    updateDataList();
                } else {
                    Log.e(TAG, "failed to load trending. No Body.");
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                Log.e(TAG, "failed to load trending. " + t.getMessage(), t);
            }
        });
    }

    /**
     * Starts a lookup only when none is pending (weatherQueried) and the user allows location
     * tracking. The flag is cleared when a weather request finishes, or when the location
     * permission had to be asked for.
     */
    private void refreshWeather() {

        // Needs a stored user to read the location tracking setting.
        User u = Storage.getInstance().getUser();

        if (!weatherQueried && u.getAllowLocationTracking()) {
            weatherQueried = true;
            setLocationService(mContext);
        }
    }

    /** A page of the posts of categoryIds, or of all posts when there are none. */
    private Call<List<Post>> postsCall(int page) {
        // The ids are joined with commas, so ids 3 and 7 are sent as "3,7".
        if (categoryIds != null && categoryIds.size() > 0) {
            return RestClient.getWordPressRESTInstance().postsFiltered(
                    numberOfPostsPerPage, page, TextUtils.join(",", categoryIds));
        }
        return RestClient.getWordPressRESTInstance().posts(numberOfPostsPerPage, page);
    }

    /**
     * Requests the page after the ones already loaded and appends the result to mPosts. The
     * callback contract matches refreshPostsFromAPI, including a null Throwable when the body is
     * missing.
     */
    public void loadMoreFromAPI(final Callback callback) {

        int page = 1;
        if (mPosts != null) {
            // 10 posts give page 2, 20 give 3, and 25 give 4, past the last page.
            page = ((int) Math.ceil(mPosts.size() / (double) numberOfPostsPerPage)) + 1;
        }

        // The same filter as the first page, so no other category's posts are appended.
        Call<List<Post>> call = postsCall(page);

        call.enqueue(new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {
                if (response.body() != null) {
                    // Appending keeps the earlier rows in order. The rebuild then places ad and
                    // trending cells again over the longer list.
                    mPosts.addAll(response.body());
                    updateDataList();
                    if (callback != null) {
                        callback.onResponse(call, response);
                    }
                } else {
                    Log.e(TAG, "failed to load posts. No Body.");
                    if (callback != null) {
                        callback.onFailure(call, null);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {
                Log.e(TAG, "failed to load posts. " + t.getMessage(), t);
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Inflates one layout per view type, without attaching it to the parent. Type 0, which
     * getItemViewType returns for unrecognised entries, yields a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case ViewHolderTypePost:
                View postView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_post, parent, false);
                holder = new PostViewHolder(postView);
                break;

            case ViewHolderTypeNews:
                View latestView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_latest, parent, false);
                holder = new LatestViewHolder(latestView);
                break;

            case ViewHolderTypeWeather:
                View weatherView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_weather, parent, false);
                holder = new WeatherViewHolder(weatherView);
                break;


            // Ad 0 uses the full ad layout. Ads 1 to 3 share the inline layout.
            case ViewHolderTypeAd0:
                View ad0View = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_ad, parent, false);
                holder = new AdViewHolder0(ad0View);
                break;

            case ViewHolderTypeAd1:
                View ad1View = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_ad_inline, parent, false);
                holder = new AdViewHolder1(ad1View);
                break;

            case ViewHolderTypeAd2:
                View ad2View = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_ad_inline, parent, false);
                holder = new AdViewHolder2(ad2View);
                break;

            case ViewHolderTypeAd3:
                View ad3View = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_ad_inline, parent, false);
                holder = new AdViewHolder3(ad3View);
                break;

            case ViewHolderTypeTrending:
                View trendingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_trending, parent, false);
                holder = new TrendingViewHolder(trendingView);
                break;

            case ViewHolderTypeSearch:
                View searchView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_feed_list_search, parent, false);
                holder = new SearchViewHolder(searchView);
                break;

            default:
                holder = null;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
        // Dispatches on the exact holder class. The holder was created for the type
        // getItemViewType gave this position, so the mDataList entry here has the matching kind.
        if (baseHolder.getClass().equals(TrendingViewHolder.class)) {
            // A trending tag such as "trending2". substring(8) skips the eight letters of
            // "trending" and parses 2.
            String value = (String) mDataList.get(position);

            int trendingIndex = Integer.parseInt(value.substring(8));
            // Clamps to the last trending post. With three trending posts, the tag "trending5"
            // binds post 2.
            if (trendingIndex >= mTrending.size()) {
                trendingIndex = mTrending.size() - 1;
            }

            final Post post = mTrending.get(trendingIndex);

            final TrendingViewHolder holder = (TrendingViewHolder) baseHolder;

            holder.mItem = post;
            // fromHtml decodes entities and drops markup from the rendered title, and toString
            // keeps only the plain text.
            holder.mTitleView.setText(Html.fromHtml(post.getTitle().getRendered()).toString());

            // A recycled row first drops the previous post's image, and its request with it.
            holder.mFeatureImageView.setImageUrl(null, mImageLoader);
            if (post.getEmbedded() != null && post.getEmbedded().getFeaturedmedia() != null
                    && post.getEmbedded().getFeaturedmedia().size() > 0) {
                String url = post.getEmbedded().getFeaturedmedia().get(0).getSourceUrl();
                if (url != null) {
                    holder.mFeatureImageView.setDefaultImageResId(R.drawable.feature_placeholder);
                    holder.mFeatureImageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
                    holder.mFeatureImageView.setImageUrl(url, mImageLoader);
                }
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    if (null != mListener) {
                        mListener.onPostInteraction(holder.mItem);


                        // Analytics is started with the current context before the view is tracked
                        // as "trending/" followed by the raw rendered title.
                        Analytics.Start(mContext);
                        Analytics.trackView("trending/" + holder.mItem.getTitle().getRendered());
                    }
                }
            });
        } else if (baseHolder.getClass().equals(AdViewHolder0.class)) {

            // Each ad holder loads one fixed index, here 0, only when the list is long enough.
            // With no ads nothing is loaded into the widget.
            if (advertisments != null && advertisments.size() > 0) {
                AdViewHolder0 holder = (AdViewHolder0) baseHolder;
                holder.mAdvert.loadAdvertisment(advertisments.get(0));
            }

        } else if (baseHolder.getClass().equals(AdViewHolder1.class)) {

            // Ad holder 1 reads index 1, so it needs at least two ads.
            if (advertisments != null && advertisments.size() > 1) {
                AdViewHolder1 holder = (AdViewHolder1) baseHolder;
                holder.mAdvert.loadAdvertisment(advertisments.get(1));
            }

        } else if (baseHolder.getClass().equals(AdViewHolder2.class)) {

            // Ad holder 2 reads index 2, so it needs at least three ads.
            if (advertisments != null && advertisments.size() > 2) {
                AdViewHolder2 holder = (AdViewHolder2) baseHolder;
                holder.mAdvert.loadAdvertisment(advertisments.get(2));
            }

        } else if (baseHolder.getClass().equals(AdViewHolder3.class)) {

            // Ad holder 3 reads index 3, so it needs at least four ads.
            if (advertisments != null && advertisments.size() > 3) {
                AdViewHolder3 holder = (AdViewHolder3) baseHolder;
                holder.mAdvert.loadAdvertisment(advertisments.get(3));
            }

        } else if (baseHolder.getClass().equals(SearchViewHolder.class)) {

            final SearchViewHolder holder = (SearchViewHolder) baseHolder;

            // The search row shows no data. Binding only wires the tap to the search listener.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mSearchListener) {
                        mSearchListener.onShowSearch();
                    }
                }
            });
        } else if (baseHolder.getClass().equals(LatestViewHolder.class)) {

            final LatestViewHolder holder = (LatestViewHolder) baseHolder;

            // Four headline slots. Slots 2 to 4 get null when news is shorter, which hides their
            // wrappers. Slot 1 is passed the first post, and this row exists only when mNews is
            // non-empty.
            holder.setItem1(mNews.size() > 0 ? mNews.get(0) : null);
            holder.setItem2(mNews.size() > 1 ? mNews.get(1) : null);
            holder.setItem3(mNews.size() > 2 ? mNews.get(2) : null);
            holder.setItem4(mNews.size() > 3 ? mNews.get(3) : null);

            // The updated line is formatted from the time of binding, using the pattern from
            // string resources.
            SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.feed_weather_updated_dateformat));
            holder.mUpdatedView.setText(formatter.format(new Date()));

        } else if (baseHolder.getClass().equals(WeatherViewHolder.class)) {
            WeatherViewHolder holder = (WeatherViewHolder) baseHolder;

            // This row exists only while mWeather is set, because updateDataList adds it only
            // then. The current observation fills the header lines.
            holder.mLocationTextView.setText(mContext.getString(R.string.weather_header_location_normal_with_city, mWeather.currentObservation.displayLocation.full));
            holder.mTemperatureTextView.setText(mContext.getString(R.string.weather_temperature_with_degrees_celcius_format, mWeather.currentObservation.tempC));
            holder.mFeelsLikeTextView.setText(mContext.getString(R.string.weather_temperature_feels_like_with_degrees_celcius_format, mWeather.currentObservation.feelslikeC));

            String url = mWeather.currentObservation.iconUrl;
            // Each icon is requested through the loader with placeholder and error drawables, and
            // its URL is also handed to the NetworkImageView.
            mImageLoader.get(url, ImageLoader.getImageListener(
                    holder.mConditionsImageView, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
            holder.mConditionsImageView.setImageUrl(url, mImageLoader);

            holder.mConditionsTextView.setText(mWeather.currentObservation.weather);

            SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.weather_forecast_hourly_timeformat));
            // The three forecast slots show hourly entries 0, 1 and 3. The list needs at least
            // four entries, or get throws IndexOutOfBoundsException.
            HourlyForecast fc = mWeather.hourlyForecast.get(0);
            // The epoch string is in seconds and Date expects milliseconds, so "60" becomes 60000.
            holder.mForecastTimeTextView1.setText(formatter.format(new Date(Long.parseLong(fc.FCTTIME.epoch) * 1000)));
            url = fc.iconUrl;
            mImageLoader.get(url, ImageLoader.getImageListener(
                    holder.mForecastImageView1, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
            holder.mForecastImageView1.setImageUrl(url, mImageLoader);
            // The metric temperature comes as a string and is parsed to a double for the degrees
            // format.
            holder.mForecastConditionsTextView1.setText(mContext.getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc.temp.metric)));

            HourlyForecast fc1 = mWeather.hourlyForecast.get(1);
            holder.mForecastTimeTextView2.setText(formatter.format(new Date(Long.parseLong(fc1.FCTTIME.epoch) * 1000)));
            url = fc1.iconUrl;
            mImageLoader.get(url, ImageLoader.getImageListener(
                    holder.mForecastImageView2, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
            holder.mForecastImageView2.setImageUrl(url, mImageLoader);
            holder.mForecastConditionsTextView2.setText(mContext.getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc1.temp.metric)));

            HourlyForecast fc2 = mWeather.hourlyForecast.get(3);
            holder.mForecastTimeTextView3.setText(formatter.format(new Date(Long.parseLong(fc2.FCTTIME.epoch) * 1000)));
            url = fc2.iconUrl;
            mImageLoader.get(url, ImageLoader.getImageListener(
                    holder.mForecastImageView3, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
            holder.mForecastImageView3.setImageUrl(url, mImageLoader);
            holder.mForecastConditionsTextView3.setText(mContext.getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc2.temp.metric)));

            // Speed and direction fill one wind string, and humidity is shown exactly as received.
            holder.mWindTextView.setText(mContext.getString(R.string.weather_wind_with_speed_and_direction_format, mWeather.currentObservation.windKph, mWeather.currentObservation.windDir));
            holder.mHumidityTextView.setText(mWeather.currentObservation.relativeHumidity);

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // Hands over the cached weather and the fix it came from.
                        mListener.onFeedListWeatherInteraction(mWeather, mLastLocation);
                    }
                }
            });

        } else if (baseHolder.getClass().equals(PostViewHolder.class)) {

            // Post rows hold the Post itself in mDataList.
            final Post post = (Post) mDataList.get(position);

            final PostViewHolder holder = (PostViewHolder) baseHolder;

            holder.mItem = post;

            // A recycled row first drops the previous author's image, and its request with it.
            holder.mAuthorImageView.setImageUrl(null, mImageLoader);
            // The avatar is used only when an embedded author with avatar URLs exists. Otherwise
            // the view stays cleared.
            if (post.getEmbedded() != null && post.getEmbedded().getAuthor() != null
                    && post.getEmbedded().getAuthor().size() > 0
                    && post.getEmbedded().getAuthor().get(0).getAvatarUrls() != null) {
                String url = post.getEmbedded().getAuthor().get(0).getAvatarUrls().get96();
                if (url != null) {
                    // Gravatar avatar URLs get an empty d parameter appended. It is joined with &
                    // when the URL already carries d=blank or another query, and with ? otherwise.
                    if (url.contains("gravatar")) {
                        if (url.contains("d=blank") || url.contains("?")) {
                            url = url + "&d=";
                        } else {
                            url = url + "?d=";
                        }
                    }
                    holder.mAuthorImageView.setDefaultImageResId(R.drawable.feature_placeholder);
                    holder.mAuthorImageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
                    holder.mAuthorImageView.setImageUrl(url, mImageLoader);
                }
            }

            // Builds the byline from the first embedded author's name, then " in " and the first
            // term of the first term group. For example, the name "Name" and the term "Category"
            // give "Name in Category". With neither present the byline is empty.
            String author = "";

            if (post.getEmbedded() != null && post.getEmbedded().getAuthor() != null
                    && post.getEmbedded().getAuthor().size() > 0) {
                author += post.getEmbedded().getAuthor().get(0).getName();
            }

            if (post.getEmbedded() != null && post.getEmbedded().getTerm() != null
                    && post.getEmbedded().getTerm().size() > 0) {

                // The term groups and their first entries are checked separately, because either
                // may be null or empty.
                if (post.getEmbedded().getTerm().get(0) != null && post.getEmbedded().getTerm().get(0).size() > 0) {
                    if (post.getEmbedded().getTerm().get(0).get(0) != null) {
                        author += " in " + post.getEmbedded().getTerm().get(0).get(0).getName();
                    }
                }
            }

            holder.mAuthorView.setText(author);


            SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.feed_post_header_published_dateformat));
            // The published date and the reading time of the rendered body are joined by a bullet
            // character.
            holder.mDateView.setText(formatter.format(post.getDateObject()) + " \u2022 " + Helpers.readingTime(post.getContent().getRendered()));
            holder.mTitleView.setText(Html.fromHtml(post.getTitle().getRendered()).toString());

            // A recycled row first drops the previous post's image, and its request with it.
            holder.mFeatureImageView.setImageUrl(null, mImageLoader);
            if (post.getEmbedded() != null && post.getEmbedded().getFeaturedmedia() != null
                    && post.getEmbedded().getFeaturedmedia().size() > 0) {
                String url = post.getEmbedded().getFeaturedmedia().get(0).getSourceUrl();
                if (url != null) {
                    holder.mFeatureImageView.setDefaultImageResId(R.drawable.feature_placeholder);
                    holder.mFeatureImageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
                    holder.mFeatureImageView.setImageUrl(url, mImageLoader);
                }
            }

            // The excerpt is reduced to plain text the same way as the title.
            holder.mExcerptView.setText(Html.fromHtml(post.getExcerpt().getRendered()).toString());

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    if (null != mListener) {
                        mListener.onPostInteraction(holder.mItem);
                    }
                }
            });

            // A favourite tap is tracked as a ui_action event with the post title before Helpers
            // toggles the state.
            holder.mFavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton b = (ImageButton) v;

                    Analytics.Start(mContext);
                    Analytics.trackEvent("ui_action", "favourite", post.getTitle().getRendered());

                    Helpers.toggleFavouriteState(b, post);
                }
            });

            // The favourite icon is set from the post on every bind, because the holder may have
            // shown another post before.
            Helpers.setInitialFavouriteState(holder.mFavButton, post);

            holder.mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helpers.sharePost(mContext, post);
                }
            });

            // The boolean speakPostBody returns is taken as the new playing state for this row's
            // button.
            holder.mSpeechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateSpeechIndicator(SpeechController.getInstance().speakPostBody(
                            post
                    ), holder.mSpeechButton);
                }
            });

            // Each bind shows the current playback state for this post, so a recycled button does
            // not keep another post's icon.
            updateSpeechIndicator(SpeechController.getInstance().isPlaying(
                    post
            ), holder.mSpeechButton);

        }
    }

    /**
     * Tracks the playing button. When a different button starts playing, the previously tracked
     * one is first reset to the idle icon; a button that is not playing just shows the idle icon.
     */
    private void updateSpeechIndicator(Boolean playing, ImageButton button) {
        // Example: button A is playing and button B is tapped and starts playing. A is reset to
        // idle and B becomes the tracked button. When A stops itself it shows idle, and the
        // tracked button is left unchanged.
        if (playing && mPreviousSpeechButton != null && !mPreviousSpeechButton.equals(button)) {
            mPreviousSpeechButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.speech));
        }

        if (playing) {
            mPreviousSpeechButton = button;
            button.setImageDrawable(mContext.getResources().getDrawable(R.drawable.speech_playing));
        } else {
            button.setImageDrawable(mContext.getResources().getDrawable(R.drawable.speech));
        }
    }


    /**
     * Rebuilds the rows from the current fields and then notifies the view.
     */
    private void updateDataList() {
        // Without posts the list is cleared; otherwise the posts are
        // interleaved with ad, news, weather, search and trending cells.
        if (mPosts.size() == 0) {
            // A new empty list replaces the old one, so news, weather and the other cells
            // disappear along with the posts.
            mDataList = new ArrayList<>();
            notifyDataSetChanged();


        } else {

            // Clears in place, then restarts from all posts, so each rebuild places every cell
            // anew.
            mDataList.removeAll(mDataList);
            mDataList.addAll(mPosts);

            // Positions refer to the list as it stands at each insert. Traced with 12 posts p0 to
            // p11: ad1 goes before p4, ad2 goes before p8, and ad3 is skipped because the size is
            // only 14.
            if (mDataList.size() > 4) {
                mDataList.add(4, "ad1");
            }
            if (mDataList.size() > 9) {
                mDataList.add(9, "ad2");
            }
            if (mDataList.size() > 14) {
                mDataList.add(14, "ad3");
            }

            // ad4 is inserted last among the ads, at index 2, so the 12 posts become p0 p1 ad4 p2
            // p3 ad1 p4 to p7 ad2 p8 to p11.
            if (mDataList.size() > 2) {
                mDataList.add(2, "ad4");
            }

            if (mNews.size() > 0) {
                // The list object itself is inserted as one row. getItemViewType finds it again by
                // equality with mNews.
                mDataList.add(0, mNews);
            }

            if (mWeather != null) {
                // Weather goes right after the news row, or at index 0 when there is no news
                // because indexOf returns -1. ad5 is inserted first, so weather ends up before it.
                mDataList.add(Math.max(0, mDataList.indexOf(mNews) + 1), "ad5");
                mDataList.add(Math.max(0, mDataList.indexOf(mNews) + 1), mWeather);

            }
            // After these two inserts the 12-post example reads search, ad0, news, weather, ad5,
            // p0, p1, ad4, and so on, 20 rows in all.
            mDataList.add(0, "ad0");
            mDataList.add(0, "search");

            if (mTrending != null) {
                int trendingCount = 0;
                int kTrendingCellInsertFrequency = 5;

                int size = mDataList.size();

                // The loop bound is the size before any trending insert. Every fifth original row
                // adds a cell at i plus the cells already added. In the 20-row example, trending0
                // lands at 5, trending1 at 11 and trending2 at 17, up to the number of trending
                // posts.
                for (int i = 0; i < size; i++) {
                    if (i > 0 && trendingCount < mTrending.size() && (i % kTrendingCellInsertFrequency == 0)) {

                        mDataList.add(i + trendingCount, "trending" + trendingCount);

                        trendingCount++;
                    }
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * The count is exactly the rebuilt row list, including every tag row.
     */
    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Returns the ViewHolderType values. Only an exact Post class counts as a post cell. A cell
     * matching nothing yields 0.
     */
    @Override
    public int getItemViewType(int position) {

        int type = 0;

        if (mDataList.get(position).getClass().equals(Post.class)) {
            type = ViewHolderTypePost;

        } else if (mNews != null && mDataList.get(position).equals(mNews)) {
            type = ViewHolderTypeNews;

        } else if (mWeather != null && mDataList.get(position).equals(mWeather)) {
            type = ViewHolderTypeWeather;

        } else {

            // Strings other than the recognised tags, and any entry of another class, keep type 0.
            if (mDataList.get(position) instanceof String) {
                String value = (String) mDataList.get(position);

                // The suffix after "ad" must be an integer or parseInt throws. 1, 2 and 3 get
                // their own types. Every other number (ad0, ad4, ad5) falls to ad 0's type, so all
                // three of those cells show advertisments.get(0).
                if (value.startsWith("ad")) {
                    int index = Integer.parseInt(value.substring(2));
                    switch (index) {
                        case 1:
                            type = ViewHolderTypeAd1;
                            break;
                        case 2:
                            type = ViewHolderTypeAd2;
                            break;
                        case 3:
                            type = ViewHolderTypeAd3;
                            break;
                        default:
                            type = ViewHolderTypeAd0;
                            break;
                    }
                } else if (value.startsWith("trending")) {
                    // The suffix must parse as an integer, otherwise parseInt throws. The trending
                    // position itself is read again in onBindViewHolder.
                    int index = Integer.parseInt(value.substring(8));
                    type = ViewHolderTypeTrending;
                } else if (value.equalsIgnoreCase("search")) {
                    // The search tag is matched without regard to case.
                    type = ViewHolderTypeSearch;
                }
            }


        }

        return type;
    }

    /**
     * Weather and news are refreshed on every call. Posts reload when the stored taxonomies differ
     * from categoryIds: one was removed (fewer stored) or added (an id missing) since the last
     * query. Before the first posts query categoryIds is null and posts are left alone.
     */
    public void updateWithConfigChanges() {
        // Both calls run first, regardless of the category check that follows.
        refreshWeather();
        refreshNews();

        // We only care to refresh the post list
        // IF the categories are different to when they were queried.

        if (categoryIds != null) {

            // A different count means a taxonomy was added or removed. For example, 3 stored
            // against 4 in the snapshot triggers one reload, and the id loop is skipped.
            if (Storage.getInstance().getTaxonomies().size() != categoryIds.size()) {
                refreshPostsFromAPI(null);
                return;
            }

            // Loop over the stored taxonomies.
            for (Taxonomy t : Storage.getInstance().getTaxonomies()) {

                // And check if the stored catoegory ids contain the taxonomy.
                // If they don't we need to refresh the post list.
                if (!categoryIds.contains(t.id)) {
                    // The loop breaks after the first missing id, so one change causes one reload.
                    refreshPostsFromAPI(null);
                    break;
                }
            }
        }
    }

    /**
     * Holds the ad widget found under R.id.advert. The four ad holder classes have the same shape,
     * and only their class identity decides which ad index onBindViewHolder loads.
     */
    public class AdViewHolder0 extends RecyclerView.ViewHolder {
        public final View mView;
        public final OpenXWebViewWidget mAdvert;

        public AdViewHolder0(View view) {
            super(view);
            mView = view;
            mAdvert = (OpenXWebViewWidget) view.findViewById(R.id.advert);
        }
    }

    /**
     * Inline layout. onBindViewHolder loads the ad at index 1 into it.
     */
    public class AdViewHolder1 extends RecyclerView.ViewHolder {
        public final View mView;
        public final OpenXWebViewWidget mAdvert;

        public AdViewHolder1(View view) {
            super(view);
            mView = view;
            mAdvert = (OpenXWebViewWidget) view.findViewById(R.id.advert);
        }
    }

    /**
     * Inline layout. onBindViewHolder loads the ad at index 2 into it.
     */
    public class AdViewHolder2 extends RecyclerView.ViewHolder {
        public final View mView;
        public final OpenXWebViewWidget mAdvert;

        public AdViewHolder2(View view) {
            super(view);
            mView = view;
            mAdvert = (OpenXWebViewWidget) view.findViewById(R.id.advert);
        }
    }

    /**
     * Inline layout. onBindViewHolder loads the ad at index 3 into it.
     */
    public class AdViewHolder3 extends RecyclerView.ViewHolder {
        public final View mView;
        public final OpenXWebViewWidget mAdvert;

        public AdViewHolder3(View view) {
            super(view);
            mView = view;
            mAdvert = (OpenXWebViewWidget) view.findViewById(R.id.advert);
        }
    }

    /**
     * Keeps only the root view, which receives the tap that opens search.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public SearchViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

    /**
     * Looks up every weather view once at creation. The three forecast slots take hourly entries
     * 0, 1 and 3 in onBindViewHolder.
     */
    public class WeatherViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mLocationTextView;
        public final TextView mTemperatureTextView;
        public final TextView mFeelsLikeTextView;
        public final NetworkImageView mConditionsImageView;
        public final TextView mConditionsTextView;

        public final TextView mForecastTimeTextView1;
        public final NetworkImageView mForecastImageView1;
        public final TextView mForecastConditionsTextView1;

        public final TextView mForecastTimeTextView2;
        public final NetworkImageView mForecastImageView2;
        public final TextView mForecastConditionsTextView2;

        public final TextView mForecastTimeTextView3;
        public final NetworkImageView mForecastImageView3;
        public final TextView mForecastConditionsTextView3;

        public final TextView mWindTextView;
        public final TextView mHumidityTextView;

        public WeatherViewHolder(View view) {
            super(view);
            mView = view;
            mLocationTextView = (TextView) view.findViewById(R.id.location_textview);
            mTemperatureTextView = (TextView) view.findViewById(R.id.temperature_textview);
            mFeelsLikeTextView = (TextView) view.findViewById(R.id.feelslike_textview);
            mConditionsImageView = (NetworkImageView) view.findViewById(R.id.consitions_imageview);
            mConditionsTextView = (TextView) view.findViewById(R.id.consitions_textview);

            mForecastTimeTextView1 = (TextView) view.findViewById(R.id.forecast_time_textview1);
            mForecastImageView1 = (NetworkImageView) view.findViewById(R.id.forecast_imageview1);
            mForecastConditionsTextView1 = (TextView) view.findViewById(R.id.forecast_temperature_textview1);

            mForecastTimeTextView2 = (TextView) view.findViewById(R.id.forecast_time_textview2);
            mForecastImageView2 = (NetworkImageView) view.findViewById(R.id.forecast_imageview2);
            mForecastConditionsTextView2 = (TextView) view.findViewById(R.id.forecast_temperature_textview2);

            mForecastTimeTextView3 = (TextView) view.findViewById(R.id.forecast_time_textview3);
            mForecastImageView3 = (NetworkImageView) view.findViewById(R.id.forecast_imageview3);
            mForecastConditionsTextView3 = (TextView) view.findViewById(R.id.forecast_temperature_textview3);

            mWindTextView = (TextView) view.findViewById(R.id.wind_value_textview);
            mHumidityTextView = (TextView) view.findViewById(R.id.humidity_value_textview);
        }
    }

    /**
     * Four headline slots. Each has a wrapper, used to hide it, and a title view whose tap opens
     * that slot's post.
     */
    public class LatestViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout mWrapper1;
        public final LinearLayout mWrapper2;
        public final LinearLayout mWrapper3;
        public final LinearLayout mWrapper4;
        public final TextView mUpdatedView;
        public final TextView mTitleView1;
        public final TextView mTitleView2;
        public final TextView mTitleView3;
        public final TextView mTitleView4;
        /**
         * The posts last bound to the slots, kept alongside the captured posts used by the tap
         * listeners.
         */
        public Post mItem1;
        public Post mItem2;
        public Post mItem3;
        public Post mItem4;

        public LatestViewHolder(View view) {
            super(view);
            mView = view;

            mWrapper1 = (LinearLayout) view.findViewById(R.id.headline_wrapper_1);
            mTitleView1 = (TextView) view.findViewById(R.id.headline_textview_1);

            mWrapper2 = (LinearLayout) view.findViewById(R.id.headline_wrapper_2);
            mTitleView2 = (TextView) view.findViewById(R.id.headline_textview_2);

            mWrapper3 = (LinearLayout) view.findViewById(R.id.headline_wrapper_3);
            mTitleView3 = (TextView) view.findViewById(R.id.headline_textview_3);

            mWrapper4 = (LinearLayout) view.findViewById(R.id.headline_wrapper_4);
            mTitleView4 = (TextView) view.findViewById(R.id.headline_textview_4);

            mUpdatedView = (TextView) view.findViewById(R.id.updated_textview);
        }

        /**
         * Slot 1 is never hidden and reads item's title with no null check, so it needs a post.
         */
        public void setItem1(final Post item) {
            mItem1 = item;
            mTitleView1.setText(Html.fromHtml(item.getTitle().getRendered()).toString());
            mTitleView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPostInteraction(item);
                    }
                }
            });
        }

        /**
         * A null post hides the wrapper. A post shows the wrapper again, which matters for a
         * recycled row, and wires the tap to that post.
         */
        public void setItem2(final Post item) {
            mItem2 = item;

            if (mItem2 != null) {
                mWrapper2.setVisibility(View.VISIBLE);
                mTitleView2.setText(Html.fromHtml(item.getTitle().getRendered()).toString());
                mTitleView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onPostInteraction(item);
                        }
                    }
                });

            } else {
                mWrapper2.setVisibility(View.GONE);
            }
        }

        /**
         * Same rule as slot 2: null hides the wrapper, and a post shows it and wires its tap.
         */
        public void setItem3(final Post item) {
            mItem3 = item;

            if (mItem3 != null) {
                mWrapper3.setVisibility(View.VISIBLE);
                mTitleView3.setText(Html.fromHtml(item.getTitle().getRendered()).toString());
                mTitleView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onPostInteraction(item);
                        }
                    }
                });
            } else {
                mWrapper3.setVisibility(View.GONE);
            }
        }

        /**
         * Same rule as slots 2 and 3, for the fourth headline.
         */
        public void setItem4(final Post item) {
            mItem4 = item;

            if (mItem4 != null) {
                mWrapper4.setVisibility(View.VISIBLE);
                mTitleView4.setText(Html.fromHtml(item.getTitle().getRendered()).toString());
                mTitleView4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onPostInteraction(item);
                        }
                    }
                });
            } else {
                mWrapper4.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One trending post: its plain-text title and featured image. The whole row opens the post.
     */
    public class TrendingViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;
        public final NetworkImageView mFeatureImageView;
        /**
         * Set on each bind. The tap handler reads it, not the post captured at bind time.
         */
        public Post mItem;

        public TrendingViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = (TextView) view.findViewById(R.id.title);
            mFeatureImageView = (NetworkImageView) view.findViewById(R.id.featured_image);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Looks up every view of a post row once. The buttons get new listeners on each bind, bound to
     * the post of that bind.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDateView;
        public final TextView mAuthorView;
        public final TextView mTitleView;
        public final TextView mExcerptView;
        public final NetworkImageView mFeatureImageView;
        public final NetworkImageView mAuthorImageView;
        public final ImageButton mFavButton;
        public final ImageButton mShareButton;
        public final ImageButton mSpeechButton;
        /**
         * Set on each bind. The row tap passes it to the listener.
         */
        public Post mItem;

        public PostViewHolder(View view) {
            super(view);
            mView = view;
            mAuthorImageView = (NetworkImageView) view.findViewById(R.id.author_image);
            mAuthorView = (TextView) view.findViewById(R.id.author_and_categories);
            mDateView = (TextView) view.findViewById(R.id.date_and_readtime);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mExcerptView = (TextView) view.findViewById(R.id.excerpt);
            mFeatureImageView = (NetworkImageView) view.findViewById(R.id.featured_image);
            mFavButton = (ImageButton) view.findViewById(R.id.fav_button);
            mShareButton = (ImageButton) view.findViewById(R.id.share_button);
            mSpeechButton = (ImageButton) view.findViewById(R.id.speech_button);
        }

        /**
         * Adds the excerpt text to the default description, which helps in logs.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + mExcerptView.getText() + "'";
        }
    }
}
