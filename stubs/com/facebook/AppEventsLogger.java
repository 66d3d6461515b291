// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the app-install/activation logger. Nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
