/*
 * Reads a sku's variant data, including its price info and options, and writes the same keys back
 * in toJson(). The class also holds readOptions and writeOptions, the package-level helpers
 * ProductOption uses for its Values, so both classes handle options alike.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Product;

/** One orderable variant (sku) of a product. toString() gives the JSON the constructor reads. */
public class ProductVariant {
    private String sku;
    private int maxImages;
    private Product.PriceInfo priceInfo;
    private ArrayList<Option> options;

    public ProductVariant(JSONObject json) throws JSONException {
        this.sku = json.optString("Sku");
        this.maxImages = json.optInt("MaxImages");
        this.priceInfo = Product.PriceInfo.opt(json, "PriceInfo");
        // When opt gives null, priceInfo is built from null instead, so toJson() can call
        // priceInfo.toJson() without a check.
        if (this.priceInfo == null) {
            this.priceInfo = new Product.PriceInfo(null);
        }
        this.options = readOptions(json.optJSONArray("Options"));
    }

    /**
     * Accepts a null array and returns an empty list; elements that are not objects are dropped,
     * so the result can be shorter than the array.
     */
    static ArrayList<Option> readOptions(JSONArray array) throws JSONException {
        ArrayList<Option> options = new ArrayList<Option>();
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                options.add(new Option(element));
            }
        }
        return options;
    }

    /**
     * Needs a non-null list; readOptions never returns null, so lists built by the constructors
     * here are accepted.
     */
    static JSONArray writeOptions(ArrayList<Option> options) {
        JSONArray array = new JSONArray();
        for (Option option : options) {
            array.put(option.toJson());
        }
        return array;
    }

    public String getSku() {
        return sku;
    }

    public int getMaxImages() {
        return maxImages;
    }

    public Product.PriceInfo getPriceInfo() {
        return priceInfo;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Sku", sku);
            json.put("MaxImages", maxImages);
            json.put("PriceInfo", priceInfo.toJson());
            json.put("Options", writeOptions(options));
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
