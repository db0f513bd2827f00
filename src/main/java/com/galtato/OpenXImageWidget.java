/*
 * Shows an ad image that is fetched on a background thread, and opens a click-through address in a
 * viewer activity when the image is tapped. startAdUpdate starts a thread that runs the shared
 * MyUpdater. MyUpdater builds query parameters from zoneId and a time-based tag, downloads the
 * image from serverPrefix plus avw.php?, decodes it, and posts a MyAdDisplayer to the view's
 * Handler. MyAdDisplayer shows the bitmap and stores the same parameters, which the click listener
 * later appends to serverPrefix plus ck.php?. Until a fetch has been shown, openXParameters is
 * null and taps do nothing.
 */
package com.galtato;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class OpenXImageWidget extends ImageView {

    private static final String LOG_PREFIX   = "OpenXWidget";
    private static final String AD_FETCH_SCRIPT = "avw.php?";
    private static final String CALLBACK_SCRIPT = "ck.php?";

    /**
     * Starts as "0". setZoneId(String) accepts null, and a null zone makes startAdUpdate do
     * nothing.
     */
    private String zoneId = "0";
    /**
     * Read by the fetch thread and by the click listener. It is set only through setServer, so the
     * one-argument constructor leaves it null until a caller sets it.
     */
    private String serverPrefix;
    private Thread updaterThread;
    private String openXParameters;
    /**
     * A single runnable shared by every fetch thread. It keeps no state of its own and reads
     * zoneId and serverPrefix again on each run.
     */
    private final MyUpdater UPDATER = new MyUpdater();
    /**
     * Created with the view, so it posts to the looper of the thread that constructs the widget.
     * MyAdDisplayer changes the view through it, which needs that thread to be the UI thread.
     */
    private Handler handler = new Handler();

    public OpenXImageWidget(Context context) {
        super(context);
        setupAd(context);
    }
    
    public OpenXImageWidget(Context context, AttributeSet attributes) 
    {
        super(context, attributes);
        // init already starts a fetch through setZoneId. The startAdUpdate call inside setupAd
        // then finds that thread alive and starts another only if the first one has already
        // finished.
        init(attributes);
        setupAd(context);
    }
    
    private void init(AttributeSet attrs)
    {
        // The prefix is the ad server's delivery folder: avw.php and ck.php are appended to it.
        setServer("https://www.ad-host.example/www/delivery/");
        // Comes after setServer because setZoneId starts a fetch at once, and that fetch reads
        // serverPrefix.
        setZoneId(0);
    }

    public void setupAd(final Context context) {

        super.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (openXParameters != null)
                {
                    // The click address is the prefix, then ck.php?, then the parameters the shown
                    // image was fetched with, for example prefix +
                    // "ck.php?zoneid=0&cb=1a2b3c&n=ad1a2b3c".
                    StringBuilder callbackURL = new StringBuilder(128);
                    callbackURL.append(serverPrefix);
                    callbackURL.append(CALLBACK_SCRIPT);
                    callbackURL.append(openXParameters);

                    Intent adPassthrough = new Intent(Intent.ACTION_VIEW);
                    adPassthrough.setData(Uri.parse(callbackURL.toString()));
                    context.startActivity(adPassthrough);
                }
            }
        });

        startAdUpdate();
    }

    public String getZoneId()
    {
        return this.zoneId;
    }

    public void setZoneId(String id)
    {
        this.zoneId = id;
        // Each zone change asks for a fetch. If one is still running, no new fetch starts, and the
        // new zone is used only on a later call.
        startAdUpdate();
    }

    public void setZoneId(int id)
    {
        this.setZoneId(Integer.toString(id));
    }

    public void setServer(String server)
    {
        this.serverPrefix = server;
    }

    /**
     * Synchronized so two callers cannot both see no live thread and both start a fetch.
     */
    public synchronized void startAdUpdate()
    {
        if (zoneId != null)
        {
            // A finished thread is replaced by a new one, since a Thread can be started only once.
            if (updaterThread == null || !updaterThread.isAlive())
            {
                try
                {
                    updaterThread = new Thread(UPDATER);
                    updaterThread.start();
                }
                catch(Exception ex)
                {
                    Log.e(LOG_PREFIX, "Exception starting ad update", ex);
                }
            }
        }
    }

    // code to run on the main UI with image bitmap etc that the updater thread fetched.
    private class MyAdDisplayer implements Runnable
    {
        private final transient String newOpenXParameters;
        private final transient Bitmap adImage;

        public MyAdDisplayer(String newOpenXParameters, Bitmap adImage)
        {
            this.newOpenXParameters = newOpenXParameters;
            this.adImage = adImage;
        }

        /**
         * Runs on the handler's thread. Setting the image and the click parameters together keeps
         * a tap's ck.php request matched to the image on screen.
         */
        public void run()
        {
            OpenXImageWidget.this.setImageBitmap(this.adImage);
            OpenXImageWidget.this.openXParameters = this.newOpenXParameters;
        }
    }

    // background thread runner to fetch the ad image
    private class MyUpdater implements Runnable
    {
        public void run()
        {
            // The current millisecond count in hex, currently 11 digits, is cut to its last 6
            // digits. Those 6 digits repeat every 16^6 ms, about 4.7 hours.
            String newCallbackId = Long.toString(System.currentTimeMillis(), 16);
            if (newCallbackId.length() > 6)
            {
                newCallbackId = newCallbackId.substring(newCallbackId.length()-6);
            }

            // Builds, for example, "zoneid=0&cb=1a2b3c&n=ad1a2b3c". The same string later forms
            // the click address.
            StringBuilder callbackParametersBuilder = new StringBuilder(128);
            callbackParametersBuilder.append("zoneid=");
            callbackParametersBuilder.append(OpenXImageWidget.this.zoneId);
            callbackParametersBuilder.append("&cb=");
            callbackParametersBuilder.append(newCallbackId);
            callbackParametersBuilder.append("&n=ad");
            callbackParametersBuilder.append(newCallbackId);

            String newOpenXParameters = callbackParametersBuilder.toString();

            StringBuilder adURLBuilder = new StringBuilder(128);
            adURLBuilder.append(OpenXImageWidget.this.serverPrefix);
            adURLBuilder.append(AD_FETCH_SCRIPT);
            adURLBuilder.append(newOpenXParameters);
            String adURLString = adURLBuilder.toString();

            try
            {
                // A malformed address, a network failure or a stream error ends in the catch
                // below, which leaves the current image and parameters unchanged.
                URL adURL = new URL(adURLString);

                URLConnection conn = adURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                try
                {
                    // decodeStream returns null for data it cannot decode. That null is still
                    // posted, which clears the image while the new parameters are stored.
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    handler.post(new MyAdDisplayer(newOpenXParameters, bm));
                }
                finally
                {
                    // Closed in finally so the stream is released whether decoding or posting
                    // throws.
                    is.close();
                }
            }
            catch (Exception ex)
            {
                Log.e(LOG_PREFIX, "Problem fetching ad image from " + adURLString, ex);
            }
        }
    }
}
