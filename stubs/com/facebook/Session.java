// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar): the sign-in
// session. Facebook sign-in is not rebuilt: asking for login (openActiveSession(activity, true, cb), openForRead)
// opens the session at once with a made-up access token, and every permission asked for is granted. The token and
// permissions are kept in the app's SharedPreferences, so openActiveSession(activity, false, cb) opens a session
// only when a token was stored before. Status callbacks run on the main thread after each change, as in the SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static final String PREFS = "facebook_session";

    private static Session activeSession;

    private final SharedPreferences prefs;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state;
    private String accessToken;

    public Session(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        accessToken = prefs.getString("access_token", null);
        if (accessToken != null) {
            permissions.addAll(Arrays.asList(TextUtils.split(prefs.getString("permissions", ""), ",")));
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // The previous active session stays open here, whereas the SDK closes it when another
        // session becomes active.
        activeSession = session;
    }

    /** Opens a new active session when login may be shown or a token was stored; otherwise returns null. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    public void openForRead(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an open or closed session cannot be opened again.");
        }
        if (request.callback != null) {
            callbacks.add(request.callback);
        }
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
        }
        grant(request.permissions);
        // Callbacks see OPENED straight away; the SDK first reports OPENING and waits for the
        // login to finish.
        changeState(SessionState.OPENED);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions need an open session.");
        }
        grant(request.permissions);
        changeState(SessionState.OPENED_TOKEN_UPDATED);
    }

    private void grant(List<String> asked) {
        for (String permission : asked) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        prefs.edit().putString("access_token", accessToken)
                .putString("permissions", TextUtils.join(",", permissions)).commit();
    }

    private void changeState(final SessionState newState) {
        state = newState;
        Handler main = new Handler(Looper.getMainLooper());
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public void close() {
        if (!isClosed()) {
            changeState(SessionState.CLOSED);
        }
    }

    /** Closes the session and forgets the stored token, so the next session needs a login again. */
    public void closeAndClearTokenInformation() {
        prefs.edit().clear().commit();
        accessToken = null;
        permissions.clear();
        close();
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Login never leaves the app here, so no activity result belongs to the session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
