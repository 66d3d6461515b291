// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar): Graph API
// requests, sent to the stand-in server named by the system property pio.server with the session's token as the
// access_token query parameter: newMeRequest -> GET {pio.server}/facebook/me ({"id":..,"name":..}),
// newMyFriendsRequest -> GET {pio.server}/facebook/me/friends ({"data":[{"id":..,"name":..},...]}).
// executeBatchAsync sends them off the main thread and calls back on the main thread. When a request fails, the
// user callback gets null and the list callback an empty list.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String path;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;

    private Request(Session session, String path, GraphUserCallback userCallback, GraphUserListCallback listCallback) {
        this.session = session;
        this.path = path;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, "/facebook/me", callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, "/facebook/me/friends", null, callback);
    }

    /**
     * This returns nothing, while the SDK's executeBatchAsync returns a RequestAsyncTask. Here
     * each request is fetched in turn on one new plain thread, and each result is posted back
     * separately.
     */
    public static void executeBatchAsync(final Request... requests) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (final Request request : requests) {
                    final Response response = new Response(request.fetch());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            request.deliver(response);
                        }
                    });
                }
            }
        }).start();
    }

    private JSONObject fetch() {
        if (session == null || session.getAccessToken() == null) {
            return null;
        }
        try {
            URL url = new URL(System.getProperty("pio.server") + path + "?access_token="
                    + URLEncoder.encode(session.getAccessToken(), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void deliver(Response response) {
        JSONObject json = response.getGraphObject();
        if (userCallback != null) {
            userCallback.onCompleted(json == null ? null : user(json), response);
        }
        if (listCallback != null) {
            List<GraphUser> users = new ArrayList<GraphUser>();
            JSONArray data = json == null ? null : json.optJSONArray("data");
            for (int i = 0; data != null && i < data.length(); i++) {
                users.add(user(data.optJSONObject(i)));
            }
            listCallback.onCompleted(users, response);
        }
    }

    private static GraphUser user(final JSONObject json) {
        return new GraphUser() {
            @Override
            public String getId() {
                return json.optString("id");
            }

            @Override
            public String getName() {
                return json.optString("name");
            }
        };
    }
}
