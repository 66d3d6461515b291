package print.io.beans;

/** A Facebook photo album; ids "me", "friends" and "-1" (back) are the app's own entries. */
public class FacebookAlbum {
    private String id;
    private String coverPhotoId;
    private String name;
    /**
     * Any value other than -1 is shown, including 0.
     */
    private int photosCount;
    private String picture;

    /**
     * picture is not set here and stays null until setPicture.
     */
    public FacebookAlbum(String id, String coverPhotoId, String name, int photosCount) {
        this.id = id;
        this.coverPhotoId = coverPhotoId;
        this.name = name;
        this.photosCount = photosCount;
    }

    public String getId() {
        return id;
    }

    public String getCoverPhotoId() {
        return coverPhotoId;
    }

    public String getName() {
        return name;
    }

    /** -1 hides the count. */
    public int getPhotosCount() {
        return photosCount;
    }

    /** The cover picture URL, or null. */
    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
