/*
 * Holds one chosen photo in three interchangeable forms: the constructors from values, from JSON
 * and from a Parcel, with toJson and writeToParcel writing the matching form back. Only the value
 * constructor computes the id; the other two copy the stored one, so a photo keeps the same id
 * through every trip. uploadedImageUrl starts null and is filled in later through its setter.
 */
package print.io.beans;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A selected photo from any source, as the customize screens use it. Service codes: 16 phone or
 * passed image, 17 Instagram, 18 Facebook, 19 Flickr, 20 Picasa, 21 Dropbox, 22 Photobucket.
 * getId() names the photo's cached file "<id>.jpg", so it is derived from the image URL.
 */
public class GenericPhoto implements Parcelable {
    public static final Parcelable.Creator<GenericPhoto> CREATOR = new Parcelable.Creator<GenericPhoto>() {
        public GenericPhoto createFromParcel(Parcel in) {
            return new GenericPhoto(in);
        }

        public GenericPhoto[] newArray(int size) {
            return new GenericPhoto[size];
        }
    };

    private int id;
    private String imageUrl;
    private String thumbnailUrl;
    private int width;
    private int height;
    private int service;
    private int indexOfPhoto;
    private String uploadedImageUrl;

    public GenericPhoto(String imageUrl, String thumbnailUrl, int width, int height, int service, int indexOfPhoto) {
        // The id is the String hash of the URL, so equal URLs share an id and a cached file; "abc"
        // gives 96354, and the hash can be negative. A null URL hashes the text "null".
        this.id = String.valueOf(imageUrl).hashCode();
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.width = width;
        this.height = height;
        this.service = service;
        this.indexOfPhoto = indexOfPhoto;
    }

    public GenericPhoto(JSONObject json) {
        // The stored id is taken as written, not recomputed from imageUrl.
        this.id = json.optInt("id");
        this.imageUrl = json.optString("imageUrl");
        this.thumbnailUrl = json.optString("thumbnailUrl");
        this.width = json.optInt("width");
        this.height = json.optInt("height");
        this.service = json.optInt("service");
        this.indexOfPhoto = json.optInt("indexOfPhoto");
        // The null fallback keeps an absent key as null; plain optString would give "" instead.
        this.uploadedImageUrl = json.optString("uploadedImageUrl", null);
    }

    /** Reads fields in exactly the order writeToParcel writes them. */
    private GenericPhoto(Parcel in) {
        this.id = in.readInt();
        this.imageUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.service = in.readInt();
        this.indexOfPhoto = in.readInt();
        this.uploadedImageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.imageUrl);
        out.writeString(this.thumbnailUrl);
        out.writeInt(this.width);
        out.writeInt(this.height);
        out.writeInt(this.service);
        out.writeInt(this.indexOfPhoto);
        out.writeString(this.uploadedImageUrl);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("imageUrl", this.imageUrl);
            json.put("thumbnailUrl", this.thumbnailUrl);
            json.put("width", this.width);
            json.put("height", this.height);
            json.put("service", this.service);
            json.put("indexOfPhoto", this.indexOfPhoto);
            // With a null value, put leaves the key out, so the JSON constructor reads it back as
            // null.
            json.put("uploadedImageUrl", this.uploadedImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getService() {
        return service;
    }

    public int getIndexOfPhoto() {
        return indexOfPhoto;
    }

    public void setIndexOfPhoto(int indexOfPhoto) {
        this.indexOfPhoto = indexOfPhoto;
    }

    public String getUploadedImageUrl() {
        return uploadedImageUrl;
    }

    public void setUploadedImageUrl(String uploadedImageUrl) {
        this.uploadedImageUrl = uploadedImageUrl;
    }
}
