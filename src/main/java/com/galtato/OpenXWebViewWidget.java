/*
 * Shows ad HTML from an Advertisment in a WebView and sizes the view to the ad's height. setupAd
 * does its work only when an ad is set and the view is attached, so loadAdvertisment and
 * onAttachedToWindow both call it, and whichever happens second does the setup. Setup turns on
 * JavaScript, registers JavaScriptInterface under the name Android, sends link navigation to a
 * viewer activity, and posts a load of a page that wraps AdCode in a div with id "ad" followed by
 * TrackerCode. When the page finishes loading, injected script reports that div's height to
 * resizeView, which sets the layout height on the main thread.
 */
package com.galtato;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnotec.app1100.R;
import com.welnotec.app1100.api.wpapiapp.Advertisment;

public class OpenXWebViewWidget extends WebView {

    private static final String LOG_PREFIX   = "OpenXWebViewWidget";

    /**
     * Set by loadAdvertisment. Its AdCode and TrackerCode are read when the posted load runs, not
     * when setupAd is called.
     */
    private Advertisment advertisment;

    private Thread updaterThread;

    /**
     * This constructor skips init. Ad display still works, since setupAd depends only on
     * advertisment and on attachment.
     */
    public OpenXWebViewWidget(Context context) {
        super(context);
    }
    
    public OpenXWebViewWidget(Context context, AttributeSet attributes)
    {
        super(context, attributes);
        init(attributes);
    }
        
    private void init(AttributeSet attrs)
    {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.OpenXWidget);
        if (a != null)
        {
            String zoneString = a.getString(R.styleable.OpenXWidget_openx_zone_id);
            if (zoneString != null)
            {
                // Integer.parseInt throws NumberFormatException for a non-numeric attribute, and
                // that exception would fail inflation of the view.
                Integer id = Integer.parseInt(zoneString);
            }
            // Recycled once read, as TypedArray requires; it must not be used after this.
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Handles an ad set before attachment: loadAdvertisment did nothing then, and this call
        // does the work.
        setupAd(getContext());
    }

    public void loadAdvertisment(Advertisment advertisment)
    {
        this.advertisment = advertisment;

        // If the view is not attached yet, this does nothing and onAttachedToWindow repeats it
        // later.
        setupAd(getContext());
    }

    public void setupAd(final Context context)
    {
        // WebView.getHandler() answers through the WebView provider, which may give none even
        // when attached (as under Robolectric), so attachment is asked of the view itself.
        if( advertisment != null && isAttachedToWindow()) {

            setScrollbarFadingEnabled(false);
            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);

            setOnTouchListener(new View.OnTouchListener() {
                // Consume move events so the ad itself does not scroll
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only moves are consumed. Down and up events still reach the WebView, so taps
                    // on links keep working.
                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                        return true;
                    return false;
                }
            });

            // Exposed to page script as window.Android. The script injected in onPageFinished
            // calls its resizeView.
            addJavascriptInterface(new JavaScriptInterface(getContext()), "Android");

            getSettings().setJavaScriptEnabled(true);
            getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            getSettings().setBuiltInZoomControls(true);

            setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i("Advertising", "shouldOverrideUrlLoading " + url);

                    // No need to handle intercept this in the WebView, just open it in a browser Activity.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setData(Uri.parse(url));
                    context.startActivity(viewIntent);

                    // Returning true stops the WebView from loading the link itself, so the ad
                    // area keeps showing the ad.
                    return true; // i handled loading this one.

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Loads under the fixed prefix checked below may start without passing through
                    // shouldOverrideUrlLoading. These are handed to a viewer activity, and the
                    // WebView's own load is stopped.
                    Log.i("Advertising", "onPageStarted " + url);

                    // If the href link loaded from native ad serve tags is here then this should be cancelled.
                    if(url.startsWith("http://g.adspeed.net/")) {

                        // Handle intercept this in the WebView, just open it in a browser Activity.
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setData(Uri.parse(url));
                        context.startActivity(viewIntent);

                        stopLoading();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.i("Advertising", "onPageFinished " + url);

                    view.requestLayout();
                    view.forceLayout();

                    Log.d("WebView", "wxh:" + view.getWidth() + "x" + view.getHeight() + " | " + view.getContentHeight());
                    // After a 100 ms delay, the script reads the offsetHeight of the ad div in CSS
                    // pixels and passes it to resizeView.
                    view.loadUrl("javascript:setTimeout(function(){window.Android.resizeView(document.getElementById('ad').offsetHeight)},100)");
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.i("Advertising", "onReceivedError " + errorCode);
                    // GONE rather than INVISIBLE, so a failed ad takes no space in its parent.
                    view.setVisibility(View.GONE);
                    view.requestLayout();
                    view.forceLayout();
                }
            });

            // Queued on the view's message queue, so the load runs after this setup call has
            // returned.
            post(new Runnable() {
                @Override
                public void run() {
                    // A null AdCode or TrackerCode appears in the page as the text "null", through
                    // string concatenation.
                    String doc = "<head><meta charset=\"utf-8\"><title></title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1; maximum-scale=1.0;\"><style>* {padding:0;margin:0;border:0;} #ad img { width:100%; height:auto; }</style></head><body><div id=\"ad\">" + advertisment.AdCode + "</div>" + advertisment.TrackerCode + "</body></html>";
                    // The ad server's markup runs with JavaScript on, so it gets no local file origin.
                    loadDataWithBaseURL(null, doc, "text/html", "utf-8", null);
                }
            });
        }
    }

    /**
     * Bridge object for page script. Its one method turns a reported CSS height into a layout
     * height in pixels.
     */
    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /** Resize the view to the ad height reported by the web page */
        @JavascriptInterface
        public void resizeView(String offsetHeight) {

            // A value that is not a plain integer throws NumberFormatException here, on the bridge
            // thread.
            final int height = Integer.parseInt(offsetHeight);

            // Zero or negative heights are ignored, so an empty ad keeps its current layout
            // height.
            if( height > 0 ) {
                // Bridge calls arrive off the UI thread, and layout params must be changed on the
                // main thread, so the change is posted to the main looper.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = getLayoutParams();
                        // Scales by display density and rounds half up. For example, 250 at
                        // density 2.0 gives 250 * 2 + 0.5 = 500.5, which becomes 500 pixels.
                        params.height = (int) (height * getContext().getResources().getDisplayMetrics().density + 0.5f);
                        setLayoutParams(params);
                    }
                });
            }
        }
    }
}
