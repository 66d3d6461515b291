/*
 * Holds one cart line and moves it between three forms: constructor arguments, a JSON object, and
 * a Parcel. toJson writes the JSON that the JSON constructor reads back for stored carts.
 * writeToParcel writes the Parcel that the private constructor reads. Both paths copy all fourteen
 * fields, so a new field must be added to both writers and both readers, with the parcel order
 * kept identical.
 */
package print.io.beans.cart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of the shopping cart: the product and variant (as JSON strings), the customized
 * layouts (index 0 front, 1 back or ""), the preview images and the photos chosen for it.
 * selectedPhotosNames and selectedPhotosJson are paired by index and never null.
 */
public class CartItem implements Parcelable {
    /**
     * Used by Android to rebuild CartItem instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
        public CartItem createFromParcel(Parcel in) {
            return new CartItem(in);
        }

        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    private int productId;
    private String productName;
    private String productImage;
    private String productImageBack;
    private int quantity;
    /**
     * Unit price; the cart total multiplies it by quantity.
     */
    private double price;
    /**
     * Can be null when the caller passes null. toJson then leaves the key out, and the JSON
     * constructor reads it back as an empty list.
     */
    private ArrayList<String> customizeProductStringArray;
    private String productString;
    private String productVariantString;
    private int selectedColor;
    private int selectedColorType;
    private int productType;
    private ArrayList<String> selectedPhotosNames = new ArrayList<String>();
    private ArrayList<String> selectedPhotosJson = new ArrayList<String>();

    /**
     * The photo lists are not parameters. They start empty from the field initializers and are
     * filled through their setters or getters.
     */
    public CartItem(int productId, String productName, String productImage, String productImageBack, int quantity,
            double price, ArrayList<String> customizeProductStringArray, String productString,
            String productVariantString, int selectedColor, int selectedColorType, int productType) {
        this.productId = productId;
        this.productName = productName;
        this.productImage = productImage;
        this.productImageBack = productImageBack;
        this.quantity = quantity;
        this.price = price;
        this.customizeProductStringArray = customizeProductStringArray;
        this.productString = productString;
        this.productVariantString = productVariantString;
        this.selectedColor = selectedColor;
        this.selectedColorType = selectedColorType;
        this.productType = productType;
    }

    public CartItem(JSONObject json) {
        // Missing numeric keys give 0 and missing strings give "", except for the two keys read
        // below with a null default.
        this.productId = json.optInt("productId");
        this.productName = json.optString("productName");
        this.productImage = json.optString("productImage");
        // toJson drops the key when the back image is null, so the null default keeps a missing
        // back image null across a save and load.
        this.productImageBack = json.optString("productImageBack", null);
        this.quantity = json.optInt("quantity");
        // Defaults to 0 when the key is missing or not a number.
        this.price = json.optDouble("price", 0);
        this.customizeProductStringArray = readStrings(json.optJSONArray("customizeProductStringArray"));
        this.productString = json.optString("productString");
        this.productVariantString = json.optString("productVariantString", null);
        this.selectedColor = json.optInt("selectedColor");
        this.selectedColorType = json.optInt("selectedColorType");
        this.productType = json.optInt("productType");
        // readStrings never returns null, so the photo lists stay non-null even for JSON without
        // these keys.
        this.selectedPhotosNames = readStrings(json.optJSONArray("selectedPhotosNames"));
        this.selectedPhotosJson = readStrings(json.optJSONArray("selectedPhotosJson"));
    }

    /** Reads fields in exactly the order writeToParcel writes them. */
    private CartItem(Parcel in) {
        this.productId = in.readInt();
        this.productName = in.readString();
        this.productImage = in.readString();
        this.productImageBack = in.readString();
        this.quantity = in.readInt();
        this.price = in.readDouble();
        // createStringArrayList returns null when writeStringList was given null, so a null list
        // survives the parcel as null.
        this.customizeProductStringArray = in.createStringArrayList();
        this.productString = in.readString();
        this.productVariantString = in.readString();
        this.selectedColor = in.readInt();
        this.selectedColorType = in.readInt();
        this.productType = in.readInt();
        this.selectedPhotosNames = in.createStringArrayList();
        this.selectedPhotosJson = in.createStringArrayList();
    }

    /**
     * Converts each element with optString, so numbers and booleans become their text. A null
     * array gives an empty list.
     */
    private static ArrayList<String> readStrings(JSONArray array) {
        ArrayList<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); ++i) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each write pairs with the read at the same position in the private constructor; swapping
        // two lines would shift every later field.
        out.writeInt(this.productId);
        out.writeString(this.productName);
        out.writeString(this.productImage);
        out.writeString(this.productImageBack);
        out.writeInt(this.quantity);
        out.writeDouble(this.price);
        out.writeStringList(this.customizeProductStringArray);
        out.writeString(this.productString);
        out.writeString(this.productVariantString);
        out.writeInt(this.selectedColor);
        out.writeInt(this.selectedColorType);
        out.writeInt(this.productType);
        out.writeStringList(this.selectedPhotosNames);
        out.writeStringList(this.selectedPhotosJson);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // put throws JSONException for a price that is NaN or infinite. The error is printed, and
        // the object built so far is returned.
        try {
            json.put("productId", this.productId);
            json.put("productName", this.productName);
            json.put("productImage", this.productImage);
            // A null value removes the key rather than storing JSON null.
            json.put("productImageBack", this.productImageBack);
            json.put("quantity", this.quantity);
            json.put("price", this.price);
            if (this.customizeProductStringArray != null) {
                json.put("customizeProductStringArray", new JSONArray(this.customizeProductStringArray));
            }
            json.put("productString", this.productString);
            json.put("productVariantString", this.productVariantString);
            json.put("selectedColor", this.selectedColor);
            json.put("selectedColorType", this.selectedColorType);
            json.put("productType", this.productType);
            json.put("selectedPhotosNames", new JSONArray(this.selectedPhotosNames));
            json.put("selectedPhotosJson", new JSONArray(this.selectedPhotosJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Gives the same JSON as toJson, as compact text.
        return toJson().toString();
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductImage() {
        return productImage;
    }

    public String getProductImageBack() {
        return productImageBack;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * No range check: a quantity of 0 or below is stored as given and counts that way in the cart
     * total.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /** The unit price; -1 when repricing failed. */
    public double getPrice() {
        return price;
    }

    /**
     * Takes any value, including the -1 that marks a failed repricing.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public ArrayList<String> getCustomizeProductStringArray() {
        return customizeProductStringArray;
    }

    public void setCustomizeProductStringArray(ArrayList<String> customizeProductStringArray) {
        this.customizeProductStringArray = customizeProductStringArray;
    }

    public String getProductString() {
        return productString;
    }

    public void setProductString(String productString) {
        this.productString = productString;
    }

    public String getProductVariantString() {
        return productVariantString;
    }

    public void setProductVariantString(String productVariantString) {
        this.productVariantString = productVariantString;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public int getSelectedColorType() {
        return selectedColorType;
    }

    public void setSelectedColorType(int selectedColorType) {
        this.selectedColorType = selectedColorType;
    }

    public int getProductType() {
        return productType;
    }

    public ArrayList<String> getSelectedPhotosNames() {
        return selectedPhotosNames;
    }

    /**
     * Replaces the list outright. Set it together with setSelectedPhotosJson so both lists keep
     * the same length.
     */
    public void setSelectedPhotosNames(ArrayList<String> selectedPhotosNames) {
        this.selectedPhotosNames = selectedPhotosNames;
    }

    public ArrayList<String> getSelectedPhotosJson() {
        return selectedPhotosJson;
    }

    public void setSelectedPhotosJson(ArrayList<String> selectedPhotosJson) {
        this.selectedPhotosJson = selectedPhotosJson;
    }
}
