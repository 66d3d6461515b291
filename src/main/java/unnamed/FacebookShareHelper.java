/*
 * Posts the design shown in the activity's customize_product_view to the user's photos. The view's
 * product bitmap is PNG-encoded on the calling thread, then a worker thread uploads it as the raw
 * POST body to /facebook/me/photos on the server named by the system property pio.server, with the
 * session's token. The callback always runs on the main thread with a success flag and the
 * response text or a message.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import print.io.view.CustomizeProductView;

/**
 * Shares the design on the customize screen as a photo on the user's Facebook timeline (Graph API
 * POST me/photos). The service can't be had; the stand-in server (system property "pio.server")
 * answers under /facebook.
 */
public class FacebookShareHelper {

    /**
     * Set while a publish-permission request is pending; the activity saves it across recreation.
     */
    public static boolean pendingPublishReauthorization = false;

    /**
     * Posts the product bitmap of the activity's customize_product_view with the session's token;
     * the callback gets (success, response body or message) on the main thread.
     */
    public static void share(Activity activity, UiLifecycleHelper helper, Session session, final ResponseCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        CustomizeProductView view = (CustomizeProductView) activity.findViewById(AppResources.Id.customize_product_view);
        Bitmap design = view == null ? null : view.getProductBitmap();
        // A missing view or bitmap, or a session that is not open, fails without any network call;
        // the failure is still posted, so the callback never runs inside share itself.
        if (session == null || !session.isOpened() || design == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(false, "Nothing to share or not signed in to Facebook");
                }
            });
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        design.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] image = png.toByteArray();
        final String token = session.getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("pio.server")
                            + "/facebook/me/photos?access_token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
                    try {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "image/png");
                        // Fixed-length mode streams exactly image.length bytes, so the connection
                        // does not buffer the whole PNG again.
                        connection.setFixedLengthStreamingMode(image.length);
                        OutputStream out = connection.getOutputStream();
                        out.write(image);
                        out.close();
                        // Only 200 counts as success; other statuses read the error stream so the
                        // callback gets the server's text.
                        success = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                        InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
                        ByteArrayOutputStream response = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // A null error stream leaves the body empty rather than null.
                        for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                            response.write(buffer, 0, n);
                        }
                        body = response.toString("UTF-8");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // The exception is only logged; the callback below still runs with whatever
                    // success and body had been reached.
                    e.printStackTrace();
                }
                final boolean result = success;
                final String response = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result, response);
                    }
                });
            }
        }).start();
    }
}
