// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the states a Session passes through.
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has OPENING and CLOSED_LOGIN_FAILED; sessions here go straight to OPENED or
     * CLOSED.
     */
    CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
