/*
 * Checks the two ad widgets under Robolectric. The web view widget builds its page only once it is
 * attached to a window. The image widget loads a zone's image from the stub server and opens a
 * click-through link when tapped. Both tests poll with TestSupport.waitFor, because loading is
 * asynchronous.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import com.galtato.OpenXImageWidget;
import com.galtato.OpenXWebViewWidget;
import com.google.gson.Gson;
import com.welnotec.app1100.api.wpapiapp.Advertisment;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdWidgetsTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Resets the shared test state so that each test starts from the same point.
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void webViewWidgetShowsTheAdOnceAttached() throws Exception {
        Advertisment ad = new Gson().fromJson("{\"AdCode\":\"<a href='x'>Ad</a>\",\"TrackerCode\":\"<img src='t.png'>\"}", Advertisment.class);
        OpenXWebViewWidget widget = new OpenXWebViewWidget(activity);
        widget.loadAdvertisment(ad);
        // Nothing is loaded before the widget is attached.
        assertNull(shadowOf(widget).getLastLoadDataWithBaseURL());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(widget);
        TestSupport.waitFor("ad page", () -> shadowOf(widget).getLastLoadDataWithBaseURL() != null);
        // The ad's markup is wrapped in a div with id "ad", and the tracker markup follows it just
        // before the closing body tag.
        assertTrue(shadowOf(widget).getLastLoadDataWithBaseURL().data.contains("<div id=\"ad\"><a href='x'>Ad</a></div><img src='t.png'></body>"));
        // The server's markup runs under no local file origin.
        assertNull(shadowOf(widget).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void imageWidgetShowsTheZonesImageAndOpensItsClickThrough() throws Exception {
        OpenXImageWidget widget = new OpenXImageWidget(activity);
        // The widget starts its own updater thread when it is built; joining it makes sure that
        // first run is over before the server and zone are set.
        Field started = OpenXImageWidget.class.getDeclaredField("updaterThread");
        started.setAccessible(true);
        ((Thread) started.get(widget)).join();
        widget.setServer(TestSupport.server() + "ads/");
        widget.setZoneId(7);
        TestSupport.waitFor("ad image", () -> widget.getDrawable() instanceof BitmapDrawable);
        // The stub server's image for this zone is 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) widget.getDrawable()).getBitmap().getWidth());
        widget.performClick();
        String open = shadowOf(activity).getNextStartedActivity().getDataString();
        // The click-through is the server's "ads/ck.php" with zoneid 7 and word-character cb and n
        // values.
        assertTrue(open, open.matches(TestSupport.server() + "ads/ck\\.php\\?zoneid=7&cb=\\w+&n=ad\\w+"));
    }
}
