// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the helper that ties a session's login and dialog flows to an activity's lifecycle. The stand-in session has no
// login screen or dialog to follow, so there is nothing to do in these calls.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {
    /**
     * The callback is dropped; the SDK's helper calls it on each state change of the active
     * session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
