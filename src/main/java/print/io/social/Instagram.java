package print.io.social;

import android.app.Activity;
import android.content.Context;

import unnamed.ResponseCallback;

/**
 * Instagram sign-in (the stand-in in SignIn, a made-up OAuth 2 access token). The photo listing
 * goes through RestClient.asyncGet with this token as "access_token".
 */
public class Instagram {

    /**
     * Prefs key of the access token. Logout removes only this key, as no secret is kept for this
     * service.
     */
    private static final String TOKEN = "instagram_access_token";

    /** The stored access token, or null when logged out. */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, TOKEN);
    }

    /** Stores a new token and calls back (true, token) on the main thread. */
    public static void authorize(Activity activity, ResponseCallback callback) {
        // A new token is stored each time and replaces any earlier one under TOKEN.
        SignIn.authorize(activity, TOKEN, callback);
    }

    public static void login(Activity activity, ResponseCallback callback) {
        authorize(activity, callback);
    }

    public static void logout(Context context) {
        SignIn.clear(context, TOKEN);
    }
}
