package com.welnotec.app1100;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welnotec.app1100.api.CustomVolleyRequestQueue;
import com.welnotec.app1100.api.RestClient;
import com.welnotec.app1100.api.Storage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubserver.ApiServer;

/**
 * One replacement server for the whole run (RestClient reads api.url once), waiting on the main
 * looper, and the app's process-wide caches cleared between tests.
 */
final class TestSupport {

    private static ApiServer server;
    private static int port;

    static String server() {
        if (server == null) {
            server = ApiServer.start(port);
            port = Integer.parseInt(server.url().replaceAll(".*:(\\d+)/$", "$1"));
            System.setProperty("api.url", server.url());
            System.setProperty("radar.url", server.url().substring(0, server.url().length() - 1));
        }
        return server.url();
    }

    /** The paths the server answers with an error status; empty at each reset. */
    static Set<String> failing() {
        server();
        return server.failing;
    }

    /** Takes the server down until the next server() call brings it back on the same port. */
    static void stopServer() {
        server.stop();
        server = null;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until no API call is running and their callbacks, and the calls they made, have run on the main looper. */
    static void waitForRequests() throws Exception {
        Object handler = Proxy.getInvocationHandler(RestClient.getWordPressRESTInstance());
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        OkHttpClient client = (OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory();
        do {
            waitFor("API calls", () -> client.dispatcher().runningCallsCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (client.dispatcher().runningCallsCount() > 0); // a callback made the next call
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(server() + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Storage, the favourites and the image queue live as long as the process; each test starts them anew. */
    static void reset() throws Exception {
        failing().clear();
        for (String name : new String[]{"mUser", "mTempUser", "mTaxonomies"}) {
            set(Storage.getInstance(), Storage.class, name, null);
        }
        set(null, Helpers.class, "mFavourites", null);
        set(null, CustomVolleyRequestQueue.class, "mInstance", null);
    }

    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
