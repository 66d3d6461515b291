/*
 * Reads a user's albums and an album's photos as JSON pages from the Graph paths under /facebook
 * on the server named by the system property pio.server, following each page's paging.next link
 * until none is left. Both loaders first ensure an open Facebook session through withSession, take
 * its token, fetch on a new thread and post results to the main looper. Results land in the static
 * albums and photos lists, written only on the main thread. albums is replaced only after a fully
 * successful load, while photos grows page by page and is never cleared here.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import print.io.beans.FacebookAlbum;
import print.io.beans.FacebookPhoto;

/**
 * Facebook albums and photos through the Graph API with the Facebook session's token. The service
 * can't be had; the stand-in server (system property "pio.server") answers the Graph paths under
 * /facebook. Callbacks run on the main thread.
 */
public class FacebookApi {

    /**
     * Replaced as a whole, on the main thread, when loadAlbums succeeds.
     */
    public static ArrayList<FacebookAlbum> albums = new ArrayList<FacebookAlbum>();
    /**
     * Only appended to here, so photos from successive loadPhotos calls accumulate.
     */
    public static ArrayList<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();

    /**
     * Loads all albums of a user ("me" or a friend id) into a new `albums` list, then calls back
     * (true, null); (false, null) when they could not be read. Signs in first when no session is
     * open.
     */
    public static void loadAlbums(final Activity activity, final String userId, final ResponseCallback callback) {
        withSession(activity, new Runnable() {
            @Override
            public void run() {
                // Read on the main thread once the session is open; the worker uses only this
                // copy.
                final String token = Session.getActiveSession().getAccessToken();
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Albums are gathered in a local list, so a failure midway leaves the
                        // previous albums in place.
                        final ArrayList<FacebookAlbum> list = new ArrayList<FacebookAlbum>();
                        boolean success = true;
                        try {
                            String next = graphUrl(userId + "/albums", token);
                            while (next != null) {
                                JSONObject page = get(next);
                                JSONArray data = page.optJSONArray("data");
                                for (int i = 0; data != null && i < data.length(); i++) {
                                    JSONObject json = data.getJSONObject(i);
                                    FacebookAlbum album = new FacebookAlbum(json.optString("id"), json.optString("cover_photo"),
                                            json.optString("name"), json.optInt("count"));
                                    // optString gives "" for a missing cover_photo, so an album
                                    // without a cover gets no picture url.
                                    if (album.getCoverPhotoId().length() > 0) {
                                        // The picture is a Graph url with the token in it, not a
                                        // downloaded image.
                                        album.setPicture(graphUrl(album.getCoverPhotoId() + "/picture", token));
                                    }
                                    list.add(album);
                                }
                                next = nextPage(page);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                        final boolean result = success;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result) {
                                    albums = list;
                                }
                                // The second argument is null in both outcomes; only the flag
                                // tells success from failure.
                                callback.onResponse(result, null);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Loads the photos of an album ("me" = photos of the user) page by page: each page is added to
     * `photos` and reported as (true, page body); then (true, null) when all are in, or
     * (false, null) on a failure.
     */
    public static void loadPhotos(final Activity activity, final String albumId, final ResponseCallback callback) {
        withSession(activity, new Runnable() {
            @Override
            public void run() {
                final String token = Session.getActiveSession().getAccessToken();
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = true;
                        try {
                            String next = graphUrl(albumId + "/photos", token);
                            while (next != null) {
                                // Each page goes to the main thread as soon as it is parsed, so
                                // early pages can be shown while later ones load.
                                final JSONObject page = get(next);
                                final ArrayList<FacebookPhoto> pagePhotos = new ArrayList<FacebookPhoto>();
                                JSONArray data = page.optJSONArray("data");
                                for (int i = 0; data != null && i < data.length(); i++) {
                                    pagePhotos.add(new FacebookPhoto(data.getJSONObject(i)));
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        photos.addAll(pagePhotos);
                                        // The response argument is the page re-serialized from the
                                        // parsed JSON.
                                        callback.onResponse(true, page.toString());
                                    }
                                });
                                // Pages already posted stay in photos even when a later page fails
                                // and the final call reports false.
                                next = nextPage(page);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            success = false;
                        }
                        final boolean result = success;
                        // Posted after every page, so with the main looper running posts in order,
                        // the final call comes last.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, null);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /** Runs task at once when a session is open, else after signing in. */
    private static void withSession(Activity activity, final Runnable task) {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            task.run();
            return;
        }
        Session.openActiveSession(activity, true, new Session.StatusCallback() {
            // openActiveSession's callback can fire on several state changes; done lets only the
            // first opened state run the task. If the session never opens, the task and therefore
            // the loader's callback never run.
            private boolean done;

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened() && !done) {
                    done = true;
                    task.run();
                }
            }
        });
    }

    private static String graphUrl(String path, String token) throws Exception {
        // The token is URL-encoded and the path is appended as given, e.g. "me/albums".
        return System.getProperty("pio.server") + "/facebook/" + path + "?access_token=" + URLEncoder.encode(token, "UTF-8");
    }

    private static String nextPage(JSONObject page) {
        JSONObject paging = page.optJSONObject("paging");
        // No paging object, or an empty next, returns null and ends the loop.
        String next = paging == null ? "" : paging.optString("next");
        return next.length() == 0 ? null : next;
    }

    private static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 throws, which the loaders count as a failed load.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 and must be one JSON object; an array or other text
            // makes JSONObject throw.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // disconnect runs even when reading or parsing throws.
            connection.disconnect();
        }
    }
}
