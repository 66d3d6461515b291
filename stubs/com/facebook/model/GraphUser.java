// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// a Graph API user (only the id and name are read).
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
