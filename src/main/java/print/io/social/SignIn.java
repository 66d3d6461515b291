package print.io.social;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import unnamed.AppUtils;
import unnamed.ResponseCallback;

/**
 * Stand-in sign-in for Flickr, Instagram, Dropbox and Picasa: the services can't be had, so signing
 * in succeeds at once and keeps a made-up token in the app's prefs under the service's key.
 */
public class SignIn {

    /** The token stored under key, or null when logged out. */
    public static String getToken(Context context, String key) {
        return AppUtils.getPrefs(context).getString(key, null);
    }

    /** Stores a new token under key and returns it. */
    static String store(Context context, String key) {
        // A random UUID, so every sign-in gives a different token.
        String token = UUID.randomUUID().toString();
        // commit() writes before returning, so getToken sees the new token at once.
        AppUtils.getPrefs(context).edit().putString(key, token).commit();
        return token;
    }

    /** Stores a new token under key and calls back (true, token) on the main thread. */
    public static void authorize(Context context, String key, final ResponseCallback callback) {
        final String token = store(context, key);
        // The callback is posted even when this is called on the main thread, so it always runs
        // after authorize has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(true, token);
            }
        });
    }

    public static void clear(Context context, String key) {
        AppUtils.getPrefs(context).edit().remove(key).commit();
    }
}
