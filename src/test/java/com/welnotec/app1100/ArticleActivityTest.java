/*
 * Checks ArticleActivity against the stub server. The activity is opened as the feed opens it,
 * with a post fetched by slug and passed as JSON. The tests cover the rendered header, the article
 * page with its ad marker, the top and bottom ads, and the read report. They also cover a
 * recreated activity resizing its web view to the page height. Finally, they check how the
 * article's links are routed: to another article by slug, to the browser, or to the system.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welnotec.app1100.api.Storage;
import com.welnotec.app1100.api.wpapiapp.Advertisment;
import com.welnotec.app1100.api.wpapiapp.User;
import com.welnotec.app1100.api.wprestapi.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * Slugs of two posts on the stub server: one opened directly, the other reached through a
     * link.
     */
    private static final String COVER = "cover-crops-after-harvest-what-worked-in-ontario-this-year";
    private static final String CANOLA = "canola-harvest-wraps-up-ahead-of-schedule-in-saskatchewan";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Stores a user whose email is sent with the lookup and read requests.
     */
    private static void login(String email) {
        User user = new User();
        user.setEmail(email);
        Storage.getInstance().updateUser(user);
    }

    /** Opened as the feed opens it (MainActivity.onPostInteraction): the post as JSON. */
    private static ArticleActivity open(String slug) throws Exception {
        return opened(slug).get();
    }

    private static ActivityController<ArticleActivity> opened(String slug) throws Exception {
        // The stub's posts endpoint returns an array; the first element is the post.
        Post post = new Gson().fromJson(TestSupport.get("wp-json/wp/v2/posts?_embed&filter[name]=" + slug), Post[].class)[0];
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        i.putExtra("postJSON", new Gson().toJson(post));
        // setup runs create, start and resume, so the fragment's views exist on return.
        return Robolectric.buildActivity(ArticleActivity.class, i).setup();
    }

    private static String text(ArticleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String page(ArticleActivity a, int id) {
        WebView view = (WebView) a.findViewById(id);
        // Gives "" while nothing has been loaded, so the polling checks below can call contains
        // without a null.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsPostWithAdsAndReportsItRead() throws Exception {
        String email = "article-read@test.example";
        login(email);
        final ArticleActivity a = open(COVER);
        // Asks the server for the post as this email sees it, so "read_app" reflects the read
        // report.
        String check = "wp-json/wp/v2/posts?filter[name]=" + COVER + "&email=" + email;

        assertEquals("Cover crops after harvest: what worked in Ontario this year", text(a, R.id.title));
        // Each category name is followed by ", ", including the last one.
        assertEquals("Kelly Brandt in Soil Health, Crops, ", text(a, R.id.author_and_categories));
        assertEquals("Nov 13, 2026 \u2022 Read in 1 minute", text(a, R.id.date_and_readtime));
        assertEquals("Nov 13, 2026 \u2022 Read in 1 minute\n\nPosted by: Kelly Brandt\n\nCategories: Soil Health, Crops, ",
                text(a, R.id.footer_info));
        String doc = page(a, R.id.article);
        assertTrue(doc, doc.contains("this summer saw good establishment"));
        // The ad marker comes right after the first closing paragraph tag.
        assertTrue(doc, doc.contains("field days held across the southwest.</p><div id=\"app-dynamic-ad\"></div>"));

        // The top ad is element 0 and the bottom ad is element 1 of the stub's ad list.
        final Advertisment[] ads = new Gson().fromJson(TestSupport.get("ads/3"), Advertisment[].class);
        TestSupport.waitFor("the top and bottom ads", () -> page(a, R.id.advert_top).contains(ads[0].AdCode)
                && page(a, R.id.advert_bottom).contains(ads[1].AdCode));
        // The read report is asynchronous, so the server is polled until it shows the post as
        // read.
        TestSupport.waitFor("the read mark", () -> TestSupport.get(check).contains("\"read_app\":true"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aRotatedArticleShowsItsPostAndGrowsWithItsPage() throws Exception {
        // recreate takes the restore path, where the retained fragment must still show the post.
        ActivityController<ArticleActivity> controller = opened(COVER).recreate();
        ArticleActivity a = controller.get();
        assertEquals("Cover crops after harvest: what worked in Ontario this year", text(a, R.id.title));
        WebView web = (WebView) a.findViewById(R.id.article);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(page(a, R.id.article).contains("this summer saw good establishment"));

        // The page reports its height in CSS pixels, twice as it grows; the view follows in device pixels.
        for (int cssHeight : new int[]{1000, 1200}) {
            // The JsResult takes a no-op listener; only the message text matters here.
            shadowOf(web).getWebChromeClient().onJsAlert(web, "", "height:" + cssHeight, new JsResult(result -> { }));
        }
        // Only the last report counts: at xhdpi the density is 2.0, so 1200 CSS pixels become 2400
        // device pixels.
        assertEquals(2400, web.getLayoutParams().height);
    }

    @Test
    public void ownPostLinksOpenInAppByTheirSlugAndOtherLinksInTheBrowser() throws Exception {
        login("article-links@test.example");
        ArticleActivity a = open(COVER);
        WebView web = (WebView) a.findViewById(R.id.article);
        String own = TestSupport.server() + "2026/11/" + CANOLA + "/";

        // true means the WebView does not load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        // The slug is the path segment after the year and month in the site link.
        assertEquals(CANOLA, next.getStringExtra("post_slug"));
        final ArticleActivity linked = Robolectric.buildActivity(ArticleActivity.class, next).setup().get();
        // The linked screen has only the slug, so its post arrives asynchronously.
        TestSupport.waitFor("the linked post", () -> text(linked, R.id.title).equals(
                "Canola harvest wraps up ahead of schedule in Saskatchewan"));
        // A post loaded by slug also gets the ad marker.
        assertTrue(page(linked, R.id.article).contains("app-dynamic-ad"));

        String other = "https://www.example.org/field-crop-report-2026";
        // A link to another site opens a browser view intent and is likewise not loaded in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(other, next.getDataString());

        // A phone link is no web address: the system opens it as given.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5195550100"));
        assertEquals("tel:5195550100", shadowOf(a).getNextStartedActivity().getDataString());

        // A site link whose slug names no post goes to the browser instead.
        String gone = TestSupport.server() + "2026/11/no-such-post/";
        // The site link goes to ArticleActivity with its slug; the lookup finds nothing, so that
        // activity opens the link in the browser.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, gone);
        final ArticleActivity missing = Robolectric.buildActivity(ArticleActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The missing-post path ends by finishing the activity.
        TestSupport.waitFor("the browser", missing::isFinishing);
        next = shadowOf(missing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // The browser gets exactly the original link, carried along in the intent.
        assertEquals(gone, next.getDataString());
    }
}
