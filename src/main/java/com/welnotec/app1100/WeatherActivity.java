/*
 * Shows a weather detail screen from a JSON payload passed in the launching intent, with a radar
 * animation over a map and two advertisement slots. onCreate decodes the payload with Gson, fills
 * the current-conditions and five hourly-forecast views, builds an extra-details table and starts
 * the advertisement requests. The map callback centres the camera on the coordinates passed in the
 * same intent. When that camera move finishes, a background thread downloads an animated GIF for
 * the visible region, and the main thread hands it to the GIF view. onStart and onStop start and
 * stop that animation with the activity's visibility.
 */
package com.welnotec.app1100;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnotec.app1100.api.CustomVolleyRequestQueue;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.wpapiapp.AdvertisingResponse;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wprestapi.weather.CurrentObservation;
import com.welnotec.app1100.api.wprestapi.weather.HourlyForecast;
import com.welnotec.app1100.api.wprestapi.weather.Underground;
import com.galtato.OpenXWebViewWidget;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WeatherActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Set from the intent extras in onCreate and read by onMapReady to centre the camera; a
     * missing extra leaves 0.0.
     */
    double mLatitude;
    double mLongitude;

    /**
     * Receives the radar GIF bytes on the main thread after the download in onMapReady, and is
     * animated only between onStart and onStop.
     */
    private GifImageView mGIFView;
    private ImageLoader mImageLoader;
    /**
     * Decoded once in onCreate; every text and icon on the screen is read from it.
     */
    private Underground mWeather;

    public TextView mUpdatedTextView;
    public TextView mLocationTextView;
    public TextView mTemperatureTextView;
    public TextView mFeelsLikeTextView;
    public NetworkImageView mConditionsImageView;
    public TextView mConditionsTextView;
    public TextView mForecastTimeTextView1;
    public NetworkImageView mForecastImageView1;
    public TextView mForecastConditionsTextView1;
    public TextView mForecastTimeTextView2;
    public NetworkImageView mForecastImageView2;
    public TextView mForecastConditionsTextView2;
    public TextView mForecastTimeTextView3;
    public NetworkImageView mForecastImageView3;
    public TextView mForecastConditionsTextView3;
    public TextView mForecastTimeTextView4;
    public NetworkImageView mForecastImageView4;
    public TextView mForecastConditionsTextView4;
    public TextView mForecastTimeTextView5;
    public NetworkImageView mForecastImageView5;
    public TextView mForecastConditionsTextView5;
    public TextView mDescriptionTextView;

    private TextView mMoreLabelsTextView;
    private TextView mMoreValuesTextView;

    /**
     * Keeps the last list returned by the second advertisement request; index 0 feeds the top slot
     * and index 1 feeds the bottom slot.
     */
    private List<Advertisment> advertisments;

    private OpenXWebViewWidget mTopAd;
    private OpenXWebViewWidget mBottomAd;

    @Override
    protected void onStart() {
        // The null check covers any call before onCreate has looked the view up.
        super.onStart();
        if (mGIFView != null)
            mGIFView.startAnimation();
    }

    @Override
    protected void onStop() {
        // Stopping here means the GIF does not keep animating while the screen is hidden; onStart
        // resumes it.
        super.onStop();
        if (mGIFView != null)
            mGIFView.stopAnimation();
    }

    @SuppressWarnings({"deprecation", "ResourceType"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        Analytics.Start(this);
        Analytics.trackView("weather");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map callback arrives later through onMapReady, which needs the coordinates read a
        // few lines below.
        mapFragment.getMapAsync(this);

        mImageLoader = CustomVolleyRequestQueue.getInstance(this).getImageLoader();

        String weatherJSON = getIntent().getStringExtra("weather");
        final Gson gson = new GsonBuilder().create();
        // Gson returns null for a null string, so a missing "weather" extra leaves mWeather null
        // and the first field access below throws.
        mWeather = gson.fromJson(weatherJSON, Underground.class);
        // The float default widens to 0.0, so a missing extra centres the map at latitude 0,
        // longitude 0.
        mLatitude = getIntent().getDoubleExtra("latitude", 0f);
        mLongitude = getIntent().getDoubleExtra("longitude", 0f);

        // Only used later, in onMapReady, for the pixel size of the radar image.
        mMapLayout = (RelativeLayout) findViewById(R.id.map_layout);
        mGIFView = (GifImageView) findViewById(R.id.gif_view);
        mUpdatedTextView = (TextView) findViewById(R.id.updated_textview);
        mLocationTextView = (TextView) findViewById(R.id.location_textview);
        mTemperatureTextView = (TextView) findViewById(R.id.temperature_textview);
        mFeelsLikeTextView = (TextView) findViewById(R.id.feelslike_textview);
        mConditionsImageView = (NetworkImageView) findViewById(R.id.consitions_imageview);
        mConditionsTextView = (TextView) findViewById(R.id.consitions_textview);
        mForecastTimeTextView1 = (TextView) findViewById(R.id.forecast_time_textview1);
        mForecastImageView1 = (NetworkImageView) findViewById(R.id.forecast_imageview1);
        mForecastConditionsTextView1 = (TextView) findViewById(R.id.forecast_temperature_textview1);
        mForecastTimeTextView2 = (TextView) findViewById(R.id.forecast_time_textview2);
        mForecastImageView2 = (NetworkImageView) findViewById(R.id.forecast_imageview2);
        mForecastConditionsTextView2 = (TextView) findViewById(R.id.forecast_temperature_textview2);
        mForecastTimeTextView3 = (TextView) findViewById(R.id.forecast_time_textview3);
        mForecastImageView3 = (NetworkImageView) findViewById(R.id.forecast_imageview3);
        mForecastConditionsTextView3 = (TextView) findViewById(R.id.forecast_temperature_textview3);
        mForecastTimeTextView4 = (TextView) findViewById(R.id.forecast_time_textview4);
        mForecastImageView4 = (NetworkImageView) findViewById(R.id.forecast_imageview4);
        mForecastConditionsTextView4 = (TextView) findViewById(R.id.forecast_temperature_textview4);
        mForecastTimeTextView5 = (TextView) findViewById(R.id.forecast_time_textview5);
        mForecastImageView5 = (NetworkImageView) findViewById(R.id.forecast_imageview5);
        mForecastConditionsTextView5 = (TextView) findViewById(R.id.forecast_temperature_textview5);
        mDescriptionTextView = (TextView) findViewById(R.id.description_textview);

        mMoreLabelsTextView = (TextView) findViewById(R.id.more_labels_textview);
        mMoreValuesTextView = (TextView) findViewById(R.id.more_values_textview);

        mUpdatedTextView.setText(mWeather.currentObservation.observationTime);

        mLocationTextView.setText(getString(R.string.weather_header_location_normal_with_city, mWeather.currentObservation.displayLocation.full));

        mTemperatureTextView.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, mWeather.currentObservation.tempC));
        mFeelsLikeTextView.setText(getString(R.string.weather_temperature_feels_like_with_degrees_celcius_format, mWeather.currentObservation.feelslikeC));

        String url = mWeather.currentObservation.iconUrl;
        // The listener shows the placeholder while loading and the alert icon on error;
        // setImageUrl then binds the same URL to the NetworkImageView through the shared loader.
        mImageLoader.get(url, ImageLoader.getImageListener(mConditionsImageView, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mConditionsImageView.setImageUrl(url, mImageLoader);

        mConditionsTextView.setText(mWeather.currentObservation.weather);

        // One formatter is reused for all five forecast slots, and its pattern comes from a string
        // resource.
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.weather_forecast_hourly_timeformat));

        // The five slots read hourly entries 0, 1, 3, 4 and 5, so the list needs at least six
        // entries or get throws IndexOutOfBoundsException.
        final HourlyForecast fc = mWeather.hourlyForecast.get(0);
        // The epoch field is a string of seconds, so it is parsed and multiplied by 1000 for
        // Date's milliseconds; for example "1000" becomes 1000000 ms. A non-numeric value throws
        // NumberFormatException.
        mForecastTimeTextView1.setText(formatter.format(new Date(Long.parseLong(fc.FCTTIME.epoch) * 1000)));

        url = fc.iconUrl;
        mImageLoader.get(url, ImageLoader.getImageListener(mForecastImageView1, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mForecastImageView1.setImageUrl(url, mImageLoader);
        // The metric temperature is a string parsed to double, so the format resource receives a
        // number; an unparseable value throws NumberFormatException.
        mForecastConditionsTextView1.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc.temp.metric)));

        final HourlyForecast fc1 = mWeather.hourlyForecast.get(1);
        mForecastTimeTextView2.setText(formatter.format(new Date(Long.parseLong(fc1.FCTTIME.epoch) * 1000)));

        url = fc1.iconUrl;
        mImageLoader.get(url, ImageLoader.getImageListener(mForecastImageView2, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mForecastImageView2.setImageUrl(url, mImageLoader);
        mForecastConditionsTextView2.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc1.temp.metric)));

        final HourlyForecast fc2 = mWeather.hourlyForecast.get(3);
        mForecastTimeTextView3.setText(formatter.format(new Date(Long.parseLong(fc2.FCTTIME.epoch) * 1000)));

        url = fc2.iconUrl;
        mImageLoader.get(url, ImageLoader.getImageListener(mForecastImageView3, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mForecastImageView3.setImageUrl(url, mImageLoader);
        mForecastConditionsTextView3.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc2.temp.metric)));

        final HourlyForecast fc3 = mWeather.hourlyForecast.get(4);
        mForecastTimeTextView4.setText(formatter.format(new Date(Long.parseLong(fc3.FCTTIME.epoch) * 1000)));

        url = fc3.iconUrl;
        mImageLoader.get(url, ImageLoader.getImageListener(mForecastImageView4, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mForecastImageView4.setImageUrl(url, mImageLoader);
        mForecastConditionsTextView4.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc3.temp.metric)));

        final HourlyForecast fc4 = mWeather.hourlyForecast.get(5);
        mForecastTimeTextView5.setText(formatter.format(new Date(Long.parseLong(fc4.FCTTIME.epoch) * 1000)));

        url = fc4.iconUrl;
        mImageLoader.get(url, ImageLoader.getImageListener(mForecastImageView5, R.drawable.feature_placeholder, android.R.drawable.ic_dialog_alert));
        mForecastImageView5.setImageUrl(url, mImageLoader);
        mForecastConditionsTextView5.setText(getString(R.string.weather_temperature_with_degrees_celcius_format, Double.parseDouble(fc4.temp.metric)));

        // Uses the first text forecast day, so that list must not be empty.
        mDescriptionTextView.setText(mWeather.forecast.txtForecast.forecastday.get(0).fcttextMetric);

        // Labels and values build up as two parallel column strings in two TextViews, one row per
        // line, so every branch below adds exactly one newline to each to keep the rows aligned.
        String moreLabels = "";
        String moreValues = "";

        final CurrentObservation current = mWeather.currentObservation;

        // A null field skips both the label and the value together. For example, pressureMb "1012"
        // adds "Pressure:\n" on the left and "1012mb\n" on the right.
        if (current.pressureMb != null) {
            moreLabels += "Pressure:\n";
            moreValues += String.format("%smb\n", current.pressureMb);
        }
        if (current.visibilityKm != null) {
            moreLabels += "Visibility:\n";
            moreValues += String.format("%skm\n", current.visibilityKm);
        }
        if (current.dewpointC != null) {
            moreLabels += "Dew Point:\n";
            moreValues += String.format("%s°C\n", current.dewpointC);
        }
        // Humidity and the fields after it are written unchanged, with no unit added.
        if (current.relativeHumidity != null) {
            moreLabels += "Humidity:\n";
            moreValues += String.format("%s\n", current.relativeHumidity);
        }
        if (current.precipTodayMetric != null) {
            moreLabels += "Precipitation:\n";
            moreValues += String.format("%s\n", current.precipTodayMetric);
        }
        if (current.UV != null) {
            moreLabels += "UV:\n";
            moreValues += String.format("%s\n", current.UV);
        }

        // If every field is null, both columns are empty strings.
        mMoreLabelsTextView.setText(moreLabels);
        mMoreValuesTextView.setText(moreValues);

        mTopAd = (OpenXWebViewWidget) findViewById(R.id.advert_top);
        mBottomAd = (OpenXWebViewWidget) findViewById(R.id.advert_bottom);

        // Runs after the ad views are looked up, because the callbacks write straight into mTopAd
        // and mBottomAd.
        refreshAds();
    }

    /**
     * Uses two chained requests: the first returns an object whose url is passed to the second,
     * which returns the ad list. Both are enqueued asynchronously, so onCreate returns before
     * either completes. A failure or a null body at either step leaves both slots unloaded, with
     * no retry.
     */
    private void refreshAds() {

        // The argument 4 is passed to the client's advertising call as it stands.
        Call<AdvertisingResponse> call = RestClient.getWordPressRESTInstance().advertising(4);
        call.enqueue(new Callback<AdvertisingResponse>() {
            @Override
            public void onResponse(Call<AdvertisingResponse> call, Response<AdvertisingResponse> response) {
                AdvertisingResponse data = response.body();
                // A response with no body, such as an HTTP error, ends the chain here.
                if (data == null)
                    return;
                Call<List<Advertisment>> adcall = RestClient.getWordPressRESTInstance().getAds(data.url);
                adcall.enqueue(new Callback<List<Advertisment>>() {
                    @Override
                    public void onResponse(Call<List<Advertisment>> call, Response<List<Advertisment>> response) {
                        advertisments = response.body();
                        if (advertisments == null)
                            return;
                        // The size checks let a list with zero or one entries fill only the slots
                        // it can; entries beyond the second are not shown.
                        if (advertisments.size() > 0)
                            mTopAd.loadAdvertisment(advertisments.get(0));
                        if (advertisments.size() > 1)
                            mBottomAd.loadAdvertisment(advertisments.get(1));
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
     * Declared here but assigned in onCreate, before the map callback reads its size.
     */
    private RelativeLayout mMapLayout;

    @Override
    public void onMapReady(final GoogleMap map) {
        UiSettings uiSettings = map.getUiSettings();
        // With gestures off, the user cannot pan or zoom away from the region the radar image was
        // fetched for.
        uiSettings.setAllGesturesEnabled(false);

        final LatLng latLng = new LatLng(mLatitude, mLongitude);

        // Zoom level 10 is animated; the radar request sits in onFinish so the bounds are read
        // after the camera settles rather than from the starting view.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

                // The north-east and south-west corners of the visible region give the latitude
                // and longitude limits sent to the image service.
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

                final double maxLat = bounds.northeast.latitude;
                final double minLat = bounds.southwest.latitude;
                final double maxLng = bounds.northeast.longitude;
                final double minLng = bounds.southwest.longitude;

                // The sizes are doubles, so they are written into the URL with a decimal part, for
                // example a 1080-pixel width appears as 1080.0.
                final double width = mMapLayout.getWidth();
                final double height = mMapLayout.getHeight();

                // Download the animated radar image for the visible map region off the main thread
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        HttpURLConnection urlConnection = null;
                        try {
                            // A "radar.url" system property, if set, replaces the default host,
                            // and the rest of the path and query stays the same. Frame count,
                            // delay, interval and label position are fixed values in the query
                            // string.
                            URL url = new URL(System.getProperty("radar.url", "http://api.wunderground.com") + "/api/YOUR_WUNDERGROUND_API_KEY/animatedradar/image.gif?delay=50&interval=30&maxlat=" + maxLat + "&minlat=" + minLat + "&maxlon=" + maxLng + "&minlon=" + minLng + "&width=" + width + "&height=" + height + "&rainsnow=1&reproj.automerc=1&num=8&timelabel=1&timelabel.x=15&timelabel.y=300");

                            urlConnection = (HttpURLConnection) url.openConnection();

                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Copies the whole response into memory in 1024-byte chunks until read
                            // returns -1 at end of stream, because the GIF view takes a complete
                            // byte array.
                            while ((len = in.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }

                            // Views may only be changed on the main thread, so the finished bytes
                            // are posted there through a Handler bound to the main looper.
                            Handler mainHandler = new Handler(getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mGIFView.setBytes(outputStream.toByteArray());
                                }
                            };

                            mainHandler.post(myRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                };

                thread.start();
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
