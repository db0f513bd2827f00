package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Replacement for the servers the app talks to, which can't be had here: the site's WordPress
 * REST API (wp-json/wp/v2) with its app plugin (wp-json/wp-api-app/v2: trending, filters,
 * favourites, views, weather, advertising), the ad service (ad lists and the OpenX-style
 * avw.php image) and the animated radar image service. It runs in-process for the Robolectric
 * tests and the start example, bound to 127.0.0.1 only.
 *
 * <p>Posts, filters, weather and ad data come from the JSON files under /stubserver/ on the class
 * path; "{server}" in them is replaced with {@link #url()} when they are loaded. Post listings,
 * search, category and slug filters, paging, per-email filter selections, favourites and read
 * marks are computed from that data and kept in memory. Ad answers and the radar GIF are plain
 * stand-ins: the ads are taken in order from the data and the images are solid colour.
 */
public final class ApiServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=UTF-8";
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final int MAX_SLOTS = 100;

    private static final Pattern TRENDING = Pattern.compile("wp-json/wp-api-app/v2/trending/[^/]+");
    private static final Pattern FAVOURITE = Pattern.compile("wp-json/wp-api-app/v2/favourite/(\\d{1,9})/([01])");
    private static final Pattern VIEW = Pattern.compile("wp-json/wp-api-app/v2/view/(\\d{1,9})");
    private static final Pattern WEATHER = Pattern.compile("wp-json/wp-api-app/v2/weather/([^,/]+),([^,/]+)");
    private static final Pattern ADVERTISING = Pattern.compile("wp-json/wp-api-app/v2/advertising/[^/]+/(\\d{1,9})");
    private static final Pattern AD_PREFIX = Pattern.compile("wp-json/wp-api-app/v2/advertising/[^/]+");
    private static final Pattern ADS = Pattern.compile("ads/(\\d{1,9})");
    private static final Pattern RADAR = Pattern.compile("api/[^/]+/animatedradar/image\\.gif");
    private static final Pattern IMAGE = Pattern.compile("images/([A-Za-z0-9_-]+)\\.png");
    private static final Pattern IMAGE_REF = Pattern.compile("/images/([A-Za-z0-9_-]+)\\.png");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(\\d{1,7});");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String url;

    /** All posts, newest first, as served (without read_app). */
    private final List<JsonObject> posts = new ArrayList<>();
    private final Map<Integer, JsonObject> postsById = new HashMap<>();
    private final List<Integer> trending = new ArrayList<>();
    /** The filters file: "main", "other" and "tags" lists of taxonomy objects. */
    private JsonObject filters;
    private final List<JsonObject> places = new ArrayList<>();
    private final List<JsonObject> ads = new ArrayList<>();
    /** Image names ("feature-4803") the data refers to as {server}images/NAME.png. */
    private final Set<String> imageNames = new HashSet<>();

    /** Keyed by normalised email. Each value is guarded by its own monitor. */
    private final Map<String, Set<Integer>> selections = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> favourites = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> views = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();

    private ApiServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /**
     * Binds 127.0.0.1:port (0 picks a free port), loads the data and starts serving on a small
     * thread pool of daemon threads.
     */
    public static ApiServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
        AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        ApiServer server = new ApiServer(http, pool);
        server.load();
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash. */
    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ data

    private JsonObject resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing class path resource /stubserver/" + name);
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{server}", url);
            Matcher m = IMAGE_REF.matcher(text);
            while (m.find()) {
                imageNames.add(m.group(1));
            }
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load() {
        filters = resource("filters.json");
        Map<Integer, JsonObject> terms = new HashMap<>();
        for (String group : new String[]{"main", "other", "tags"}) {
            for (JsonElement e : filters.getAsJsonArray(group)) {
                JsonObject t = e.getAsJsonObject();
                JsonObject term = new JsonObject();
                for (String k : new String[]{"id", "link", "name", "slug", "taxonomy"}) {
                    term.add(k, t.get(k));
                }
                terms.put(t.get("id").getAsInt(), term);
            }
        }

        JsonObject data = resource("posts.json");
        JsonObject authors = data.getAsJsonObject("authors");
        List<JsonObject> loaded = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("posts")) {
            JsonObject src = e.getAsJsonObject();
            int id = src.get("id").getAsInt();
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.add("date", src.get("date"));
            p.add("slug", src.get("slug"));
            p.add("link", src.get("link"));
            p.add("title", rendered(src.get("title").getAsString()));
            String content = src.get("content").getAsString();
            p.add("content", rendered(content));
            p.add("excerpt", rendered(excerpt(content)));
            p.add("author", src.get("author"));
            p.add("categories", src.get("categories"));
            p.add("tags", src.get("tags"));

            JsonObject embedded = new JsonObject();
            JsonArray author = new JsonArray();
            JsonObject a = authors.getAsJsonObject(src.get("author").getAsString());
            if (a == null) {
                throw new IllegalStateException("post " + id + ": unknown author " + src.get("author"));
            }
            author.add(a);
            embedded.add("author", author);
            JsonArray media = new JsonArray();
            JsonObject m = new JsonObject();
            m.add("source_url", src.get("featured_media"));
            media.add(m);
            embedded.add("featuredmedia", media);
            JsonArray termGroups = new JsonArray();
            termGroups.add(termGroup(id, src.getAsJsonArray("categories"), terms));
            termGroups.add(termGroup(id, src.getAsJsonArray("tags"), terms));
            embedded.add("term", termGroups);
            p.add("_embedded", embedded);

            loaded.add(p);
            postsById.put(id, p);
        }
        // "yyyy-MM-dd'T'HH:mm:ss" sorts by date as text; ties fall back to the higher id.
        loaded.sort(Comparator.comparing((JsonObject p) -> p.get("date").getAsString())
                .thenComparing(p -> p.get("id").getAsInt()).reversed());
        posts.addAll(loaded);
        for (JsonElement e : data.getAsJsonArray("trending")) {
            if (!postsById.containsKey(e.getAsInt())) {
                throw new IllegalStateException("trending: unknown post " + e);
            }
            trending.add(e.getAsInt());
        }

        for (JsonElement e : resource("weather.json").getAsJsonArray("places")) {
            places.add(e.getAsJsonObject());
        }
        for (JsonElement e : resource("ads.json").getAsJsonArray("ads")) {
            ads.add(e.getAsJsonObject());
        }
    }

    private static JsonArray termGroup(int postId, JsonArray ids, Map<Integer, JsonObject> terms) {
        JsonArray group = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject t = terms.get(id.getAsInt());
            if (t == null) {
                throw new IllegalStateException("post " + postId + ": unknown term " + id);
            }
            group.add(t);
        }
        return group;
    }

    private static JsonObject rendered(String html) {
        JsonObject o = new JsonObject();
        o.addProperty("rendered", html);
        return o;
    }

    /** WordPress's automatic excerpt: the first 55 words of the text, then " [&hellip;]". */
    private static String excerpt(String html) {
        String[] words = TAG.matcher(html).replaceAll(" ").trim().split("\\s+");
        if (words.length <= 55) {
            return "<p>" + String.join(" ", words) + "</p>\n";
        }
        return "<p>" + String.join(" ", Arrays.copyOf(words, 55)) + " [&hellip;]</p>\n";
    }

    /** Visible text of some HTML, entities decoded, lower case: what a search matches against. */
    private static String searchText(String html) {
        String s = TAG.matcher(html).replaceAll(" ");
        StringBuilder out = new StringBuilder();
        Matcher m = NUMERIC_ENTITY.matcher(s);
        while (m.find()) {
            int cp = Integer.parseInt(m.group(1));
            String r = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : m.group();
            // U+2018/2019 become "'" so a typed apostrophe matches a curly one.
            if (cp == 0x2018 || cp == 0x2019) r = "'";
            if (cp == 0x201C || cp == 0x201D) r = "\"";
            m.appendReplacement(out, Matcher.quoteReplacement(r));
        }
        m.appendTail(out);
        return out.toString().replace("&nbsp;", " ").replace("&hellip;", "...").replace("&quot;", "\"")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
                Map<String, List<String>> params = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), params);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
                String path = ex.getRequestURI().getPath();
                path = path == null ? "" : path.replaceAll("^/+", "").replaceAll("/+$", "");
                route(ex, method, path, params);
            } catch (RuntimeException e) {
                error(ex, 500, "internal_error", String.valueOf(e));
            }
        } catch (IOException ignored) {
            // The client went away; nothing left to answer.
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, List<String>> params) throws IOException {
        String email = email(first(params, "email"));
        Matcher m;
        if (method.equals("GET")) {
            if (path.equals("wp-json/wp/v2/posts")) {
                json(ex, listPosts(params, email));
            } else if (TRENDING.matcher(path).matches()) {
                JsonArray out = new JsonArray();
                for (int id : trending) {
                    out.add(withRead(postsById.get(id), email));
                }
                json(ex, out);
            } else if (path.equals("wp-json/wp-api-app/v2/filters")) {
                json(ex, filtersFor(email));
            } else if (path.equals("wp-json/wp-api-app/v2/favourites")) {
                JsonArray out = new JsonArray();
                if (email != null) {
                    List<Integer> favs = favourites.getOrDefault(email, Collections.emptyList());
                    synchronized (favs) {
                        for (int id : favs) {
                            out.add(withRead(postsById.get(id), email));
                        }
                    }
                }
                json(ex, out);
            } else if ((m = VIEW.matcher(path)).matches()) {
                int id = Integer.parseInt(m.group(1));
                if (!postsById.containsKey(id)) {
                    error(ex, 404, "rest_post_invalid_id", "Invalid post ID.");
                    return;
                }
                if (email != null) {
                    Set<Integer> read = views.computeIfAbsent(email, k -> new HashSet<>());
                    synchronized (read) {
                        read.add(id);
                    }
                }
                json(ex, new JsonObject());
            } else if ((m = WEATHER.matcher(path)).matches()) {
                weather(ex, m.group(1), m.group(2));
            } else if ((m = ADVERTISING.matcher(path)).matches()) {
                int slots = Integer.parseInt(m.group(1));
                JsonObject o = new JsonObject();
                o.addProperty("url", url + "ads/" + Math.min(slots, MAX_SLOTS));
                json(ex, o);
            } else if ((m = ADS.matcher(path)).matches()) {
                int slots = Math.min(Integer.parseInt(m.group(1)), MAX_SLOTS);
                JsonArray out = new JsonArray();
                for (int i = 0; i < slots && !ads.isEmpty(); i++) {
                    out.add(ads.get(i % ads.size()));
                }
                json(ex, out);
            } else if (path.endsWith("avw.php") || isAdImageWithQueryPrefix(ex, path)) {
                send(ex, 200, "image/png", pngCache.computeIfAbsent("\0avw", k -> image(320, 50, new Color(0xD8DCD3), "png")));
            } else if (RADAR.matcher(path).matches()) {
                int w = side(first(params, "width"));
                int h = side(first(params, "height"));
                send(ex, 200, "image/gif", image(w, h, new Color(0x3C6E47), "gif"));
            } else if ((m = IMAGE.matcher(path)).matches() && imageNames.contains(m.group(1))) {
                String name = m.group(1);
                send(ex, 200, "image/png", pngCache.computeIfAbsent(name, k -> image(64, 64, colourOf(k), "png")));
            } else {
                noRoute(ex);
            }
        } else if (method.equals("POST")) {
            if (path.equals("wp-json/wp-api-app/v2/filters")) {
                if (email != null) {
                    Set<Integer> chosen = new HashSet<>();
                    for (String v : params.getOrDefault("selected[]", Collections.emptyList())) {
                        Integer id = parseInt(v);
                        if (id != null) {
                            chosen.add(id);
                        }
                    }
                    selections.put(email, Collections.unmodifiableSet(chosen));
                }
                json(ex, filtersFor(email));
            } else if ((m = FAVOURITE.matcher(path)).matches()) {
                int id = Integer.parseInt(m.group(1));
                if (!postsById.containsKey(id)) {
                    error(ex, 404, "rest_post_invalid_id", "Invalid post ID.");
                    return;
                }
                if (email == null) {
                    error(ex, 400, "rest_missing_callback_param", "Missing parameter(s): email");
                    return;
                }
                List<Integer> favs = favourites.computeIfAbsent(email, k -> new ArrayList<>());
                boolean changed;
                synchronized (favs) {
                    if (m.group(2).equals("1")) {
                        // Newest favourite first.
                        changed = !favs.contains(id);
                        if (changed) {
                            favs.add(0, id);
                        }
                    } else {
                        changed = favs.remove(Integer.valueOf(id));
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", id);
                o.addProperty("changed", changed);
                json(ex, o);
            } else {
                noRoute(ex);
            }
        } else {
            noRoute(ex);
        }
    }

    /**
     * OpenXImageWidget appends "avw.php?..." to its server prefix; when that prefix itself ends
     * in a query string (as its built-in one does), "avw.php" lands in the query instead.
     */
    private static boolean isAdImageWithQueryPrefix(HttpExchange ex, String path) {
        String q = ex.getRequestURI().getRawQuery();
        return AD_PREFIX.matcher(path).matches() && q != null && q.contains("avw.php?zoneid=");
    }

    private JsonArray listPosts(Map<String, List<String>> params, String email) {
        int perPage = clamp(intOr(first(params, "per_page"), 10), 1, 100);
        int page = Math.max(1, intOr(first(params, "page"), 1));

        Set<Integer> cats = null;
        String cat = first(params, "filter[cat]");
        if (cat != null && !cat.isBlank()) {
            cats = new HashSet<>();
            for (String s : cat.split(",")) {
                Integer id = parseInt(s.trim());
                if (id != null) {
                    cats.add(id);
                }
            }
        }
        String search = first(params, "filter[s]");
        search = search == null || search.isBlank() ? null : search.trim().toLowerCase(Locale.ROOT);
        String slug = first(params, "filter[name]");

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject p : posts) {
            if (slug != null && !p.get("slug").getAsString().equals(slug)) {
                continue;
            }
            if (cats != null) {
                boolean any = false;
                for (JsonElement c : p.getAsJsonArray("categories")) {
                    any |= cats.contains(c.getAsInt());
                }
                if (!any) {
                    continue;
                }
            }
            if (search != null
                    && !searchText(p.getAsJsonObject("title").get("rendered").getAsString()).contains(search)
                    && !searchText(p.getAsJsonObject("content").get("rendered").getAsString()).contains(search)) {
                continue;
            }
            matches.add(p);
        }

        JsonArray out = new JsonArray();
        long from = (long) (page - 1) * perPage;
        for (long i = from; i < matches.size() && i < from + perPage; i++) {
            out.add(withRead(matches.get((int) i), email));
        }
        return out;
    }

    private JsonObject withRead(JsonObject post, String email) {
        JsonObject p = post.deepCopy();
        boolean read = false;
        if (email != null) {
            Set<Integer> seen = views.get(email);
            if (seen != null) {
                synchronized (seen) {
                    read = seen.contains(post.get("id").getAsInt());
                }
            }
        }
        p.addProperty("read_app", read);
        return p;
    }

    private JsonObject filtersFor(String email) {
        Set<Integer> chosen = email == null ? Collections.emptySet()
                : selections.getOrDefault(email, Collections.emptySet());
        JsonObject out = new JsonObject();
        for (String group : new String[]{"main", "other", "tags"}) {
            JsonArray list = new JsonArray();
            for (JsonElement e : filters.getAsJsonArray(group)) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                t.addProperty("selected", chosen.contains(t.get("id").getAsInt()));
                list.add(t);
            }
            out.add(group, list);
        }
        return out;
    }

    private void weather(HttpExchange ex, String latText, String lngText) throws IOException {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(latText);
            lng = Double.parseDouble(lngText);
        } catch (NumberFormatException e) {
            error(ex, 400, "rest_invalid_param", "Invalid coordinates.");
            return;
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            error(ex, 400, "rest_invalid_param", "Invalid coordinates.");
            return;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonObject place : places) {
            double d = distance(lat, lng, place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        JsonArray out = new JsonArray();
        if (nearest != null) {
            JsonObject record = new JsonObject();
            for (String k : new String[]{"current_observation", "forecast", "hourly_forecast"}) {
                record.add(k, nearest.get(k).deepCopy());
            }
            out.add(record);
        }
        json(ex, out);
    }

    /** Great-circle distance in radians (haversine). */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ------------------------------------------------------------------ images

    /** A stable, not too dark colour for an image name. */
    private static Color colourOf(String name) {
        int h = name.hashCode() * 0x9E3779B9;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        float hue = (h & 0xFFFF) / 65536f;
        float saturation = 0.35f + ((h >>> 16) & 0xFF) / 255f * 0.3f;
        return Color.getHSBColor(hue, saturation, 0.8f);
    }

    /** A solid w x h image in the given ImageIO format ("png" or "gif"). */
    private static byte[] image(int w, int h, Color colour, String format) {
        IndexColorModel palette = new IndexColorModel(1, 2,
                new byte[]{(byte) colour.getRed(), 0}, new byte[]{(byte) colour.getGreen(), 0},
                new byte[]{(byte) colour.getBlue(), 0});
        // Every pixel of a new indexed image is 0, i.e. the first palette entry.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, format, out)) {
                throw new IllegalStateException("no ImageIO writer for " + format);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A radar width or height: sent as a double ("1080.0"), rounded and kept to 1..2048. */
    private static int side(String value) {
        double d;
        try {
            d = value == null ? 400 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            d = 400;
        }
        if (Double.isNaN(d)) {
            d = 1;
        }
        return (int) Math.max(1, Math.min(MAX_IMAGE_SIDE, Math.round(d)));
    }

    // ------------------------------------------------------------------ helpers

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Emails are compared trimmed and case-insensitively; blank means none. */
    private static String email(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    private static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intOr(String s, int fallback) {
        Integer v = s == null ? null : parseInt(s.trim());
        return v == null ? fallback : v;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void noRoute(HttpExchange ex) throws IOException {
        error(ex, 404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    /** A WordPress-style error body. */
    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        o.add("data", data);
        send(ex, status, JSON, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
