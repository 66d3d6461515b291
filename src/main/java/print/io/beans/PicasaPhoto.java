/*
 * Reads a photo entry's full image URL from "content"."src", and its size and thumbnail through
 * the album helpers.
 */
package print.io.beans;

import org.json.JSONObject;

/** A Picasa GData JSON "feed"."entry" photo element. */
public class PicasaPhoto extends ServicePhoto {

    public PicasaPhoto(JSONObject json) {
        JSONObject content = json.optJSONObject("content");
        // Without "content" the image URL stays unset, while a missing size gives 0 and a missing
        // thumbnail gives "".
        if (content != null) {
            this.imageUrl = content.optString("src");
        }
        this.width = PicasaAlbum.optT(json, "gphoto$width");
        this.height = PicasaAlbum.optT(json, "gphoto$height");
        this.thumbnailUrl = PicasaAlbum.optThumbnail(json);
    }
}
