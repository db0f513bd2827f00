/*
 * Turns each saved Post into a row from the layout resource passed in, filling its title and its
 * first featured image through the shared Volley image loader. The masthead layout gets an image
 * and title at full screen width and 150 dp high; any other layout gets a row a fixed fraction of
 * the screen width. Rows are reused through convertView, so each call resets the image before
 * loading.
 */
package com.welnotec.app1100;

import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welnotec.app1100.api.CustomVolleyRequestQueue;
import com.welnotec.app1100.api.wprestapi.Post;

import java.util.List;

public class SavedArticlesRecyclerViewAdapter extends ArrayAdapter<Post>  {

    private static final String TAG = SavedArticlesRecyclerViewAdapter.class.getSimpleName();
    /**
     * Position of the most recent getView call, returned by getLastPosition.
     */
    private int mLastPosition;
    private ImageLoader mImageLoader;
    private int mResource;

    public SavedArticlesRecyclerViewAdapter(Context context, int resource, List<Post> objects) {
        super(context, resource,objects);

        // The image loader comes from the app-wide request queue, so all adapters share its cache.
        mImageLoader = CustomVolleyRequestQueue.getInstance(context).getImageLoader();
        mResource = resource;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mLastPosition = position;

        // A recycled row is reused as is; only a missing one is inflated, without attaching it to
        // the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }

        if (getCount() != 0) {
            Post post = getItem(position);

            NetworkImageView imageView = (NetworkImageView) convertView.findViewById(R.id.banner);
            TextView titleView = (TextView) convertView.findViewById(R.id.title);


            // Html.fromHtml turns the rendered title into plain text, so "Tom &amp; Jerry" shows
            // as "Tom & Jerry".
            titleView.setText(Html.fromHtml(post.getTitle().getRendered()).toString());

            // A reused row first drops the previous post's image, and its request with it.
            imageView.setImageUrl(null, mImageLoader);
            // Only the first featured media item counts; a post without one, or whose URL is null,
            // keeps the cleared image.
            if (post.getEmbedded() != null && post.getEmbedded().getFeaturedmedia() != null && post.getEmbedded().getFeaturedmedia().size() > 0) {
                String url = post.getEmbedded().getFeaturedmedia().get(0).getSourceUrl();
                if (url != null) {
                    // The placeholder shows while loading and the system alert icon if the load
                    // fails.
                    imageView.setDefaultImageResId(R.drawable.feature_placeholder);
                    imageView.setErrorImageResId(android.R.drawable.ic_dialog_alert);
                    imageView.setImageUrl(url, mImageLoader);
                }
            }


            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            if (mResource == R.layout.fragment_saved_article_masthead) {
                // The height is 150 dp converted to pixels: at density 2.0 that is 300 px. Image
                // and title share the same size, so the title overlays the image.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int)(150 * metrics.density));
                imageView.setLayoutParams(params);
                titleView.setLayoutParams(params);
            }
            else
            {
                // The row is the screen width divided by 3.25, truncated: a 1080 px screen gives
                // 332 px, so a little over three rows fit across.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(width / 3.25), RelativeLayout.LayoutParams.MATCH_PARENT);
                convertView.setLayoutParams(params);
            }
        }

        return convertView;
    }



    public int getLastPosition() {

        return mLastPosition;
    }
}
