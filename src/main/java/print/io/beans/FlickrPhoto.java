package print.io.beans;

import org.json.JSONObject;

/** An element of the Flickr REST "photos"."photo" array, requested with extras url_o and url_q. */
public class FlickrPhoto extends ServicePhoto {

    public FlickrPhoto(JSONObject json) {
        // Missing url_o or url_q give "", and missing sizes give 0.
        this.imageUrl = json.optString("url_o");
        this.width = json.optInt("width_o");
        this.height = json.optInt("height_o");
        this.thumbnailUrl = json.optString("url_q");
    }
}
