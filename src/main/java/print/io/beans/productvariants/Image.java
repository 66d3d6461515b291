package print.io.beans.productvariants;

import org.json.JSONObject;

/** An uploaded image of an order item, with the manipulation command that builds the print from it. */
public class Image {
    private int index;
    private String url;
    private String manipCommand;
    private String thumbnailUrl;

    public Image(int index, String url, String manipCommand, String thumbnailUrl) {
        this.index = index;
        this.url = url;
        this.manipCommand = manipCommand;
        this.thumbnailUrl = thumbnailUrl;
    }

    /** An element of the upload answer's "Files". */
    public Image(JSONObject json) {
        // The upload answer carries no command, so manipCommand stays null. A missing Index reads
        // as 0 and missing URLs as "".
        this(json.optInt("Index"), json.optString("Url"), null, json.optString("ThumbnailUrl"));
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        return url;
    }

    public String getManipCommand() {
        return manipCommand;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
