package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import print.io.network.RestClient;
import print.io.social.SignIn;

/**
 * Picasa Web Albums (GData JSON, Google OAuth 2). Signing in is the stand-in in SignIn (a made-up
 * access token); albums and photos come from the stand-in server (system property "pio.server").
 * A body starting with "Token invalid" means the token was refused.
 */
public class PicasaApi {

    /**
     * Key under which SignIn keeps the Picasa token.
     */
    private static final String TOKEN = "picasa_access_token";

    /** The stored access token, or null when logged out. */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, TOKEN);
    }

    /** Stores a new token and calls back (true, token) on the main thread. */
    public static void startAuthorization(Activity activity, ResponseCallback callback) {
        SignIn.authorize(activity, TOKEN, callback);
    }

    /** Forgets the token (logout); callback, if any, gets (true, null). */
    public static void clearToken(Context context, ResponseCallback callback) {
        SignIn.clear(context, TOKEN);
        // The callback is optional here; a null one is skipped.
        if (callback != null) {
            callback.onResponse(true, null);
        }
    }

    /** The user's albums, {"feed":{"entry":[...]}}, on the main thread. */
    public static void loadAlbums(Activity activity, ResponseCallback callback) {
        // An empty path asks for the user's feed, which lists the albums.
        load(activity, "", callback);
    }

    /** The photos of one album, {"feed":{"entry":[...]}}, on the main thread. */
    public static void loadAlbumPhotos(Activity activity, String albumId, ResponseCallback callback) {
        // albumId goes into the path as given, with no encoding.
        load(activity, "/albumid/" + albumId, callback);
    }

    private static void load(Activity activity, String path, ResponseCallback callback) {
        Bundle params = new Bundle();
        params.putString("alt", "json");
        // Read on every call, so a token stored or cleared since the last request takes effect at
        // once.
        params.putString("access_token", getAccessToken(activity));
        RestClient.asyncGet(System.getProperty("pio.server") + "/picasa/data/feed/api/user/default" + path, params, callback);
    }
}
