package print.io.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import print.io.network.RestClient;
import unnamed.AppUtils;
import unnamed.ResponseCallback;

/**
 * Flickr sign-in and photo listing. The service can't be had, so signing in is a stand-in: it
 * succeeds at once and keeps a made-up OAuth token in the app's prefs; the listing comes from the
 * stand-in server (system property "pio.server").
 */
public class Flickr {

    private static final String TOKEN = "flickr_oauth_token";

    /** The stored token, or null when logged out. */
    public static String getAccessToken(Context context) {
        return AppUtils.getPrefs(context).getString(TOKEN, null);
    }

    /** Stores a new token and calls back (true, token) on the main thread. */
    public static void authorize(Activity activity, final ResponseCallback callback) {
        final String token = UUID.randomUUID().toString();
        AppUtils.getPrefs(activity).edit().putString(TOKEN, token).commit();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(true, token);
            }
        });
    }

    public static void login(Activity activity, ResponseCallback callback) {
        authorize(activity, callback);
    }

    public static void logout(Context context) {
        AppUtils.getPrefs(context).edit().remove(TOKEN).commit();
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
        params.putString("nojsoncallback", "1");
        params.putString("extras", "url_o,url_q");
        params.putString("oauth_token", getAccessToken(activity));
        RestClient.asyncGet(System.getProperty("pio.server") + "/flickr/services/rest", params, callback);
    }
}
