package print.io.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import print.io.network.RestClient;
import unnamed.ResponseCallback;

/**
 * Flickr sign-in (the stand-in in SignIn, a made-up OAuth token) and photo listing, which comes
 * from the stand-in server (system property "pio.server").
 */
public class Flickr {

    private static final String TOKEN = "flickr_oauth_token";

    /** The stored token, or null when logged out. */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, TOKEN);
    }

    /** Stores a new token and calls back (true, token) on the main thread. */
    public static void authorize(Activity activity, ResponseCallback callback) {
        SignIn.authorize(activity, TOKEN, callback);
    }

    public static void login(Activity activity, ResponseCallback callback) {
        authorize(activity, callback);
    }

    public static void logout(Context context) {
        SignIn.clear(context, TOKEN);
    }

    /**
     * Lists the user's photos (flickr.people.getPhotos, JSON without callback, with the original
     * and square thumbnail urls); the body {"stat":"ok","photos":{"photo":[...]}} comes back on the
     * main thread.
     */
    public static void loadPhotos(Activity activity, ResponseCallback callback) {
        Bundle params = new Bundle();
        params.putString("method", "flickr.people.getPhotos");
        params.putString("format", "json");
        // With 1 the body is plain JSON rather than JSON wrapped in a callback, so it can be
        // parsed directly.
        params.putString("nojsoncallback", "1");
        params.putString("extras", "url_o,url_q");
        // This is null while logged out, because getAccessToken finds no token in the prefs.
        params.putString("oauth_token", getAccessToken(activity));
        // The server base comes from a system property. When it is unset, the URL begins with
        // "null".
        RestClient.asyncGet(System.getProperty("pio.server") + "/flickr/services/rest", params, callback);
    }
}
