// Stand-in for the Facebook Android SDK 3 (com.facebook, which no registry serves as a plain jar):
// the view that shows a user's profile picture. It only keeps the profile id; no picture is fetched.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
    private String profileId;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }
}
