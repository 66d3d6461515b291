package print.io.beans;

/** A Facebook friend of the signed-in user. */
public class FacebookFriend {
    private String friendName;
    private String friendId;

    public FacebookFriend(String friendName, String friendId) {
        this.friendName = friendName;
        this.friendId = friendId;
    }

    /** The Graph profile picture URL of a user (the Graph API is served at the "pio.server" base). */
    public static String getUserProfileImage(String userId) {
        // userId goes into the path as given, without encoding; for example, 42 gives
        // "<server>/facebook/42/picture".
        return System.getProperty("pio.server") + "/facebook/" + userId + "/picture";
    }

    public String getFriendName() {
        return friendName;
    }

    public String getFriendId() {
        return friendId;
    }
}
