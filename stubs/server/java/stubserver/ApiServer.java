/*
 * Answers each request from JSON held in memory and tells users apart only by the email parameter
 * of the query or form body, with no login. Unlike WordPress, the posts list sends no X-WP-Total
 * or X-WP-TotalPages headers. A page past the end of a non-empty result gives an empty array here,
 * where WordPress answers 400. An unknown wp-json route gets a bare 404 here, where WordPress
 * sends a JSON error body.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement for the servers the app talks to, which can't be had here: the site's WordPress
 * REST API (wp-json/wp/v2 posts) with its app plugin (wp-json/wp-api-app/v2: trending, filters,
 * favourites, views, weather, advertising), the ad service and the animated radar image service.
 * It binds 127.0.0.1 and runs in-process for the tests and the start example.
 *
 * <p>Its data are the JSON files under /stubserver/ on the class path, where "{server}" stands for
 * {@link #url()}. Paging, the category, search and slug filters, per-email category selections,
 * favourites and read marks are worked out from them. Ad answers and images (the ad image, the
 * radar GIF, the pictures the data names) are plain stand-ins: solid-colour images.
 */
public final class ApiServer {

    private static final Gson GSON = new Gson();
    private static final String APP = "wp-json/wp-api-app/v2/";
    private static final Pattern FAVOURITE = Pattern.compile(APP + "favourite/(\\d+)/([01])");
    private static final Pattern VIEW = Pattern.compile(APP + "view/(\\d+)");
    private static final Pattern WEATHER = Pattern.compile(APP + "weather/([^,]+),(.+)");
    private static final Pattern ADVERTISING = Pattern.compile(APP + "advertising/[^/]+/(\\d+)");
    private static final Pattern ADS = Pattern.compile("ads/(\\d+)");
    private static final Pattern RADAR = Pattern.compile("api/[^/]+/animatedradar/image\\.gif");
    private static final Pattern IMAGE = Pattern.compile("images/([\\w-]+)\\.png");

    private final HttpServer http;
    private final String url;

    /** All posts, newest first, as served but for read_app. */
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<Integer, JsonObject> postsById = new HashMap<>();
    private final List<Integer> trending = new ArrayList<>();
    private final JsonObject filters;
    private final JsonArray places;
    private final JsonArray ads;

    /** Per email: the selected category ids, the favourite post ids (newest first), the posts read. */
    private final Map<String, Set<Integer>> selections = new HashMap<>();
    private final Map<String, List<Integer>> favourites = new HashMap<>();
    private final Map<String, Set<Integer>> views = new HashMap<>();

    /** Paths (no leading slash) answered with 500, as a failing server does, while listed. */
    public final Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Binds 127.0.0.1:port (0 picks a free port), loads the data and serves, one request at a
     * time on the server's own thread.
     */
    public static ApiServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            ApiServer server = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ApiServer(HttpServer http) {
        this.http = http;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        filters = resource("filters.json");
        places = resource("weather.json").getAsJsonArray("places");
        ads = resource("ads.json").getAsJsonArray("ads");
        load(resource("posts.json"));
        http.createContext("/", this::handle);
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
    }

    private JsonObject resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/" + name)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{server}", url);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The data keep each post compact (an author key, the featured image, category and tag ids);
     * the served post embeds the author, the image and the terms as WordPress's _embed does.
     */
    private void load(JsonObject data) {
        Map<Integer, JsonObject> terms = new HashMap<>();
        for (String group : new String[]{"main", "other", "tags"}) {
            for (JsonElement t : filters.getAsJsonArray(group)) {
                terms.put(t.getAsJsonObject().get("id").getAsInt(), t.getAsJsonObject());
            }
        }
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject src = e.getAsJsonObject();
            JsonObject p = new JsonObject();
            // Only these keys and the rendered title, content and excerpt are kept. Each post
            // therefore lacks fields WordPress sends, such as status, type, author, featured_media
            // and tags, and its content and excerpt carry no protected flag.
            for (String key : new String[]{"id", "date", "slug", "link", "categories"}) {
                p.add(key, src.get(key));
            }
            String content = src.get("content").getAsString();
            p.add("title", rendered(src.get("title").getAsString()));
            p.add("content", rendered(content));
            p.add("excerpt", rendered("<p>" + excerpt(content) + "</p>"));

            // WordPress adds _embedded only when the request asks for it with _embed, and it names
            // the media and term entries wp:featuredmedia and wp:term. Here every post is always
            // embedded, under the keys featuredmedia and term.
            JsonObject embedded = new JsonObject();
            embedded.add("author", array(data.getAsJsonObject("authors").get(src.get("author").getAsString())));
            JsonObject media = new JsonObject();
            media.add("source_url", src.get("featured_media"));
            embedded.add("featuredmedia", array(media));
            JsonArray groups = new JsonArray();
            for (String key : new String[]{"categories", "tags"}) {
                JsonArray group = new JsonArray();
                for (JsonElement id : src.getAsJsonArray(key)) {
                    group.add(terms.get(id.getAsInt()));
                }
                groups.add(group);
            }
            embedded.add("term", groups);
            p.add("_embedded", embedded);
            posts.add(p);
            postsById.put(p.get("id").getAsInt(), p);
        }
        posts.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString()).reversed());
        for (JsonElement id : data.getAsJsonArray("trending")) {
            trending.add(id.getAsInt());
        }
    }

    private static JsonObject rendered(String html) {
        JsonObject o = new JsonObject();
        o.addProperty("rendered", html);
        return o;
    }

    private static JsonArray array(JsonElement element) {
        JsonArray a = new JsonArray();
        a.add(element);
        return a;
    }

    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").trim();
    }

    /** WordPress's own excerpt: the text's first 55 words. */
    private static String excerpt(String html) {
        String[] words = text(html).split("\\s+");
        return words.length <= 55 ? String.join(" ", words) : String.join(" ", Arrays.copyOf(words, 55)) + " [&hellip;]";
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String email = first(params, "email");
        boolean post = ex.getRequestMethod().equals("POST");
        Matcher m;
        if (failing.contains(path)) {
            ex.sendResponseHeaders(500, -1);
        } else if (path.equals("wp-json/wp/v2/posts")) {
            json(ex, listPosts(params, email));
        } else if (path.startsWith(APP + "trending/")) {
            JsonArray out = new JsonArray();
            for (int id : trending) {
                out.add(withRead(postsById.get(id), email));
            }
            json(ex, out);
        } else if (path.equals(APP + "filters")) {
            if (post) {
                Set<Integer> chosen = new HashSet<>();
                for (String id : params.getOrDefault("selected[]", new ArrayList<>())) {
                    chosen.add(Integer.valueOf(id));
                }
                selections.put(email, chosen);
            }
            json(ex, filtersFor(email));
        } else if (path.equals(APP + "favourites")) {
            JsonArray out = new JsonArray();
            for (int id : favourites.getOrDefault(email, new ArrayList<>())) {
                out.add(withRead(postsById.get(id), email));
            }
            json(ex, out);
        } else if (post && (m = FAVOURITE.matcher(path)).matches()) {
            Integer id = Integer.valueOf(m.group(1));
            List<Integer> favs = favourites.computeIfAbsent(email, k -> new ArrayList<>());
            boolean changed = m.group(2).equals("1") ? !favs.contains(id) : favs.remove(id);
            if (changed && m.group(2).equals("1")) {
                favs.add(0, id);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("changed", changed);
            json(ex, o);
        } else if ((m = VIEW.matcher(path)).matches()) {
            views.computeIfAbsent(email, k -> new HashSet<>()).add(Integer.valueOf(m.group(1)));
            json(ex, new JsonObject());
        } else if ((m = WEATHER.matcher(path)).matches()) {
            json(ex, array(nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)))));
        } else if ((m = ADVERTISING.matcher(path)).matches()) {
            JsonObject o = new JsonObject();
            o.addProperty("url", url + "ads/" + m.group(1));
            json(ex, o);
        } else if ((m = ADS.matcher(path)).matches()) {
            JsonArray out = new JsonArray();
            for (int i = 0; i < Integer.parseInt(m.group(1)); i++) {
                out.add(ads.get(i % ads.size()));
            }
            json(ex, out);
        } else if (path.endsWith("avw.php")) {
            send(ex, "image/png", image(320, 50, 0xD8DCD3, "png"));
        } else if (RADAR.matcher(path).matches()) {
            int width = (int) Math.round(Double.parseDouble(first(params, "width")));
            int height = (int) Math.round(Double.parseDouble(first(params, "height")));
            send(ex, "image/gif", image(width, height, 0x3C6E47, "gif"));
        } else if ((m = IMAGE.matcher(path)).matches()) {
            send(ex, "image/png", image(64, 64, m.group(1).hashCode() | 0x808080, "png"));
        } else {
            ex.sendResponseHeaders(404, -1);
        }
        ex.close();
    }

    /** Newest first; filter[cat] (any of the ids), filter[s] (in the title or the text), filter[name] (the slug). */
    private JsonArray listPosts(Map<String, List<String>> params, String email) {
        String cats = first(params, "filter[cat]");
        String search = first(params, "filter[s]");
        String slug = first(params, "filter[name]");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject p : posts) {
            boolean inCategory = cats == null;
            for (JsonElement c : p.getAsJsonArray("categories")) {
                inCategory |= Arrays.asList(cats == null ? new String[0] : cats.split(",")).contains(c.getAsString());
            }
            String words = (text(p.getAsJsonObject("title").get("rendered").getAsString()) + " "
                    + text(p.getAsJsonObject("content").get("rendered").getAsString())).toLowerCase();
            if (inCategory && (search == null || words.contains(search.toLowerCase()))
                    && (slug == null || p.get("slug").getAsString().equals(slug))) {
                matches.add(p);
            }
        }
        // No range check is made on per_page or page, unlike WordPress, which rejects a per_page
        // above 100 and a page below 1 with a 400.
        int perPage = Integer.parseInt(params.getOrDefault("per_page", List.of("10")).get(0));
        int page = Integer.parseInt(params.getOrDefault("page", List.of("1")).get(0));
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * perPage; i < matches.size() && i < page * perPage; i++) {
            out.add(withRead(matches.get(i), email));
        }
        return out;
    }

    private JsonObject withRead(JsonObject post, String email) {
        JsonObject p = post.deepCopy();
        p.addProperty("read_app", views.getOrDefault(email, new HashSet<>()).contains(post.get("id").getAsInt()));
        return p;
    }

    private JsonObject filtersFor(String email) {
        Set<Integer> chosen = selections.getOrDefault(email, new HashSet<>());
        JsonObject out = filters.deepCopy();
        for (String group : new String[]{"main", "other", "tags"}) {
            for (JsonElement t : out.getAsJsonArray(group)) {
                t.getAsJsonObject().addProperty("selected", chosen.contains(t.getAsJsonObject().get("id").getAsInt()));
            }
        }
        return out;
    }

    /** The weather record of the place nearest to the point. */
    private JsonObject nearest(double lat, double lng) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double dLat = place.get("lat").getAsDouble() - lat;
            double dLng = (place.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLng * dLng < bestDistance) {
                bestDistance = dLat * dLat + dLng * dLng;
                best = place;
            }
        }
        JsonObject record = best.deepCopy();
        record.remove("lat");
        record.remove("lng");
        return record;
    }

    /** A solid w x h image of the colour (0xRRGGBB) in an ImageIO format ("png" or "gif"). */
    private static byte[] image(int w, int h, int colour, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, "application/json; charset=UTF-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
