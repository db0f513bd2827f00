package com.welnotec.app1100;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnotec.app1100.api.CustomVolleyRequestQueue;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.wpapiapp.AdvertisingResponse;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wprestapi.Author;
import com.welnotec.app1100.api.wprestapi.Featuredmedium;
import com.welnotec.app1100.api.wprestapi.Post;
import com.welnotec.app1100.api.wprestapi.Term;
import com.galtato.OpenXWebViewWidget;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class displays a single post with title, author, date, featured image, and content
 */
public class ArticleFragment extends Fragment {

    /**
     * TAG is used for Logging from this class.
     */
    private static final String TAG = "ArticleFragment";

    ProgressDialog progress;

    int mPostId = 0;
    Post mPost = null;

    WebView mWebView = null;
    WebSettings mWebSettings = null;
    Boolean mIsLoading = false;

    private List<Advertisment> advertisments;
    private OpenXWebViewWidget mTopAd;
    private OpenXWebViewWidget mBottomAd;
    private OpenXWebViewWidget mFloatAd;


    public static boolean flag;



    URL mUrl = null;
    private Bundle mBundle = null;

    // Largest web content height seen so far, in pixels
    int mPreviousWebHeight = 0;

    @Override
    public void setArguments(Bundle args) {
        Log.d(TAG, "setArguments: args=" + args);

        if(args != null) {

            mBundle = args;
            String postJSON = args.getString("postJSON");

            if(postJSON != null) {
                Gson gson = new GsonBuilder().create();
                mPost = gson.fromJson(postJSON, Post.class);
                if(mPost != null && mPost.getId() != null) {
                    mPostId = mPost.getId();

                    try {
                        mUrl=new URL(mPost.getLink());
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // force redisplay so the new Arguments get displayed.
                    if(mPost != null && getView() != null) {
                        loadPostDataIntoWebview(mPost);
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        setHasOptionsMenu(true);

        // The WebView only exists once the view has been created
        if (savedInstanceState != null && mWebView != null) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    private void refreshAds(){
        //Get an ad code (response)
        Call<AdvertisingResponse> call = RestClient.getWordPressRESTInstance().advertising(3);
        call.enqueue(new Callback<AdvertisingResponse>() {
            @Override
            public void onResponse(Call<AdvertisingResponse> call, Response<AdvertisingResponse> response) {
                if (response.body() == null) return;
                //Use the ad code (URL) to get specific ads
                Call<List<Advertisment>> adcall = RestClient.getWordPressRESTInstance().getAds(response.body().url);
                adcall.enqueue(new Callback<List<Advertisment>>() {
                    @Override
                    public void onResponse(Call<List<Advertisment>> call, Response<List<Advertisment>> response) {
                        //Set Ad Data: top, bottom, float in that order
                        advertisments = response.body();
                        if(advertisments == null) return;
                        if(advertisments.size() > 0) mTopAd.loadAdvertisment(advertisments.get(0));
                        if(advertisments.size() > 1) mBottomAd.loadAdvertisment(advertisments.get(1));
                        if(advertisments.size() > 2) mFloatAd.loadAdvertisment(advertisments.get(2));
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



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View articlePage = inflater.inflate(R.layout.fragment_article, null);
        mWebView = ((WebView) articlePage.findViewById(R.id.article));
        mWebView.setVisibility(View.GONE);
        mTopAd = (OpenXWebViewWidget) articlePage.findViewById(R.id.advert_top);
        mBottomAd = (OpenXWebViewWidget) articlePage.findViewById(R.id.advert_bottom);
        mFloatAd = (OpenXWebViewWidget) articlePage.findViewById(R.id.advert_float);
        mFloatAd.setVisibility(View.GONE);
        refreshAds();

        return articlePage;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }
        // A retained fragment gets a new view after rotation, which needs the post again.
        if(mPost != null) {
            loadPostDataIntoWebview(mPost);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mWebView.loadUrl("about:blank");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mWebView.saveState(outState);

    }


    private void loadPostDataIntoWebview(Post post) {
        ImageLoader mImageLoader;
        mImageLoader = CustomVolleyRequestQueue.getInstance(getActivity())
                .getImageLoader();

        final NetworkImageView mAuthorImageView = (NetworkImageView) getView().findViewById(R.id.author_image);
        final TextView mAuthorView = (TextView) getView().findViewById(R.id.author_and_categories);
        final TextView mDateView = (TextView) getView().findViewById(R.id.date_and_readtime);
        final TextView mTitleView = (TextView) getView().findViewById(R.id.title);
        final NetworkImageView mFeatureImageView = (NetworkImageView) getView().findViewById(R.id.featured_image);


        if (post.getEmbedded() != null &&
                post.getEmbedded().getAuthor() != null &&
                post.getEmbedded().getAuthor().size() > 0 &&
                post.getEmbedded().getAuthor().get(0).getAvatarUrls() != null){
            String url = post.getEmbedded().getAuthor().get(0).getAvatarUrls().get96();
            if (url != null) {
                if (url.contains("gravatar")) {
                    if (url.contains("d=blank") || url.contains("?")) {
                        url = url + "&d=";
                    } else {
                        url = url + "?d=";
                    }
                }
                mImageLoader.get(url,
                        ImageLoader.getImageListener(mAuthorImageView, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
                mAuthorImageView.setImageUrl(url, mImageLoader);
            }
        }


        // Get the date format from our strings XML file. Note that there are multiple ways format dates so our strings.xml file holds
        // set of defined ways we used formatted article post dates. This way they are easy to change in the future.
        //
        // Here are example of the formats to choose from:
        /*
Symbol   Meaning                 Presentation        Example
------   -------                 ------------        -------
G        era designator          (Text)              AD
y        year                    (Number)            1996
M        month in year           (Text & Number)     July & 07
d        day in month            (Number)            10
h        hour in am/pm (1~12)    (Number)            12
H        hour in day (0~23)      (Number)            0
m        minute in hour          (Number)            30
s        second in minute        (Number)            55
S        millisecond             (Number)            978
E        day in week             (Text)              Tuesday
D        day in year             (Number)            189
F        day of week in month    (Number)            2 (2nd Wed in July)
w        week in year            (Number)            27
W        week in month           (Number)            2
a        am/pm marker            (Text)              PM
k        hour in day (1~24)      (Number)            24
K        hour in am/pm (0~11)    (Number)            0
z        time zone               (Text)              Pacific Standard Time
'        escape for text         (Delimiter)         'Date='
''       single quote            (Literal)           'o''clock'
        */
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.feed_post_header_published_dateformat));

        // Set the date and the estimated read time, separated by a bullet
        String footer = formatter.format(post.getDateObject()) + " "+ '\u2022' +" " + Helpers.readingTime(post.getContent().getRendered());
        mDateView.setText(footer);

        // Set the author and category
        String author = "";
        if (post.getEmbedded() != null &&
                post.getEmbedded().getAuthor() != null &&
                post.getEmbedded().getAuthor().size() > 0) {
            author = author + post.getEmbedded().getAuthor().get(0).getName();
            footer += "\n\nPosted by: "+author;
        }

        // Append the categories, e.g. "Name in General, "
        if (post.getEmbedded() != null && post.getEmbedded().getTerm() != null
                && post.getEmbedded().getTerm().size() > 0 && post.getEmbedded().getTerm().get(0) != null
                && post.getEmbedded().getTerm().get(0).size() > 0 && post.getEmbedded().getTerm().get(0).get(0) != null) {
                author += " in ";
                footer += "\n\nCategories: ";
                for (Term term : post.getEmbedded().getTerm().get(0)) {
                    author += term.getName() + ", ";
                    footer += term.getName() + ", ";
                }
        }

        mAuthorView.setText(author);

        mTitleView.setText(Html.fromHtml(post.getTitle().getRendered()).toString());

        if (post.getEmbedded() != null && post.getEmbedded().getFeaturedmedia() != null
                && post.getEmbedded().getFeaturedmedia().size() > 0) {
            String url = post.getEmbedded().getFeaturedmedia().get(0).getSourceUrl();
            if (url != null) {
                mImageLoader.get(url,
                        ImageLoader.getImageListener(mFeatureImageView, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
                mFeatureImageView.setImageUrl(url, mImageLoader);
            }
        }

        TextView mFooterView = (TextView) getView().findViewById(R.id.footer_info);
        mFooterView.setText(footer);

        mWebView.setVisibility(View.VISIBLE);

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
            {

                // JavaScript in the WebView reports its content height, scroll offsets and the
                // floating ad offset back through alert messages.

                Log.d("JSALertLogTag",message);
                if(message.startsWith("height:")){

                    String[] bits = message.split(":");
                    int documentHeightInPixels = (int) Float.parseFloat(bits[1]);

                    // Convert to pixels using the screen density, as mPreviousWebHeight is held
                    if(getActivity() != null && getActivity().getResources() != null && getActivity().getResources().getDisplayMetrics() != null) {
                        int webHeight = (int) (documentHeightInPixels * getActivity().getResources().getDisplayMetrics().density);
                        if (webHeight > mPreviousWebHeight) {
                            mPreviousWebHeight = webHeight;
                            mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mPreviousWebHeight));

                            ((ScrollView) getView().findViewById(R.id.fragment_article_scrollview)).scrollTo(0, 0);
                        }
                    }

                    repositionFloatingAd();

                } else if(message.startsWith("offset:")){

                    String[] bits = message.split(":");
                    int offsetInPixelsAboveWebView = mWebView.getTop() + (int) (Float.parseFloat(bits[1]) * getActivity().getResources().getDisplayMetrics().density);

                    // Scroll the entire screen so that the Web content appears at the very top of the screen.
                    ((ScrollView)getView().findViewById(R.id.fragment_article_scrollview)).scrollTo(0, offsetInPixelsAboveWebView);
                } else if(message.startsWith("adoffset:")) {
                    String[] bits = message.split(":");
                    int offsetInPixelsAboveWebView = mWebView.getTop() + (int) (Float.parseFloat(bits[1]) * getActivity().getResources().getDisplayMetrics().density);
                    RelativeLayout.LayoutParams layoutParameter = (RelativeLayout.LayoutParams) mFloatAd.getLayoutParams();
                    layoutParameter.setMargins(0, offsetInPixelsAboveWebView, 0, 0);
                    mFloatAd.setLayoutParams(layoutParameter);
                    mFloatAd.setVisibility(View.VISIBLE);
                }


                result.confirm();
                return true;
            }

        });

        mWebSettings = mWebView.getSettings();


        mWebSettings.setTextSize(WebSettings.TextSize.NORMAL);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        mWebSettings.setSupportMultipleWindows(false);
        mWebSettings.setSupportZoom(false);

        // Fit image the width of the WebView
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Hide webview edge fading and scrollbars
        mWebView.setVerticalFadingEdgeEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);


        WebViewClient redirectLocalPostsClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Ask the page to report its content height
                view.loadUrl( "javascript:(function() { "+
                        "if (document.body && document.body.offsetHeight) "+
                        "alert('height:'+document.body.offsetHeight); "+
                        "})()");

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {
                    mUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // Not a web address (a phone link, say): the system opens it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                // Let Javascript used as Callbacks through
                if (mUrl.getHost().equals("callback"))
                {

                }
                else
                {
                    // Some times the callback comes up as https/http so need something more flexible
                    String strippedURL = url.replace("http:", "").replace("https:", "").toLowerCase();
                    String strippedAPI = RestClient.API_URL.replace("http:", "").replace("https:", "").toLowerCase();

                    // Links to the site's own posts open the Post in the app.
                    if (strippedURL.startsWith(strippedAPI)) {

                        // The URL is a permalink Post; send its slug to ArticleActivity.
                        // Note: Slug is the last string part off the URL

                        String[] link_components = url.split("/");
                        String lastComponent = "";
                        if (link_components.length > 2) {
                            // get the last URL path component
                            lastComponent = link_components[link_components.length-1];
                            // if it's blank then use the next to last component
                            if (lastComponent.length() == 0) {
                                lastComponent = link_components[link_components.length-2];
                            }
                        }


                        if (lastComponent.length() > 0) {

                            Intent i = new Intent(getActivity(), ArticleActivity.class);

                            i.putExtra("post_slug", lastComponent);
                            i.putExtra("post_url",  url);

                            startActivity(i);

                        } else {

                            // Open the URL in a web browser
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse(mUrl.toString()));
                            startActivity(browserIntent);


                        }


                    }
                    else {

                        // Open the URL in a web browser
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl.toString()));
                        startActivity(browserIntent);
                    }

                }

            return true;
        }};

        mWebView.setWebViewClient(redirectLocalPostsClient);

        String content = post.transformedContent();

            String doc = "<head>"
                    + "<meta charset=\"utf-8\">"
                    + "<title>" + post.getTitle().getRendered() + "</title>"

                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1; maximum-scale=1.0;\">"
                    + "<link rel=\"stylesheet\" href=\"file:///android_asset/article_activity.css\">"
                    + "<script type=\"text/javascript\" src=\"jquery.js\"></script>"
                    + "<script type=\"text/javascript\" src=\"article_activity.js\"></script>"

                    + "</head>"
                    + "<body>" + content + "</body></html>";

            mWebView.loadDataWithBaseURL("file:///android_asset/", doc, "text/html", "utf-8", null);

        // Scroll to the top of the scrollview
        ((ScrollView) getView().findViewById(R.id.fragment_article_scrollview)).scrollTo(0, 0);

        Analytics.Start(getActivity());
        Analytics.trackView("post/" + post.getTitle().getRendered());
    }

    private void repositionFloatingAd() {
        mWebView.loadUrl("javascript:( function() { " +
                "alert('adoffset:'+ ( function(){ " +
                "var r = document.getElementById('app-dynamic-ad').getBoundingClientRect(); " +
                "return r.top; })() ) })();");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
