/*
 * Holds an album's id and title exactly as passed to the constructor, with no parsing or defaults.
 */
package print.io.beans;

/** A PhotoBucket album. */
public class PhotoBucketAlbum {
    private String id;
    private String title;

    public PhotoBucketAlbum(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
