/*
 * Signs a user in by posting a user name and password, keeps the returned OAuth token in a static
 * field, and uses that token to fetch the album list and, for one album, its photo list. Every
 * network call goes through request, which builds the URL from the "pio.server" system property,
 * sends a GET or a form POST, and returns only the "content" object of a 200 answer. Results sit
 * in static lists that each successful load replaces whole, and the getters return whatever was
 * loaded last. loadAlbums and loadAlbumPhotos use the token, so login must have stored one first.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import print.io.beans.PhotoBucketAlbum;
import print.io.beans.PhotoBucketPhoto;

/**
 * Photobucket: user name and password sign-in, then albums and album photos. The service can't be
 * had; the stand-in server (system property "pio.server") answers. All calls block, so they run
 * on worker threads.
 */
public class PhotoBucketApi {

    /**
     * OAuth token shared by every caller; set only by login, and only when the answer holds a
     * non-empty "oauth_token". Nothing here clears it.
     */
    private static String session;
    /**
     * Starts as an empty list, so getAlbums returns a list even before any load; a failed load
     * keeps the previous list.
     */
    private static ArrayList<PhotoBucketAlbum> albums = new ArrayList<PhotoBucketAlbum>();
    /**
     * Same rules as albums: starts empty, and only a fully parsed answer replaces it.
     */
    private static ArrayList<PhotoBucketPhoto> albumPhotos = new ArrayList<PhotoBucketPhoto>();

    /** Signs in and loads the albums; true keeps the session token. */
    public static boolean login(Context context, String user, String pass) {
        try {
            // Each value is URL-encoded so an '&' or '=' in a credential cannot split the form;
            // for example "a&b" is sent as "a%26b".
            String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
            JSONObject content = request("/photobucket/login", form.getBytes("UTF-8"));
            // optString returns "" for a missing key, so this single length check rejects both a
            // missing token and an empty one.
            if (content == null || content.optString("oauth_token").length() == 0) {
                return false;
            }
            session = content.optString("oauth_token");
            // Login's result is the album load's result, so false can come back after the token
            // has already been stored.
            return loadAlbums();
        } catch (Exception e) {
            // Any failure, whether encoding, network or JSON, is printed and reported as false
            // rather than thrown.
            e.printStackTrace();
            return false;
        }
    }

    /** The session token; null until login succeeds. */
    public static Object getSession() {
        return session;
    }

    /** Loads the user's albums into a new list for getAlbums. */
    public static boolean loadAlbums() {
        try {
            // A null form makes request send a GET; the token travels as a query parameter.
            JSONObject content = request("/photobucket/albums?oauth_token=" + URLEncoder.encode(session, "UTF-8"), null);
            // A non-200 answer gives null content, and a missing or non-array "albums" gives null
            // too; both end in false.
            JSONArray array = content == null ? null : content.optJSONArray("albums");
            if (array == null) {
                return false;
            }
            // Entries are parsed into a local list and assigned only after the loop, so a
            // getJSONObject failure partway through leaves the old albums in place.
            ArrayList<PhotoBucketAlbum> list = new ArrayList<PhotoBucketAlbum>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject album = array.getJSONObject(i);
                // optString turns a missing id or title into "" rather than failing.
                list.add(new PhotoBucketAlbum(album.optString("id"), album.optString("title")));
            }
            albums = list;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the stored list itself, so every caller sees the same list object until the next
     * successful load swaps it.
     */
    public static ArrayList<PhotoBucketAlbum> getAlbums() {
        return albums;
    }

    /** Loads one album's photos into a new list for getAlbumPhotos. */
    public static boolean loadAlbumPhotos(String albumId) {
        try {
            // The album id is URL-encoded before it goes into the path, along with the token in
            // the query.
            JSONObject content = request("/photobucket/albums/" + URLEncoder.encode(albumId, "UTF-8")
                    + "/photos?oauth_token=" + URLEncoder.encode(session, "UTF-8"), null);
            // This answer keeps the photos under "media", not "albums".
            JSONArray array = content == null ? null : content.optJSONArray("media");
            if (array == null) {
                return false;
            }
            ArrayList<PhotoBucketPhoto> list = new ArrayList<PhotoBucketPhoto>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject media = array.getJSONObject(i);
                // Each photo keeps its full-size "url" and its "thumb"; a missing one becomes "".
                list.add(new PhotoBucketPhoto(media.optString("url"), media.optString("thumb")));
            }
            albumPhotos = list;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like getAlbums, hands out the list from the last successful loadAlbumPhotos, for whichever
     * album that was.
     */
    public static ArrayList<PhotoBucketPhoto> getAlbumPhotos() {
        return albumPhotos;
    }

    /** GET (form null) or form POST; the "content" of a 200 answer, else null. */
    private static JSONObject request(String path, byte[] form) throws Exception {
        // If "pio.server" is unset, the concatenation starts with "null" and the URL constructor
        // throws; the public methods turn that into false.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("pio.server") + path).openConnection();
        try {
            // Turning on output makes HttpURLConnection send a POST instead of a GET.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form);
                out.close();
            }
            // Only 200 counts as success; any other status returns null without the body being
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8. optJSONObject gives null when "content" is missing or
            // is not an object, and malformed JSON throws.
            return new JSONObject(body.toString("UTF-8")).optJSONObject("content");
        } finally {
            // Runs on every path, including the early null return and any exception.
            connection.disconnect();
        }
    }
}
