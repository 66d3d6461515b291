package print.io.social;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import print.io.network.RestClient;
import unnamed.AppUtils;
import unnamed.DropboxSession;
import unnamed.HttpRequestClient;
import unnamed.ResponseCallback;

/**
 * Dropbox (Core API v1, OAuth 1.0) sign-in (the stand-in in SignIn, a made-up access token and
 * secret) and folder listing; listings, thumbnails and files come from the stand-in server (system
 * property "pio.server"), each request signed with the DropboxSession.
 */
public class Dropbox {

    /**
     * The session is built from APP_KEY and APP_SECRET together with the stored token and secret
     * below.
     */
    private static final String APP_KEY = "pio-dropbox-app";
    private static final String APP_SECRET = "pio-dropbox-app-secret";
    private static final String TOKEN = "dropbox_access_token";
    /**
     * Prefs key of the access secret, which pairs with TOKEN. Logout removes both, so neither half
     * outlives the other.
     */
    private static final String SECRET = "dropbox_access_secret";

    /** The stored access token, or null when logged out. */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, TOKEN);
    }

    /** Stores a new token and secret and calls back (true, token) on the main thread. */
    public static void authorize(Activity activity, ResponseCallback callback) {
        // The secret is stored before the token, so by the time the callback reports the token,
        // both parts of the session are in the prefs.
        SignIn.store(activity, SECRET);
        SignIn.authorize(activity, TOKEN, callback);
    }

    public static void login(Activity activity, ResponseCallback callback) {
        authorize(activity, callback);
    }

    public static void logout(Context context) {
        SignIn.clear(context, TOKEN);
        SignIn.clear(context, SECRET);
    }

    /**
     * Calls back at once, on the calling thread, with a session for the stored token, signing in
     * first when there is none.
     */
    public static void requestSession(Context context, DropboxSession.DropboxSessionCallback callback) {
        // With no token the session would carry null credentials, so a new secret and token are
        // stored first.
        if (getAccessToken(context) == null) {
            SignIn.store(context, SECRET);
            SignIn.store(context, TOKEN);
        }
        // The token is read again because the branch above may just have stored it.
        callback.onSessionReady(new DropboxSession(APP_KEY, APP_SECRET, getAccessToken(context),
                AppUtils.getPrefs(context).getString(SECRET, null)));
    }

    /**
     * Lists a folder (null = root) with a signed metadata request; the body
     * {"contents":[{"path","is_dir","thumb_exists"},...]} comes back on the main thread, or
     * (false, null) when no answer came.
     */
    public static void loadFolder(Activity activity, final String path, final ResponseCallback callback) {
        requestSession(activity, new DropboxSession.DropboxSessionCallback() {
            @Override
            public void onSessionReady(final DropboxSession session) {
                // Bound to the main looper up front, so the callback runs on the main thread while
                // the request runs on the worker thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String body = null;
                        try {
                            InputStream in = RestClient.oAuthRequest(HttpRequestClient.HttpMethod.GET, System.getProperty("pio.server")
                                    + "/dropbox/1/metadata/dropbox" + (path == null ? "/" : path), null, session);
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                            }
                            in.close();
                            // On any failure body stays null, and the callback then gets (false,
                            // null).
                            body = out.toString("UTF-8");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A final copy is needed so the posted Runnable can read it.
                        final String response = body;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(response != null, response);
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
