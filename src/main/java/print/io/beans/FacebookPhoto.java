package print.io.beans;

import org.json.JSONObject;

/** A Facebook Graph photo: keys id, picture (thumbnail), source (full image), width, height. */
public class FacebookPhoto extends ServicePhoto {
    private String id;

    public FacebookPhoto(JSONObject json) {
        this.id = json.optString("id");
        this.thumbnailUrl = json.optString("picture");
        this.imageUrl = json.optString("source");
        // Missing width or height become 0, and missing URLs become "".
        this.width = json.optInt("width");
        this.height = json.optInt("height");
    }

    public String getId() {
        return id;
    }
}
