/*
 * Reads one print-space layout from a JSON object with lenient opt getters and writes it back with
 * toJson(), which toString() returns as text. Every field is set once in the constructor. A
 * missing key yields 0 or an empty string, and an unknown or absent Type leaves type null.
 */
package print.io.beans.productvariants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout of one print space: its size, the image slot (X1, Y1)-(X2, Y2) and the background
 * and overlay images. Type "Design" or "Image". The JSON constructor accepts null (an empty
 * info); toString() gives the JSON it reads back.
 */
public class ProductBuildInfo {

    public enum ProductBuildInfoType {
        DESIGN, IMAGE
    }

    private ProductBuildInfoType type;
    private int width;
    private int height;
    private int x1;
    private int y1;
    private int x2;
    private int y2;
    private String backgroundImageUrl;
    private String overlayImageUrl;

    public ProductBuildInfo(JSONObject json) {
        // Replacing null with an empty object lets every opt call below run and give its default
        // instead of throwing.
        if (json == null) {
            json = new JSONObject();
        }
        String typeName = json.optString("Type");
        // Matching ignores case, so "Design", "DESIGN" and "design" all give DESIGN; with no match
        // type stays null.
        for (ProductBuildInfoType value : ProductBuildInfoType.values()) {
            if (value.name().equalsIgnoreCase(typeName)) {
                this.type = value;
            }
        }
        this.width = json.optInt("Width");
        this.height = json.optInt("Height");
        this.x1 = json.optInt("X1");
        this.y1 = json.optInt("Y1");
        this.x2 = json.optInt("X2");
        this.y2 = json.optInt("Y2");
        this.backgroundImageUrl = json.optString("BackgroundImageUrl");
        this.overlayImageUrl = json.optString("OverlayImageUrl");
    }

    public ProductBuildInfoType getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getX1() {
        return x1;
    }

    public int getY1() {
        return y1;
    }

    public int getX2() {
        return x2;
    }

    public int getY2() {
        return y2;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null type is left out rather than written, so reading the result back gives null
            // again.
            if (type != null) {
                // name() writes upper case, e.g. "IMAGE", which the constructor's case-insensitive
                // match still reads back as IMAGE.
                json.put("Type", type.name());
            }
            json.put("Width", width);
            json.put("Height", height);
            json.put("X1", x1);
            json.put("Y1", y1);
            json.put("X2", x2);
            json.put("Y2", y2);
            json.put("BackgroundImageUrl", backgroundImageUrl);
            json.put("OverlayImageUrl", overlayImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
