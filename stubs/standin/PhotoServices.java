/*
 * Stand-in server part: stands in for Instagram, Flickr, Dropbox, Picasa, Photobucket and the Facebook Graph API,
 * which can't be had. Each service answers under its own path of the stand-in server (system property "pio.server")
 * with the service's own JSON shapes, for a fixed set of sample photos: the plain one-colour PNGs in
 * stubs/data/photos, served under {pio.server}/photos/.
 *   Instagram   GET  /instagram/v1/users/self/media/recent?access_token=T[&max_id=N]  (two pages)
 *   Flickr      GET  /flickr/services/rest?method=flickr.people.getPhotos&format=json&nojsoncallback=1&extras=..&oauth_token=T
 *   Dropbox     GET  /dropbox/1/metadata/dropbox{path}, /dropbox/1/thumbnails/dropbox{path}, /dropbox/1/files/dropbox{path}
 *                    (OAuth 1.0 Authorization header required)
 *   Picasa      GET  /picasa/data/feed/api/user/default[/albumid/{id}]?alt=json&access_token=T  (refused: 403 "Token invalid")
 *   Photobucket POST /photobucket/login (username, password), GET /photobucket/albums[/{id}/photos]?oauth_token=T
 *   Facebook    GET  /facebook/me, /facebook/me/friends, /facebook/{user}/albums, /facebook/{album or "me"}/photos
 *                    (pages of two), /facebook/{photo or user}/picture; POST /facebook/me/photos; ?access_token=T
 * Sign-in to these services is a stand-in in the app (it makes up a token), so any token is accepted except a
 * missing one or one starting with "invalid"; Photobucket accepts only tokens it issued at login.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PhotoServices {

    /** The sample photos: file name (without .png), width, height; the same as stubs/data/photos. */
    private static final Object[][] PHOTOS = {
            { "red", 800, 600 }, { "orange", 600, 800 }, { "yellow", 640, 640 },
            { "green", 1024, 768 }, { "blue", 768, 1024 }, { "purple", 1200, 800 } };

    /** Dropbox folders and their entries; names ending in .png are sample photos. */
    private static final Map<String, List<String>> DROPBOX = new LinkedHashMap<String, List<String>>();

    static {
        DROPBOX.put("/", Arrays.asList("/Photos", "/notes.txt", "/red.png", "/orange.png"));
        DROPBOX.put("/Photos", Arrays.asList("/Photos/Trip", "/Photos/yellow.png", "/Photos/green.png"));
        DROPBOX.put("/Photos/Trip", Arrays.asList("/Photos/Trip/blue.png", "/Photos/Trip/purple.png"));
    }

    /** Picasa and Photobucket albums: id, title, photo indexes. */
    private static final Object[][] ALBUMS = {
            { "5001", "Summer", new int[] { 0, 1, 2 } }, { "5002", "Winter", new int[] { 3, 4, 5 } } };

    /** Facebook: user id -> name, user id -> albums (id, name, photo indexes). */
    private static final String ME = "100001";
    private static final String[][] USERS = { { ME, "Sam Sample" }, { "100002", "Ann Lee" }, { "100003", "Bob Stone" } };
    private static final Object[][] FB_ALBUMS = {
            { ME, "200001", "Summer", new int[] { 0, 1, 2 } }, { ME, "200002", "Winter", new int[] { 3, 4, 5 } },
            { "100002", "200003", "Trip", new int[] { 4, 5 } }, { "100003", "200004", "Garden", new int[] { 3 } } };
    private static final int[] FB_PHOTOS_OF_ME = { 0, 3 };
    private static final int FB_PAGE = 2;

    /** Bodies of the photos posted to Facebook (POST me/photos), oldest first. */
    public static final List<byte[]> facebookPosts = Collections.synchronizedList(new java.util.ArrayList<byte[]>());
    private static final Set<String> photobucketTokens = Collections.synchronizedSet(new HashSet<String>());
    private static File photoDir;

    public static void register(HttpServer server) {
        photoDir = findPhotoDir();
        server.createContext("/photos/", (Service) (exchange, request, path) -> {
            int index = photoIndex(path);
            if (index < 0) {
                StoreServer.sendJson(exchange, 404, new JSONObject().put("error", "no such photo"));
            } else {
                sendPhoto(exchange, index);
            }
        });
        server.createContext("/instagram/", (Service) PhotoServices::instagram);
        server.createContext("/flickr/", (Service) PhotoServices::flickr);
        server.createContext("/dropbox/", (Service) (exchange, request, path) -> dropbox(exchange, path));
        server.createContext("/picasa/", (Service) PhotoServices::picasa);
        server.createContext("/photobucket/", (Service) PhotoServices::photobucket);
        server.createContext("/facebook/", (Service) PhotoServices::facebook);
    }

    /** A handler given the path below its context ("/photos/red.png" -> "red.png"). */
    private interface Service extends HttpHandler {
        void answer(HttpExchange exchange, StoreServer.Request request, String path) throws Exception;

        default void handle(HttpExchange exchange) throws IOException {
            try {
                answer(exchange, new StoreServer.Request(exchange),
                        exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()));
            } catch (Exception e) {
                e.printStackTrace();
                StoreServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } finally {
                exchange.close();
            }
        }
    }

    // ---- Instagram ----

    private static void instagram(HttpExchange exchange, StoreServer.Request request, String path) throws Exception {
        if (!path.equals("v1/users/self/media/recent")) {
            StoreServer.sendJson(exchange, 404, instagramMeta(404, "APINotFoundError", "this request does not exist"));
            return;
        }
        String token = request.param("access_token");
        if (!valid(token)) {
            StoreServer.sendJson(exchange, 400, instagramMeta(400, "OAuthAccessTokenException",
                    "The access_token provided is invalid."));
            return;
        }
        // On Instagram, max_id is a media id, but here it is a zero-based index into PHOTOS. Pages
        // hold three photos, so 0 gives indexes 0 to 2 and next_max_id "3", and 3 gives indexes 3
        // to 5 with no next page.
        int from = request.param("max_id") == null ? 0 : Integer.parseInt(request.param("max_id"));
        int to = Math.min(from + 3, PHOTOS.length);
        JSONArray data = new JSONArray();
        for (int i = from; i < to; i++) {
            data.put(new JSONObject().put("id", i + "_1").put("type", "image")
                    .put("images", new JSONObject()
                            .put("thumbnail", new JSONObject().put("url", photoUrl(i)).put("width", 150).put("height", 150))
                            .put("standard_resolution", new JSONObject().put("url", photoUrl(i))
                                    .put("width", width(i)).put("height", height(i)))));
        }
        JSONObject pagination = new JSONObject();
        if (to < PHOTOS.length) {
            pagination.put("next_max_id", String.valueOf(to)).put("next_url", base() + "/instagram/v1/users/self/media/recent?access_token="
                    + URLEncoder.encode(token, "UTF-8") + "&max_id=" + to);
        }
        StoreServer.sendJson(exchange, 200, new JSONObject().put("pagination", pagination)
                .put("meta", new JSONObject().put("code", 200)).put("data", data));
    }

    private static JSONObject instagramMeta(int code, String type, String message) throws JSONException {
        return new JSONObject().put("meta", new JSONObject().put("code", code).put("error_type", type).put("error_message", message));
    }

    // ---- Flickr ----

    private static void flickr(HttpExchange exchange, StoreServer.Request request, String path) throws Exception {
        if (!path.equals("services/rest")) {
            StoreServer.sendJson(exchange, 404, new JSONObject().put("stat", "fail").put("code", 0).put("message", "not found"));
            return;
        }
        if (!valid(request.param("oauth_token"))) {
            StoreServer.sendJson(exchange, 200, new JSONObject().put("stat", "fail").put("code", 98).put("message", "Invalid auth token"));
            return;
        }
        String method = request.param("method");
        if (!"flickr.people.getPhotos".equals(method)) {
            StoreServer.sendJson(exchange, 200, new JSONObject().put("stat", "fail").put("code", 112)
                    .put("message", "Method \"" + method + "\" not found"));
            return;
        }
        JSONArray photo = new JSONArray();
        for (int i = 0; i < PHOTOS.length; i++) {
            photo.put(new JSONObject().put("id", String.valueOf(7001 + i)).put("owner", "me").put("title", name(i))
                    .put("url_o", photoUrl(i)).put("width_o", String.valueOf(width(i))).put("height_o", String.valueOf(height(i)))
                    .put("url_q", photoUrl(i)).put("width_q", "150").put("height_q", "150"));
        }
        // Paging parameters are ignored, so all six photos come back as page 1 of 1, whereas
        // Flickr splits results by per_page and page.
        StoreServer.sendJson(exchange, 200, new JSONObject().put("stat", "ok").put("photos", new JSONObject()
                .put("page", 1).put("pages", 1).put("perpage", 100).put("total", PHOTOS.length).put("photo", photo)));
    }

    // ---- Dropbox ----

    private static void dropbox(HttpExchange exchange, String path) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the presence of the OAuth header fields is checked and the signature is never
        // verified, unlike Dropbox, which rejects a request whose signature does not match.
        if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_token=\"") || !auth.contains("oauth_signature=\"")) {
            StoreServer.sendJson(exchange, 401, new JSONObject().put("error", "Unauthorized"));
            return;
        }
        String[] prefixes = { "1/metadata/dropbox", "1/thumbnails/dropbox", "1/files/dropbox" };
        for (int kind = 0; kind < prefixes.length; kind++) {
            if (!path.startsWith(prefixes[kind])) {
                continue;
            }
            String file = path.substring(prefixes[kind].length());
            if (file.length() > 1 && file.endsWith("/")) {
                file = file.substring(0, file.length() - 1);
            }
            if (file.length() == 0) {
                file = "/";
            }
            if (!DROPBOX.containsKey(file) && !isDropboxFile(file)) {
                StoreServer.sendJson(exchange, 404, new JSONObject().put("error", "Path '" + file + "' not found"));
            } else if (kind == 0) {
                JSONObject metadata = dropboxEntry(file);
                if (DROPBOX.containsKey(file)) {
                    JSONArray contents = new JSONArray();
                    for (String entry : DROPBOX.get(file)) {
                        contents.put(dropboxEntry(entry));
                    }
                    metadata.put("hash", Integer.toHexString(file.hashCode())).put("contents", contents);
                }
                StoreServer.sendJson(exchange, 200, metadata);
            } else if (photoIndex(file) >= 0) {
                sendPhoto(exchange, photoIndex(file));
            } else if (kind == 2 && !DROPBOX.containsKey(file)) {
                StoreServer.send(exchange, 200, "text/plain", "Sample notes.\n".getBytes("UTF-8"));
            } else {
                StoreServer.sendJson(exchange, 415, new JSONObject().put("error", "No thumbnail for " + file));
            }
            return;
        }
        StoreServer.sendJson(exchange, 404, new JSONObject().put("error", "Unknown API call"));
    }

    private static boolean isDropboxFile(String path) {
        for (List<String> entries : DROPBOX.values()) {
            if (entries.contains(path) && !DROPBOX.containsKey(path)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject dropboxEntry(String path) throws Exception {
        boolean dir = DROPBOX.containsKey(path);
        int photo = photoIndex(path);
        JSONObject entry = new JSONObject().put("path", path).put("is_dir", dir).put("thumb_exists", photo >= 0)
                .put("root", "dropbox").put("icon", dir ? "folder" : photo >= 0 ? "page_white_picture" : "page_white_text");
        if (!dir) {
            long bytes = photo >= 0 ? photoFile(photo).length() : 14;
            entry.put("bytes", bytes).put("size", bytes + " bytes").put("mime_type", photo >= 0 ? "image/png" : "text/plain");
        }
        return entry;
    }

    // ---- Picasa ----

    private static void picasa(HttpExchange exchange, StoreServer.Request request, String path) throws Exception {
        String feedPath = "data/feed/api/user/default";
        if (!valid(request.param("access_token"))) {
            StoreServer.send(exchange, 403, "text/plain", "Token invalid - Invalid token: Cannot parse AuthSub token.".getBytes("UTF-8"));
            return;
        }
        JSONArray entry = new JSONArray();
        if (path.equals(feedPath)) {
            for (Object[] album : ALBUMS) {
                int[] photos = (int[]) album[2];
                entry.put(new JSONObject().put("gphoto$id", t(album[0])).put("title", t(album[1]))
                        .put("gphoto$numphotos", t(photos.length)).put("media$group", picasaThumbnail(photos[0])));
            }
        } else if (path.startsWith(feedPath + "/albumid/") && album(path.substring((feedPath + "/albumid/").length())) != null) {
            for (int i : (int[]) album(path.substring((feedPath + "/albumid/").length()))[2]) {
                entry.put(new JSONObject().put("gphoto$id", t(String.valueOf(6001 + i))).put("title", t(name(i) + ".png"))
                        .put("content", new JSONObject().put("type", "image/png").put("src", photoUrl(i)))
                        .put("gphoto$width", t(String.valueOf(width(i)))).put("gphoto$height", t(String.valueOf(height(i))))
                        .put("media$group", picasaThumbnail(i)));
            }
        } else {
            StoreServer.send(exchange, 404, "text/plain", "No album found.".getBytes("UTF-8"));
            return;
        }
        StoreServer.sendJson(exchange, 200, new JSONObject().put("version", "1.0").put("encoding", "UTF-8")
                .put("feed", new JSONObject().put("entry", entry)));
    }

    private static JSONObject t(Object value) throws JSONException {
        return new JSONObject().put("$t", value);
    }

    private static JSONObject picasaThumbnail(int photo) throws JSONException {
        return new JSONObject().put("media$thumbnail", new JSONArray().put(new JSONObject().put("url", photoUrl(photo))
                .put("width", 160).put("height", 160)));
    }

    private static Object[] album(String id) {
        for (Object[] album : ALBUMS) {
            if (album[0].equals(id)) {
                return album;
            }
        }
        return null;
    }

    // ---- Photobucket ----

    private static void photobucket(HttpExchange exchange, StoreServer.Request request, String path) throws Exception {
        if (path.equals("login") && exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : request.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String user = form.get("username");
            String pass = form.get("password");
            // Any non-empty username and password are accepted, and the token issued is a random
            // UUID, unlike Photobucket, which checks the credentials against an account.
            if (user == null || user.trim().length() == 0 || pass == null || pass.length() == 0) {
                StoreServer.sendJson(exchange, 401, new JSONObject().put("status", "Exception").put("message", "Invalid username or password"));
                return;
            }
            String token = UUID.randomUUID().toString();
            photobucketTokens.add(token);
            StoreServer.sendJson(exchange, 200, new JSONObject().put("status", "OK")
                    .put("content", new JSONObject().put("username", user.trim()).put("oauth_token", token)));
            return;
        }
        if (!photobucketTokens.contains(request.param("oauth_token"))) {
            StoreServer.sendJson(exchange, 401, new JSONObject().put("status", "Exception").put("message", "Authentication failed"));
            return;
        }
        JSONObject content = new JSONObject();
        if (path.equals("albums")) {
            JSONArray albums = new JSONArray();
            for (Object[] album : ALBUMS) {
                albums.put(new JSONObject().put("id", album[0]).put("title", album[1]).put("photo_count", ((int[]) album[2]).length));
            }
            content.put("albums", albums);
        } else if (path.startsWith("albums/") && path.endsWith("/photos")
                && album(path.substring("albums/".length(), path.length() - "/photos".length())) != null) {
            JSONArray media = new JSONArray();
            for (int i : (int[]) album(path.substring("albums/".length(), path.length() - "/photos".length()))[2]) {
                media.put(new JSONObject().put("name", name(i) + ".png").put("url", photoUrl(i)).put("thumb", photoUrl(i)));
            }
            content.put("media", media);
        } else {
            StoreServer.sendJson(exchange, 404, new JSONObject().put("status", "Exception").put("message", "Not found"));
            return;
        }
        StoreServer.sendJson(exchange, 200, new JSONObject().put("status", "OK").put("content", content));
    }

    // ---- Facebook Graph ----

    private static void facebook(HttpExchange exchange, StoreServer.Request request, String path) throws Exception {
        String token = request.param("access_token");
        String[] parts = path.split("/");
        String id = parts[0].equals("me") ? ME : parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        if (edge.equals("picture") && (user(id) != null || photoIndex(id) >= 0)) {
            sendPhoto(exchange, user(id) != null ? Integer.parseInt(id) % PHOTOS.length : photoIndex(id));
            return;
        }
        if (!valid(token)) {
            StoreServer.sendJson(exchange, 400, new JSONObject().put("error", new JSONObject()
                    .put("message", "Invalid OAuth access token.").put("type", "OAuthException").put("code", 190)));
            return;
        }
        if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            if (parts.length == 2 && id.equals(ME) && edge.equals("photos") && request.body.length > 0) {
                facebookPosts.add(request.body);
                // The photo id comes from the upload size, not from any store: a 12345-byte body
                // gives 310000 + 2345 = "312345", so two uploads of the same size get the same id.
                String photoId = String.valueOf(310000 + request.body.length % 10000);
                StoreServer.sendJson(exchange, 200, new JSONObject().put("id", photoId).put("post_id", ME + "_" + photoId));
            } else {
                graphError(exchange);
            }
            return;
        }
        JSONArray data = new JSONArray();
        if (parts.length == 1 && user(id) != null) {
            StoreServer.sendJson(exchange, 200, new JSONObject().put("id", id).put("name", user(id)));
            return;
        } else if (parts.length == 2 && id.equals(ME) && edge.equals("friends")) {
            for (String[] user : USERS) {
                if (!user[0].equals(ME)) {
                    data.put(new JSONObject().put("id", user[0]).put("name", user[1]));
                }
            }
        } else if (parts.length == 2 && user(id) != null && edge.equals("albums")) {
            for (Object[] album : FB_ALBUMS) {
                if (album[0].equals(id)) {
                    int[] photos = (int[]) album[3];
                    data.put(new JSONObject().put("id", album[1]).put("name", album[2]).put("count", photos.length)
                            .put("cover_photo", facebookPhotoId(photos[0])).put("type", "normal"));
                }
            }
        } else if (parts.length == 2 && edge.equals("photos") && (id.equals(ME) || facebookAlbum(id) != null)) {
            int[] photos = id.equals(ME) ? FB_PHOTOS_OF_ME : (int[]) facebookAlbum(id)[3];
            int offset = request.param("offset") == null ? 0 : Integer.parseInt(request.param("offset"));
            for (int i = offset; i < Math.min(offset + FB_PAGE, photos.length); i++) {
                data.put(new JSONObject().put("id", facebookPhotoId(photos[i])).put("picture", photoUrl(photos[i]))
                        .put("source", photoUrl(photos[i])).put("width", width(photos[i])).put("height", height(photos[i])));
            }
            JSONObject result = new JSONObject().put("data", data);
            if (offset + FB_PAGE < photos.length) {
                result.put("paging", new JSONObject().put("next", base() + "/facebook/" + parts[0] + "/photos?access_token="
                        + URLEncoder.encode(token, "UTF-8") + "&limit=" + FB_PAGE + "&offset=" + (offset + FB_PAGE)));
            }
            StoreServer.sendJson(exchange, 200, result);
            return;
        } else {
            graphError(exchange);
            return;
        }
        StoreServer.sendJson(exchange, 200, new JSONObject().put("data", data));
    }

    private static void graphError(HttpExchange exchange) throws Exception {
        StoreServer.sendJson(exchange, 404, new JSONObject().put("error", new JSONObject()
                .put("message", "Unsupported request.").put("type", "GraphMethodException").put("code", 100)));
    }

    private static String user(String id) {
        for (String[] user : USERS) {
            if (user[0].equals(id)) {
                return user[1];
            }
        }
        return null;
    }

    private static Object[] facebookAlbum(String id) {
        for (Object[] album : FB_ALBUMS) {
            if (album[1].equals(id)) {
                return album;
            }
        }
        return null;
    }

    private static String facebookPhotoId(int photo) {
        return String.valueOf(300001 + photo);
    }

    // ---- sample photos ----

    /** Any token but a missing one or one starting with "invalid". */
    private static boolean valid(String token) {
        return token != null && !token.startsWith("invalid");
    }

    private static String base() {
        return System.getProperty("pio.server");
    }

    private static String name(int photo) {
        return (String) PHOTOS[photo][0];
    }

    private static int width(int photo) {
        return (Integer) PHOTOS[photo][1];
    }

    private static int height(int photo) {
        return (Integer) PHOTOS[photo][2];
    }

    private static String photoUrl(int photo) {
        return base() + "/photos/" + name(photo) + ".png";
    }

    /**
     * The sample photo a name stands for: "red.png", a path ending in "/red.png", or a Facebook photo id; else -1.
     */
    private static int photoIndex(String name) {
        for (int i = 0; i < PHOTOS.length; i++) {
            if (name.equals(name(i) + ".png") || name.endsWith("/" + name(i) + ".png") || name.equals(facebookPhotoId(i))) {
                return i;
            }
        }
        return -1;
    }

    private static File photoFile(int photo) {
        return new File(photoDir, name(photo) + ".png");
    }

    private static void sendPhoto(HttpExchange exchange, int photo) throws IOException {
        StoreServer.send(exchange, 200, "image/png", StoreServer.readAll(new FileInputStream(photoFile(photo))));
    }

    /** stubs/data/photos under the working directory or one of its parents. */
    private static File findPhotoDir() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File photos = new File(dir, "stubs/data/photos");
            if (photos.isDirectory()) {
                return photos;
            }
        }
        return new File("stubs/data/photos");
    }
}
