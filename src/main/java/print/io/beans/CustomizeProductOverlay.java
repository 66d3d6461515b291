/*
 * Carries an overlay image URL between screens, as a parcel or as JSON, with the decoded bitmap
 * attached at runtime. Both forms hold the URL alone.
 */
package print.io.beans;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** An overlay image drawn over a customized product. bitmap is runtime state only. */
public class CustomizeProductOverlay implements Parcelable {
    public static final Parcelable.Creator<CustomizeProductOverlay> CREATOR = new Parcelable.Creator<CustomizeProductOverlay>() {
        public CustomizeProductOverlay createFromParcel(Parcel in) {
            // Reads back the single string that writeToParcel writes; the two must change
            // together.
            return new CustomizeProductOverlay(in.readString());
        }

        public CustomizeProductOverlay[] newArray(int size) {
            return new CustomizeProductOverlay[size];
        }
    };

    private String overlayImageUrl;

    /**
     * Not parcelled and not written to JSON, so after either trip it is null and must be decoded
     * again.
     */
    public Bitmap bitmap;

    public CustomizeProductOverlay(String overlayImageUrl) {
        this.overlayImageUrl = overlayImageUrl;
    }

    public CustomizeProductOverlay(JSONObject json) {
        // An absent key gives "" rather than null.
        this.overlayImageUrl = json.optString("overlayImageUrl");
    }

    public String getOverlayImageUrl() {
        return overlayImageUrl;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.overlayImageUrl);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("overlayImageUrl", this.overlayImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
