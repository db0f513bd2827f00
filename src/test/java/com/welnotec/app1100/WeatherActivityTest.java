/*
 * Opens WeatherActivity with a weather answer fetched from the test server and checks what it
 * shows. That covers the location, the current readings, five hourly forecasts, the extra readings
 * as label and value columns, the condition and forecast icons, a radar image sized to the map,
 * and a map centred on the location. guelph() fetches the answer and can trim it, open() starts
 * the activity with it, and text() reads a text view. The second test removes readings to show
 * that their rows disappear from both columns together.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnotec.app1100.api.wprestapi.weather.Underground;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    /**
     * Used both in the request path, which becomes weather/43.55,-80.25, and in the latitude and
     * longitude extras the map is centred on.
     */
    private static final double LAT = 43.55, LNG = -80.25;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Guelph's weather as the server answers it, less the named readings. */
    private static Underground guelph(String... without) throws Exception {
        // The server answers with an array, and its first element is the weather object.
        JsonObject w = JsonParser.parseString(TestSupport.get("wp-json/wp-api-app/v2/weather/" + LAT + "," + LNG))
                .getAsJsonArray().get(0).getAsJsonObject();
        for (String name : without) {
            // A field removed here is left unset in the Underground that Gson builds.
            w.getAsJsonObject("current_observation").remove(name);
        }
        return new Gson().fromJson(w, Underground.class);
    }

    /** Started as MainActivity.onFeedListWeatherInteraction starts it. */
    private static WeatherActivity open(Underground weather) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WeatherActivity.class);
        // The weather travels to the activity as JSON in this extra.
        i.putExtra("weather", new Gson().toJson(weather));
        i.putExtra("latitude", LAT);
        i.putExtra("longitude", LNG);
        return Robolectric.buildActivity(WeatherActivity.class, i).setup().get();
    }

    private static String text(WeatherActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsReadingsMapAndRadar() throws Exception {
        Underground weather = guelph();
        final WeatherActivity a = open(weather);

        assertEquals("Weather in Guelph, ON", text(a, R.id.location_textview));
        assertEquals("2°C", text(a, R.id.temperature_textview));
        assertEquals("Feels like -2°C", text(a, R.id.feelslike_textview));
        assertEquals("Overcast", text(a, R.id.consitions_textview));
        SimpleDateFormat hour = new SimpleDateFormat("h a");
        int[] times = {R.id.forecast_time_textview1, R.id.forecast_time_textview2, R.id.forecast_time_textview3,
                R.id.forecast_time_textview4, R.id.forecast_time_textview5};
        int[] temps = {R.id.forecast_temperature_textview1, R.id.forecast_temperature_textview2,
                R.id.forecast_temperature_textview3, R.id.forecast_temperature_textview4, R.id.forecast_temperature_textview5};
        // The five forecast views show hourly entries 0, 1, 3, 4 and 5, so entry 2 is skipped.
        int[] slots = {0, 1, 3, 4, 5};
        String[] expected = {"2°C", "2°C", "3°C", "2°C", "1°C"};
        for (int s = 0; s < 5; s++) {
            long epoch = Long.parseLong(weather.hourlyForecast.get(slots[s]).FCTTIME.epoch);
            // FCTTIME.epoch is in seconds, so it is multiplied by 1000 before the hour is
            // formatted in the default time zone, as for example 3 PM.
            assertEquals(hour.format(new Date(epoch * 1000)), text(a, times[s]));
            assertEquals(expected[s], text(a, temps[s]));
        }
        assertEquals("Cloudy. High 3C. Winds WSW 10 to 20 km/h.", text(a, R.id.description_textview));
        // Labels and values sit in separate text views, and each reading ends in a newline, so
        // line n of one column matches line n of the other.
        assertEquals("Pressure:\nVisibility:\nDew Point:\nHumidity:\nPrecipitation:\nUV:\n", text(a, R.id.more_labels_textview));
        assertEquals("1016mb\n14.5km\n-1.0°C\n84%\n0 mm\n1\n", text(a, R.id.more_values_textview));

        // Each icon fills its own view: the conditions keep theirs however the forecast answers come.
        int[] icons = {R.id.consitions_imageview, R.id.forecast_imageview4, R.id.forecast_imageview5};
        TestSupport.waitFor("the icons", () -> {
            // Each poll advances the main looper by 100 ms so that delayed image deliveries get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return Arrays.stream(icons).allMatch(id -> ((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable);
        });
        String[] names = {"wx-cloudy", "wx-flurries", "wx-flurries"};
        for (int i = 0; i < icons.length; i++) {
            // The expected pixel colour is forced opaque by 0xFF000000, and 0x808080 sets the top
            // bit of each colour channel.
            Bitmap icon = ((BitmapDrawable) ((ImageView) a.findViewById(icons[i])).getDrawable()).getBitmap();
            // The server draws each named image in one colour worked out from its name.
            assertEquals(names[i], 0xFF000000 | names[i].hashCode() | 0x808080, icon.getPixel(1, 1));
        }

        final ImageView gif = (ImageView) a.findViewById(R.id.gif_view);
        TestSupport.waitFor("the radar image", () -> gif.getDrawable() != null);
        View map = a.findViewById(R.id.map_layout);
        Drawable radar = gif.getDrawable();
        assertTrue(map.getWidth() > 0 && map.getHeight() > 0);
        // The radar drawable's intrinsic size must equal the laid-out size of the map area, so
        // that it covers the map exactly.
        assertEquals(map.getWidth(), radar.getIntrinsicWidth());
        assertEquals(map.getHeight(), radar.getIntrinsicHeight());

        // The camera settled on the location: the visible region is centred on it.
        final GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        // getMapAsync delivers the map through a callback, which is kept in a one-element array so
        // the lambda can set it.
        TestSupport.waitFor("the map", () -> ready[0] != null);
        LatLngBounds bounds = ready[0].getProjection().getVisibleRegion().latLngBounds;
        // Longitude must be centred within 1e-9 degrees, while latitude is only required to lie
        // between the two edges.
        assertEquals(LNG, (bounds.southwest.longitude + bounds.northeast.longitude) / 2, 1e-9);
        assertTrue(bounds.southwest.latitude < LAT && LAT < bounds.northeast.latitude);
        // Zoom 10 over a view of this size spans well under a degree.
        assertTrue(bounds.northeast.longitude - bounds.southwest.longitude < 1);
    }

    @Test
    public void missingReadingsLeaveTheirRowsOut() throws Exception {
        // Visibility, humidity and UV are removed from the answer.
        WeatherActivity a = open(guelph("visibility_km", "relative_humidity", "UV"));

        // Their labels go with them, and the remaining rows keep their order in both columns.
        assertEquals("Pressure:\nDew Point:\nPrecipitation:\n", text(a, R.id.more_labels_textview));
        assertEquals("1016mb\n-1.0°C\n0 mm\n", text(a, R.id.more_values_textview));
    }
}
