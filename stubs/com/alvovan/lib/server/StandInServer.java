// Stand-in for the maker's server (community API, store API, banner and news pages, register and
// password pages, sticker packs, image search, video info, store pages): a plain in-memory HTTP
// server on 127.0.0.1 (JDK com.sun.net.httpserver) for the tests and the start command. Its
// answers are computed from what it was given and sent: users added with addUser, albums added
// with addAlbum or uploaded, likes and plays stored per user and album.
package com.alvovan.lib.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StandInServer implements HttpHandler {

    /** The system properties the app's base URLs are read from. */
    public static final String SERVER_PROPERTY = "alvovan.server";
    public static final String SECURED_SERVER_PROPERTY = "alvovan.server.secured";
    public static final String BANNER_PROPERTY = "alvovan.banner";

    private static final String[] CATEGORIES = {"Animals", "Colors", "Letters", "Numbers", "Shapes"};
    private static final int SEARCH_RESULTS = 6;
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static StandInServer sRunning;

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<Long, Album> mAlbums = new LinkedHashMap<Long, Album>();
    private final LinkedHashSet<String> mVideos = new LinkedHashSet<String>();
    private final List<String> mRequestLog = Collections.synchronizedList(new ArrayList<String>());
    private long mNextUserPk = 1;
    private long mNextAlbumPk = 1;
    private volatile boolean mFailing;

    private static class User {
        long pk;
        String name;
        String password;
        LinkedHashSet<Long> likes = new LinkedHashSet<Long>();
    }

    private static class Album {
        long pk;
        String name;
        String description;
        String owner;
        String category;
        int plays;
        List<String> files = new ArrayList<String>();
    }

    /**
     * Starts the stand-in on a free port of 127.0.0.1, once, and points the app's base URLs at it
     * through the system properties. Call it before the app's ServerUrls class is first used.
     */
    public static synchronized StandInServer start() throws IOException {
        if (sRunning == null) {
            sRunning = new StandInServer();
        }
        System.setProperty(SERVER_PROPERTY, sRunning.mBaseUrl);
        System.setProperty(SECURED_SERVER_PROPERTY, sRunning.mBaseUrl);
        System.setProperty(BANNER_PROPERTY, sRunning.mBaseUrl);
        return sRunning;
    }

    private StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public synchronized void addUser(String name, String password) {
        User user = new User();
        user.pk = mNextUserPk++;
        user.name = name;
        user.password = password;
        mUsers.put(name, user);
    }

    /** Adds a store album and returns its pk: 1 for the first album after start or reset, then 2, ... */
    public synchronized long addAlbum(String name, String description) {
        Album album = new Album();
        album.pk = mNextAlbumPk++;
        album.name = name;
        album.description = description;
        mAlbums.put(album.pk, album);
        return album.pk;
    }

    public synchronized void addVideo(String videoId) {
        mVideos.add(videoId);
    }

    /** While true every API call answers HTTP 500. */
    public void setFailing(boolean failing) {
        mFailing = failing;
    }

    public synchronized int getPlayCount(long albumPk) {
        return mAlbums.get(albumPk).plays;
    }

    public synchronized List<String> getUploadedFiles(long albumPk) {
        return new ArrayList<String>(mAlbums.get(albumPk).files);
    }

    /** "METHOD /path" of every request received, oldest first. */
    public List<String> getRequestLog() {
        synchronized (mRequestLog) {
            return new ArrayList<String>(mRequestLog);
        }
    }

    /** Forgets all users, tokens, albums, videos and requests; pks start again from 1. */
    public synchronized void reset() {
        mUsers.clear();
        mTokens.clear();
        mAlbums.clear();
        mVideos.clear();
        mRequestLog.clear();
        mNextUserPk = 1;
        mNextAlbumPk = 1;
        mFailing = false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            mRequestLog.add(exchange.getRequestMethod() + " " + path);
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (mFailing && path.contains("/api/")) {
                send(exchange, 500, "text/plain", bytes("Internal server error"));
                return;
            }
            synchronized (this) {
                route(exchange, path, query, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException {
        Matcher matcher;
        if (path.equals("/community/api/login")) {
            json(exchange, login(parseJson(body)));
        } else if (path.equals("/community/api/logout")) {
            mTokens.remove(string(parseJson(body), "token"));
            json(exchange, success());
        } else if (path.equals("/community/api/profile/")) {
            User user = userOf(string(parseJson(body), "token"));
            json(exchange, user == null ? failed("Not logged in") : success("data", profile(user)));
        } else if ((matcher = Pattern.compile("/community/api/album/([^/]+)/like").matcher(path)).matches()) {
            json(exchange, like(parseJson(body), matcher.group(1)));
        } else if ((matcher = Pattern.compile("/store/api/albums/(\\d+)/description").matcher(path)).matches()) {
            Album album = mAlbums.get(Long.parseLong(matcher.group(1)));
            json(exchange, album == null ? failed("No such album") : success("description", album.description));
        } else if ((matcher = Pattern.compile("/store/api/albums/(\\d+)/play").matcher(path)).matches()) {
            Album album = mAlbums.get(Long.parseLong(matcher.group(1)));
            if (album != null) {
                album.plays++;
            }
            json(exchange, album == null ? failed("No such album") : success());
        } else if (path.equals("/store/api/stickers/")) {
            json(exchange, success("data", stickerPacks()));
        } else if ((matcher = Pattern.compile("/store/stickers/(\\d+)/(\\d+)\\.png").matcher(path)).matches()) {
            int pack = Integer.parseInt(matcher.group(1));
            int index = Integer.parseInt(matcher.group(2));
            send(exchange, 200, "image/png", png(96, 96, colorOf("sticker" + pack + "/" + index), pack == 1));
        } else if (path.equals("/store/api/publish/options")) {
            JsonObject answer = success();
            answer.add("categories", mGson.toJsonTree(CATEGORIES));
            json(exchange, answer);
        } else if (path.equals("/store/api/albums/upload")) {
            json(exchange, upload(query, body));
        } else if (path.equals("/store/albums/list/android/")) {
            banner(exchange, query);
        } else if (path.equals("/store/") || path.startsWith("/store/")) {
            store(exchange, path.substring("/store/".length()), query);
        } else if (path.startsWith("/news")) {
            html(exchange, 200, "News", newsList());
        } else if (path.equals("/community/register/")) {
            register(exchange, exchange.getRequestMethod().equals("POST") ? parseForm(new String(body, StandardCharsets.UTF_8)) : null);
        } else if (path.equals("/community/password/recover/")) {
            recover(exchange, exchange.getRequestMethod().equals("POST") ? parseForm(new String(body, StandardCharsets.UTF_8)) : null);
        } else if (path.equals("/images/search")) {
            imageSearch(exchange, query.get("q"));
        } else if ((matcher = Pattern.compile("/images/([^/]+)/(\\d+)\\.png").matcher(path)).matches()) {
            send(exchange, 200, "image/png", png(256, 192, colorOf(matcher.group(1) + "/" + matcher.group(2)), false));
        } else if (path.equals("/video/info")) {
            videoInfo(exchange, query);
        } else if ((matcher = Pattern.compile("/video/stream/([^/]+)\\.mp4").matcher(path)).matches() && mVideos.contains(matcher.group(1))) {
            send(exchange, 200, "video/mp4", bytes("video " + matcher.group(1)));
        } else if (path.equals("/facebook/")) {
            html(exchange, 200, "Facebook page", "<p>Like us!</p>");
        } else {
            send(exchange, 404, "text/plain", bytes("Not found: " + path));
        }
    }

    // ---- community ----

    private JsonObject login(JsonObject request) {
        User user = mUsers.get(string(request, "username"));
        if (user == null || !user.password.equals(string(request, "password"))) {
            return failed("Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, user.name);
        JsonObject answer = success("token", token);
        answer.add("data", profile(user));
        return answer;
    }

    private JsonObject like(JsonObject request, String albumPk) {
        User user = userOf(string(request, "token"));
        if (user == null) {
            return failed("Not logged in");
        }
        Album album = albumOf(albumPk);
        if (album == null) {
            return failed("No such album");
        }
        if (request.has("unlike") && request.get("unlike").getAsBoolean()) {
            user.likes.remove(album.pk);
        } else {
            user.likes.add(album.pk);
        }
        return success();
    }

    private JsonObject profile(User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("user_pk", user.pk);
        profile.addProperty("username", user.name);
        profile.addProperty("first_name", user.name);
        JsonArray liked = new JsonArray();
        for (long pk : user.likes) {
            liked.add(albumJson(mAlbums.get(pk)));
        }
        JsonArray albums = new JsonArray();
        long plays = 0;
        for (Album album : mAlbums.values()) {
            if (user.name.equals(album.owner)) {
                albums.add(albumJson(album));
                plays += album.plays;
            }
        }
        profile.addProperty("plays_count", plays);
        profile.add("liked_albums", liked);
        profile.addProperty("liked_albums_count", liked.size());
        profile.add("albums", albums);
        profile.add("followed", new JsonArray());
        profile.add("following", new JsonArray());
        return profile;
    }

    private void register(HttpExchange exchange, Map<String, String> form) throws IOException {
        String page = "<form method=\"post\"><input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Join\"/></form>";
        if (form == null) {
            html(exchange, 200, "Register", page);
        } else if (empty(form.get("username")) || form.get("password") == null
                || form.get("password").length() < MIN_PASSWORD_LENGTH || mUsers.containsKey(form.get("username"))) {
            html(exchange, 400, "Register", "<p>This name is taken or the password is too short.</p>" + page);
        } else {
            addUser(form.get("username"), form.get("password"));
            html(exchange, 200, "Register", "<p>Welcome, " + escape(form.get("username")) + "!</p>");
        }
    }

    private void recover(HttpExchange exchange, Map<String, String> form) throws IOException {
        String page = "<form method=\"post\"><input name=\"username\"/><input type=\"submit\" value=\"Send\"/></form>";
        if (form == null) {
            html(exchange, 200, "Forgot password", page);
        } else if (mUsers.containsKey(form.get("username"))) {
            html(exchange, 200, "Forgot password", "<p>A link to a new password was sent to " + escape(form.get("username")) + ".</p>");
        } else {
            html(exchange, 404, "Forgot password", "<p>No such user.</p>" + page);
        }
    }

    // ---- store ----

    private JsonObject upload(Map<String, String> query, byte[] zip) throws IOException {
        User user = userOf(query.get("token"));
        if (user == null) {
            return failed("Not logged in");
        }
        List<String> files = new ArrayList<String>();
        TreeSet<String> pages = new TreeSet<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            files.add(entry.getName());
            Matcher page = Pattern.compile("(photo\\d+)/.*").matcher(entry.getName());
            if (page.matches()) {
                pages.add(page.group(1));
            }
        }
        if (!files.contains("albumModal.plist")) {
            return failed("Not a game: albumModal.plist is missing");
        }
        String name = empty(query.get("name")) ? "Untitled" : query.get("name");
        long pk = addAlbum(name, name + ", a game of " + pages.size() + " pages by " + user.name
                + (empty(query.get("category")) ? "." : " in " + query.get("category") + "."));
        Album album = mAlbums.get(pk);
        album.owner = user.name;
        album.category = query.get("category");
        album.files = files;
        JsonObject answer = success();
        answer.addProperty("pk", pk);
        return answer;
    }

    private JsonArray stickerPacks() {
        String[][] packs = {{"Shapes", "4", "0"}, {"Backgrounds", "2", "1"}};
        JsonArray answer = new JsonArray();
        for (int i = 0; i < packs.length; i++) {
            int pk = i + 1;
            JsonObject pack = new JsonObject();
            pack.addProperty("pk", pk);
            pack.addProperty("name", packs[i][0]);
            pack.addProperty("icon", mBaseUrl + "store/stickers/" + pk + "/0.png");
            JsonArray stickers = new JsonArray();
            for (int n = 0; n < Integer.parseInt(packs[i][1]); n++) {
                JsonObject sticker = new JsonObject();
                sticker.addProperty("image", mBaseUrl + "store/stickers/" + pk + "/" + n + ".png");
                sticker.addProperty("type", Integer.parseInt(packs[i][2]));
                stickers.add(sticker);
            }
            pack.add("stickers", stickers);
            answer.add(pack);
        }
        return answer;
    }

    private void banner(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (empty(query.get("bundle_id")) || empty(query.get("ver"))) {
            html(exchange, 400, "Banner", "<p>bundle_id and ver are required.</p>");
            return;
        }
        StringBuilder list = new StringBuilder("<p>Games for " + escape(query.get("bundle_id")) + " "
                + escape(query.get("ver")) + " (" + escape(query.get("client")) + ")</p>");
        for (Album album : mAlbums.values()) {
            list.append("<a href=\"").append(mBaseUrl).append("store/").append(album.pk).append("\">")
                    .append(escape(album.name)).append("</a> ");
        }
        html(exchange, 200, "Banner", list.toString());
    }

    /** "" is the front page, a number an album's page, other words a search of album names. */
    private void store(HttpExchange exchange, String args, Map<String, String> query) throws IOException {
        args = URLDecoder.decode(args, "UTF-8").replaceAll("/$", "");
        if (args.matches("\\d+")) {
            Album album = mAlbums.get(Long.parseLong(args));
            if (album == null) {
                html(exchange, 404, "Store", "<p>No such game.</p>");
                return;
            }
            int likes = 0;
            for (User user : mUsers.values()) {
                likes += user.likes.contains(album.pk) ? 1 : 0;
            }
            html(exchange, 200, album.name, "<p>" + escape(album.description) + "</p><p>" + likes + " likes, "
                    + album.plays + " plays</p>");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (Album album : mAlbums.values()) {
            if (album.name.toLowerCase().contains(args.toLowerCase())) {
                list.append("<li><a href=\"").append(mBaseUrl).append("store/").append(album.pk).append("\">")
                        .append(escape(album.name)).append("</a></li>");
            }
        }
        html(exchange, 200, args.isEmpty() ? "Store" : "Store: " + args,
                list.length() == 0 ? "<p>No games found.</p>" : "<ul>" + list + "</ul>");
    }

    private String newsList() {
        StringBuilder news = new StringBuilder("<ul>");
        List<Album> albums = new ArrayList<Album>(mAlbums.values());
        Collections.reverse(albums);
        for (Album album : albums) {
            news.append("<li>New game: ").append(escape(album.name)).append("</li>");
        }
        return news.append("</ul>").toString();
    }

    // ---- images and video ----

    private void imageSearch(HttpExchange exchange, String key) throws IOException {
        JsonArray results = new JsonArray();
        if (!empty(key)) {
            String word = key.trim().replaceAll("[^A-Za-z0-9]+", "-");
            for (int n = 0; n < SEARCH_RESULTS; n++) {
                JsonObject result = new JsonObject();
                result.addProperty("url", mBaseUrl + "images/" + word + "/" + n + ".png");
                results.add(result);
            }
        }
        send(exchange, 200, "application/json", bytes(mGson.toJson(results)));
    }

    private void videoInfo(HttpExchange exchange, Map<String, String> query) throws IOException {
        String id = query.get("video_id");
        if (id == null || !mVideos.contains(id)) {
            send(exchange, 404, "application/json", bytes("{\"error\":\"unknown video\"}"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", mBaseUrl + "video/stream/" + id + ".mp4?quality=" + query.get("quality"));
        send(exchange, 200, "application/json", bytes(mGson.toJson(answer)));
    }

    /** A PNG of one solid colour, filling the image or, with oval, an ellipse on transparency. */
    static byte[] png(int width, int height, int rgb, boolean oval) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                double dx = (x + 0.5) / width - 0.5, dy = (y + 0.5) / height - 0.5;
                boolean inside = !oval || dx * dx + dy * dy <= 0.25;
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
                raw.write(inside ? 0xff : 0);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, width);
        writeInt(header, height);
        header.write(new byte[]{8, 6, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xff);
        out.write(value >>> 8 & 0xff);
        out.write(value & 0xff);
    }

    /** A bright colour that differs for different names. */
    private static int colorOf(String name) {
        int[] colors = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0xFB8C00, 0x00ACC1, 0x6D4C41};
        return colors[(name.hashCode() & 0x7fffffff) % colors.length];
    }

    // ---- helpers ----

    private User userOf(String token) {
        String name = token == null ? null : mTokens.get(token);
        return name == null ? null : mUsers.get(name);
    }

    private Album albumOf(String pk) {
        return pk.matches("\\d+") ? mAlbums.get(Long.parseLong(pk)) : null;
    }

    private JsonObject albumJson(Album album) {
        JsonObject json = new JsonObject();
        json.addProperty("pk", album.pk);
        json.addProperty("name", album.name);
        json.addProperty("description", album.description);
        return json;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "success");
        return answer;
    }

    private static JsonObject success(String key, String value) {
        JsonObject answer = success();
        answer.addProperty(key, value);
        return answer;
    }

    private static JsonObject success(String key, JsonElement value) {
        JsonObject answer = success();
        answer.add(key, value);
        return answer;
    }

    private static JsonObject failed(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "failed");
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject parseJson(byte[] body) {
        JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", bytes(mGson.toJson(answer)));
    }

    private static void html(HttpExchange exchange, int status, String title, String content) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", bytes("<html><head><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + content + "</body></html>"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
