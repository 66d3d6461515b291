package print.io.beans;

/** A PhotoBucket photo; its file URL is the image URL and the selection key. */
public class PhotoBucketPhoto extends ServicePhoto {

    public PhotoBucketPhoto(String fileUrl, String thumbnailUrl) {
        this.imageUrl = fileUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Same value as the image URL; there is no separate field.
     */
    public String getFileUrl() {
        return imageUrl;
    }
}
