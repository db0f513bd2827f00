/*
 * Shows the user's saved posts in three lists, one with every favourite and one each for articles
 * and podcasts, between two ad slots. onResume and un-hiding call resetFromServer, which asks
 * Helpers to reload favourites from the server, redraws at once from what Helpers already returns,
 * and redraws again when the reload replies. Each redraw runs through reloadAdapters into
 * parseFavourites, which splits the favourites by category, builds fresh adapters and rewires the
 * two "see all" buttons to open SavedListActivity with the matching subset as JSON. onCreateView
 * must run first, because parseFavourites writes into the views it looks up. Item taps are passed
 * to the hosting activity, which onAttach requires to implement the listener interface.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.cjj.MaterialRefreshLayout;
import com.google.gson.Gson;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.wpapiapp.AdvertisingResponse;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wprestapi.Post;
import com.galtato.CirclePageIndicator;
import com.galtato.OpenXWebViewWidget;

import java.util.ArrayList;
import java.util.List;

import mobi.obtelio.widget.adapterview.listview.ListView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SavedArticlesFragment extends Fragment {

    /**
     * Ad slots that refreshAds fills with the first and second entries of the ad list.
     */
    private OpenXWebViewWidget mTopAd, mBottomAd;
    /**
     * Holds the last ad list received; each reply overwrites it, even when the body is null.
     */
    private List<Advertisment> advertisments;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    /**
     * The three adapters are replaced on every parseFavourites call; the click listeners read
     * these fields at tap time, so they always use the newest adapter.
     */
    private SavedArticlesRecyclerViewAdapter mBannerAdapter;
    private SavedArticlesRecyclerViewAdapter mPodcastsAdapter;
    private SavedArticlesRecyclerViewAdapter mPostsAdapter;
    /**
     * Set in onAttach from the hosting context and cleared in onDetach.
     */
    private OnSavedArticlesFragmentInteractionListener mListener;

    private ListView mastheadView;
    private ListView postsView;
    private ListView podcastsView;
    private Button allArticles;
    private Button allPodcasts;
    private CirclePageIndicator indicator;

    public SavedArticlesFragment() {
        // Required empty public constructor
    }

    /**
     * Its visibility follows whether any favourites exist: hidden when the list is empty.
     */
    private ImageView mHelpImage;

    /**
     * Called from onCreateView only after both ad views are found, because the nested callbacks
     * write straight into them.
     */
    private void refreshAds() {
        Call<AdvertisingResponse> call = RestClient.getWordPressRESTInstance().advertising(4);
        call.enqueue(new Callback<AdvertisingResponse>() {

            @Override
            public void onResponse(Call<AdvertisingResponse> call, Response<AdvertisingResponse> response) {
                // Ads load in two hops: the first reply's url field is the address of the actual
                // ad list. Both failure callbacks do nothing, so a failed request leaves the ad
                // slots as they were; so does an error status, which gives no body.
                if (response.body() == null) return;
                Call<List<Advertisment>> adcall = RestClient.getWordPressRESTInstance().getAds(response.body().url);
                adcall.enqueue(new Callback<List<Advertisment>>() {
                    @Override
                    public void onResponse(Call<List<Advertisment>> call, Response<List<Advertisment>> response) {
                        advertisments = response.body();
                        if (advertisments == null) return;

                        // With one ad only the top slot changes, with none neither does; entries
                        // after the second are ignored.
                        if (advertisments.size() > 0) {
                            mTopAd.loadAdvertisment(advertisments.get(0));
                        }
                        if (advertisments.size() > 1) {
                            mBottomAd.loadAdvertisment(advertisments.get(1));
                        }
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
     * Draws twice: once right away with the current favourites and once more after the server
     * reload answers, provided the fragment is still attached.
     */
    public void resetFromServer() {
        Helpers.reloadFavourites(getContext(), new Callback<List<Post>>() {
            @Override
            public void onResponse(Call<List<Post>> call, Response<List<Post>> response) {



                // The reply can arrive after the fragment has left its activity; redrawing then
                // would need a context and views it no longer has.
                if (getActivity() == null)
                {
                    return;
                }
                // Any exception from the redraw is logged here instead of being thrown out of the
                // network callback.
                try {
                    reloadAdapters();
                }
                catch (Exception e)
                {
                        Log.e("SavedArticles", "Error resetting favs", e);
                }
            }

            @Override
            public void onFailure(Call<List<Post>> call, Throwable t) {

            }
        });
        // Draws now with what Helpers.getFavourites returns, without waiting for the reload reply
        // above.
        reloadAdapters();
    }

    /**
     * Does nothing until onCreateView has set mastheadView, since parseFavourites needs all the
     * views found there.
     */
    public void reloadAdapters() {
        if (mastheadView != null) {
            // getFavourites returns the current list and also takes a callback; when that callback
            // answers, the list is read again with no callback and parsed again, so the lists can
            // be rebuilt more than once.
            ArrayList<Post> favs = Helpers.getFavourites(getContext(), new Callback<List<Post>>() {
                @Override
                public void onResponse(Call<List<Post>> call, final Response<List<Post>> response) {
                    parseFavourites(Helpers.getFavourites(getContext(),null));

                }

                @Override
                public void onFailure(Call<List<Post>> call, Throwable t) {

                }
            });

            parseFavourites(favs);
        }
    }

    /**
     * Splits favourites into articles and podcasts, builds new adapters for all three lists and
     * rebinds the "see all" buttons to this split.
     */
    public void parseFavourites(ArrayList<Post> favs)
    {
        // A null list is treated as empty, so the lists are still cleared and the help image
        // hidden.
        if (favs == null) {
            favs = new ArrayList<>();
        }

        final ArrayList<Post> posts = new ArrayList<Post>();
        final ArrayList<Post> podcasts = new ArrayList<Post>();

        // Posts in any of these categories are podcasts
        for (Post p : favs)
        {
            // One matching category is enough: a post whose categories are [5, 1459] goes to
            // podcasts, one with only [5] goes to posts, and each post lands in exactly one of the
            // two lists.
            if (
                p.getCategories().contains(1437) ||
                p.getCategories().contains(1459) ||
                p.getCategories().contains(2037) ||
                p.getCategories().contains(2553) ||
                p.getCategories().contains(1787) ||
                p.getCategories().contains(1460) ||
                p.getCategories().contains(2237) ||
                p.getCategories().contains(1405) ||
                p.getCategories().contains(1438) ||
                p.getCategories().contains(2363)
                    ) {
                podcasts.add(p);
            }
            else {
                posts.add(p);
            }
        }

        // The masthead list gets every favourite, articles and podcasts alike, not just one kind.
        mBannerAdapter =  new SavedArticlesRecyclerViewAdapter(getContext(), R.layout.fragment_saved_article_masthead, favs);

        if (favs.size() == 0) {
            mHelpImage.setVisibility(View.GONE);
        }
        else {
            mHelpImage.setVisibility(View.VISIBLE);
        }

        mPostsAdapter = new SavedArticlesRecyclerViewAdapter(getContext(), R.layout.fragment_saved_article_post, posts);
        mPodcastsAdapter = new SavedArticlesRecyclerViewAdapter(getContext(), R.layout.fragment_saved_article_post, podcasts);

        mastheadView.setAdapter(mBannerAdapter);
        postsView.setAdapter(mPostsAdapter);
        podcastsView.setAdapter(mPodcastsAdapter);


        // The listeners are replaced on each parse and capture this call's posts and podcasts
        // lists, so a tap sends the split from the latest redraw.
        allArticles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SavedListActivity.class);
                Gson gson = new Gson();

                i.putExtra("type", SavedListActivity.ARTICLES);
                // The subset travels as JSON; SavedListActivity parses it back into Post objects
                // and uses "type" only to pick its title.
                i.putExtra("postsJSON", gson.toJson(posts));
                startActivity(i);
            }
        });

        allPodcasts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SavedListActivity.class);
                Gson gson = new Gson();

                i.putExtra("type", SavedListActivity.PODCASTS);
                i.putExtra("postsJSON", gson.toJson(podcasts));
                startActivity(i);
            }
        });

        // The adapters were set on the views just above, so this only triggers the first draw of
        // their rows.
        mBannerAdapter.notifyDataSetChanged();
        mPodcastsAdapter.notifyDataSetChanged();
        mPostsAdapter.notifyDataSetChanged();

        // Set again from a fresh getFavourites read rather than from favs, so the final visibility
        // follows what that call returns at this moment.
        mHelpImage.setVisibility(Helpers.getFavourites(getContext(), null).size() == 0 ? View.GONE : View.VISIBLE);
    }


    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment SavedArticlesFragment.
     */
    public static SavedArticlesFragment newInstance() {
        // The arguments bundle is empty; nothing in this fragment reads from it.
        SavedArticlesFragment fragment = new SavedArticlesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_saved_article, container, false);


        mHelpImage = (ImageView) view.findViewById(R.id.help_image);

        mastheadView = (ListView) view.findViewById(R.id.masthead_list_view);
        indicator = (CirclePageIndicator) view.findViewById(R.id.masthead_indicator);
        // The masthead page indicator is always hidden here.
        indicator.setVisibility(View.GONE);
        postsView = (ListView) view.findViewById(R.id.artciles_list_view);
        podcastsView = (ListView) view.findViewById(R.id.podcasts_list_view);
        allArticles = (Button) view.findViewById(R.id.see_all_articles);
        allPodcasts = (Button) view.findViewById(R.id.see_all_podcasts);

        // Each list passes the tapped Post to the host activity, taken from whichever adapter the
        // field holds when the tap happens.
        mastheadView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListener.onPostInteraction(mBannerAdapter.getItem(i));
            }
        });

        postsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListener.onPostInteraction(mPostsAdapter.getItem(i));
            }
        });
        podcastsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListener.onPostInteraction(mPodcastsAdapter.getItem(i));
            }
        });


        mTopAd = (OpenXWebViewWidget) view.findViewById(R.id.advert_top);
        mBottomAd = (OpenXWebViewWidget) view.findViewById(R.id.advert_bottom);

        // Ads are requested on every view creation, once both ad views exist.
        refreshAds();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface fails at attach time with a
        // RuntimeException naming the context.
        if (context instanceof OnSavedArticlesFragmentInteractionListener) {
            mListener = (OnSavedArticlesFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSavedArticlesFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favourites are reloaded on every resume, so changes made elsewhere show up on return.
        resetFromServer();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again after being hidden does not get onResume, so becoming visible
        // triggers the same reload.
        if (hidden == false) {
            resetFromServer();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSavedArticlesFragmentInteractionListener {
        MainActivity mainActivity();

        void onPostInteraction(Post post);
    }


    /**
     * NetworkImageView that clips its bitmap to a rectangle with rounded corners of mCornerRadius.
     */
    public class RoundedImageView extends NetworkImageView {
        /**
         * Radius in canvas pixels, not dp; a value of zero or below turns rounding off and draws
         * normally.
         */
        private float mCornerRadius = 10;

        public RoundedImageView(Context context) {
            super(context);
        }

        public RoundedImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable myDrawable = getDrawable();

            // Only a BitmapDrawable is rounded, because the mask is drawn with that drawable's own
            // Paint; any other drawable draws square.
            if (myDrawable != null && myDrawable instanceof BitmapDrawable
                    && mCornerRadius > 0.0f) {
                final Paint paint = ((BitmapDrawable) myDrawable).getPaint();

                // Get the bounds for this drawable
                final Rect bounds = myDrawable.getBounds();
                // Copies the drawable bounds so mapping through the image matrix below does not
                // change the drawable itself.
                final RectF rect = new RectF(bounds);

                // Need to scale our matrix to the same size as our drawable
                // since this may be different size than
                // the View that we are drawn in
                final Matrix matrix = getImageMatrix();
                // The rectangle is mapped through the image matrix so the mask, and the layer it
                // bounds, line up with where the bitmap is actually drawn.
                matrix.mapRect(rect);

                // Also save the current canvas layer to return to later
                final int saved = canvas.saveLayer(rect, null,
                        Canvas.MATRIX_SAVE_FLAG
                                | Canvas.CLIP_SAVE_FLAG
                                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

                // Set antialias to true to reduce the jaggies
                paint.setAntiAlias(true);

                // Clear the canvas to be transparent
                canvas.drawARGB(0, 0, 0, 0);

                // Now draw the rounded rectangle to serve as the mask
                paint.setColor(Color.BLACK);
                // The rounded rectangle drawn into the empty layer marks the only area where the
                // bitmap will stay visible.
                canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, paint);

                // Finally use a transparency mask to draw the original bitmap
                final Xfermode oldXfermode = paint.getXfermode();
                // SRC_IN keeps the bitmap's pixels only where the mask was drawn; the separate
                // layer keeps this from touching whatever is already on the canvas under the view.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                // Draw the bitmap
                super.onDraw(canvas);

                //Undo the transparency mask
                paint.setXfermode(oldXfermode);

                // Return the canvas to its previous state
                canvas.restoreToCount(saved);
            } else {
                // No rounding applies, so the image draws as usual.
                super.onDraw(canvas);
            }
        }
    }
}
