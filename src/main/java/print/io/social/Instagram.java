package print.io.social;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import unnamed.AppUtils;
import unnamed.ResponseCallback;

/**
 * Instagram sign-in. The service can't be had, so signing in is a stand-in: it succeeds at once
 * and keeps a made-up OAuth 2 access token in the app's prefs. The photo listing goes through
 * RestClient.asyncGet with this token as "access_token".
 */
public class Instagram {

    private static final String TOKEN = "instagram_access_token";

    /** The stored access token, or null when logged out. */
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
}
