/*
 * Reads an Instagram media element: the standard resolution entry gives the image URL and size,
 * and the thumbnail entry gives the thumbnail URL.
 */
package print.io.beans;

import org.json.JSONObject;

/** An element of the Instagram "data" array (media/recent). */
public class InstagramPhoto extends ServicePhoto {

    public InstagramPhoto(JSONObject json) {
        JSONObject images = json.optJSONObject("images");
        // Each missing object leaves its fields unset instead of failing, and the thumbnail is
        // still read when the standard resolution entry is absent.
        if (images != null) {
            JSONObject standard = images.optJSONObject("standard_resolution");
            if (standard != null) {
                this.imageUrl = standard.optString("url");
                this.width = standard.optInt("width");
                this.height = standard.optInt("height");
            }
            JSONObject thumbnail = images.optJSONObject("thumbnail");
            if (thumbnail != null) {
                this.thumbnailUrl = thumbnail.optString("url");
            }
        }
    }
}
