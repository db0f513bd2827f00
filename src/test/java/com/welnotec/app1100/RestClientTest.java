/*
 * Checks that each call declared by RestClient builds the request it declares, without sending it.
 * For each call, check() compares the method, the full URL under the test server's base and the
 * form body written out as UTF-8. The base comes from TestSupport.server(), so every expected URL
 * is that base plus a relative path.
 */
package com.welnotec.app1100;

import static org.junit.Assert.assertEquals;

import com.welnotec.app1100.api.RestClient;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.Request;
import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;

/** Each call that the API client declares builds the request it declares. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Test
    public void eachCallBuildsItsRequest() throws Exception {
        // Expected URLs are built on this base because the client's requests are expected to start
        // with it.
        String base = TestSupport.server();
        RestClient.WordPressRESTInterface api = RestClient.getWordPressRESTInstance();
        String posts = "wp-json/wp/v2/posts?_embed&_envelope&_rablog";
        String app = "wp-json/wp-api-app/v2/";

        check(base, api.trending("a@b.c"), "GET", app + "trending/0,0/?_embed&_envelope&_rablog&email=a%40b.c", "");
        check(base, api.advertising(5), "GET", app + "advertising/0,0/5", "");
        check(base, api.post("a-slug", "a@b.c"), "GET", "wp-json/wp/v2/posts/?_embed&_envelope&_rablog&filter%5Bname%5D=a-slug&email=a%40b.c", "");
        // A null email adds no email parameter to the URL.
        check(base, api.post(7, null), "GET", "wp-json/wp/v2/posts/7/?_embed&_envelope&_rablog", "");
        check(base, api.posts(10, 2), "GET", posts + "&per_page=10&page=2", "");
        check(base, api.search(10, 1, "hay"), "GET", posts + "&per_page=10&page=1&filter%5Bs%5D=hay", "");
        // news keeps filter[cat] unencoded, while postsFiltered below encodes the brackets and the
        // comma in "104,107" as %2C.
        check(base, api.news(5, 1), "GET", posts + "&filter[cat]=891&per_page=5&page=1", "");
        check(base, api.postsFiltered(10, 1, "104,107"), "GET", posts + "&per_page=10&page=1&filter%5Bcat%5D=104%2C107", "");
        check(base, api.register("a@b.c", "pw"), "POST", app + "register", "email=a%40b.c&password=pw");
        check(base, api.validate("a@b.c", "pw"), "POST", app + "validate", "username=a%40b.c&password=pw");
        check(base, api.remind("a@b.c"), "POST", app + "remind", "email=a%40b.c");
        check(base, api.updateemail("a@b.c", "d@e.f"), "POST", app + "updateemail", "email=a%40b.c&new_email=d%40e.f");
        check(base, api.filters("a@b.c"), "GET", app + "filters?email=a%40b.c", "");
        // Each id in the list becomes its own selected[] field, encoded as selected%5B%5D. An
        // empty list adds no such field at all.
        check(base, api.filters("a@b.c", "t", "Android", Arrays.asList(104, 131)), "POST", app + "filters",
                "email=a%40b.c&token=t&os=Android&selected%5B%5D=104&selected%5B%5D=131");
        check(base, api.filters("a@b.c", "t", "Android", Collections.<Integer>emptyList()), "POST", app + "filters",
                "email=a%40b.c&token=t&os=Android");
        check(base, api.favourites("a@b.c"), "GET", app + "favourites?_embed&_envelope&_rablog&email=a%40b.c", "");
        check(base, api.view(7, "a@b.c"), "GET", app + "view/7?email=a%40b.c", "");
        check(base, api.weather(51.5, -0.1, "a@b.c"), "GET", app + "weather/51.5,-0.1?email=a%40b.c", "");
        check(base, api.addFavourite(7, "a@b.c"), "POST", app + "favourite/7/1", "email=a%40b.c");
        check(base, api.removeFavourite(7, "a@b.c"), "POST", app + "favourite/7/0", "email=a%40b.c");
        check(base, api.push("a@b.c", "t", "Android"), "POST", "pnfw/register", "email=a%40b.c&token=t&os=Android");
        // getAds takes a whole URL, so the request goes to exactly base + "ads/3".
        check(base, api.getAds(base + "ads/3"), "GET", "ads/3", "");
    }

    private static void check(String base, Call<?> call, String method, String url, String body) throws Exception {
        // call.request() builds the request without executing the call.
        Request request = call.request();
        assertEquals(method, request.method());
        assertEquals(base + url, request.url().toString());
        Buffer sent = new Buffer();
        // GET requests have no body, leaving the buffer empty, which is why their expected body is
        // "".
        if (request.body() != null) {
            request.body().writeTo(sent);
        }
        assertEquals(body, sent.readUtf8());
    }
}
