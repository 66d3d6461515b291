package print.io.beans;

import org.json.JSONObject;

/**
 * An element of Dropbox v1 metadata "contents": a folder or a photo. Image and thumbnail are the
 * file and thumbnail URLs of the path, which the Dropbox loaders fetch with a signed request; for a folder the image
 * is the folder path.
 */
public class DropboxItem extends ServicePhoto {
    private boolean dir;
    private boolean thumbExists;
    private String path;

    public DropboxItem(JSONObject json) {
        // A folder's image is its path, not a file URL, so check isDir() before loading it. Width,
        // height and selection start at 0, 0 and false.
        this(json.optBoolean("is_dir"), json.optBoolean("thumb_exists"), json.optString("path"),
                json.optBoolean("is_dir") ? json.optString("path")
                        : System.getProperty("pio.server") + "/dropbox/1/files/dropbox" + json.optString("path"),
                System.getProperty("pio.server") + "/dropbox/1/thumbnails/dropbox" + json.optString("path"), 0, 0, false);
    }

    public DropboxItem(boolean dir, boolean thumbExists, String path, String imageUrl, String thumbnailUrl, int width,
            int height, boolean selected) {
        this.dir = dir;
        this.thumbExists = thumbExists;
        this.path = path;
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
        this.height = height;
        setSelected(selected);
    }

    public boolean isDir() {
        return dir;
    }

    public boolean isThumbExists() {
        return thumbExists;
    }

    public String getPath() {
        return path;
    }
}
