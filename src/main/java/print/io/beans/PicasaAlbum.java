/*
 * Reads an album entry in the GData JSON form, where each value is wrapped as an object under
 * "$t"; its two helpers unwrap that form and are shared with the photo entries.
 */
package print.io.beans;

import org.json.JSONArray;
import org.json.JSONObject;

/** A Picasa GData JSON "feed"."entry" album element. */
public class PicasaAlbum {
    private String id;
    private String title;
    private String thumbnailUrl;
    private int photosCount;

    public PicasaAlbum(JSONObject json) {
        JSONObject object = json.optJSONObject("gphoto$id");
        // A missing id or title object gives "" rather than null.
        this.id = object == null ? "" : object.optString("$t");
        object = json.optJSONObject("title");
        this.title = object == null ? "" : object.optString("$t");
        this.thumbnailUrl = optThumbnail(json);
        this.photosCount = optT(json, "gphoto$numphotos");
    }

    /** The int in {"key": {"$t": value}}, 0 when absent. */
    static int optT(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        // optInt also parses a numeric string, so {"gphoto$numphotos": {"$t": "12"}} gives 12.
        return object == null ? 0 : object.optInt("$t");
    }

    /** media$group.media$thumbnail[0].url, or "" when absent. */
    static String optThumbnail(JSONObject json) {
        JSONObject group = json.optJSONObject("media$group");
        JSONArray thumbnails = group == null ? null : group.optJSONArray("media$thumbnail");
        // optJSONObject(0) returns null for an empty array, so an entry without thumbnails gives
        // "" instead of an exception.
        JSONObject thumbnail = thumbnails == null ? null : thumbnails.optJSONObject(0);
        return thumbnail == null ? "" : thumbnail.optString("url");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getPhotosCount() {
        return photosCount;
    }
}
