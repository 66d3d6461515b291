// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the SDK's unchecked exception.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
