/*
 * Builds the variant and option lists of one product from a JSON answer. Each object in
 * "ProductVariants" goes to the ProductVariant constructor, and each object in "ProductOptions"
 * goes to the ProductOption constructor.
 */
package print.io.beans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

/** The variants of one product and the options that tell them apart. */
public class ProductVariants {
    private ArrayList<ProductVariant> productVariants = new ArrayList<ProductVariant>();
    private ArrayList<ProductOption> productOptions = new ArrayList<ProductOption>();

    public ProductVariants(JSONObject json) throws JSONException {
        // A missing or non-array key leaves the list empty. Elements that are not objects are
        // skipped, so list indexes need not match the JSON array indexes.
        JSONArray array = json.optJSONArray("ProductVariants");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                productVariants.add(new ProductVariant(element));
            }
        }
        array = json.optJSONArray("ProductOptions");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                productOptions.add(new ProductOption(element));
            }
        }
    }

    /**
     * Returns the live list, so a caller's changes show through this object.
     */
    public ArrayList<ProductVariant> getProductVariants() {
        return productVariants;
    }

    public ArrayList<ProductOption> getProductOptions() {
        return productOptions;
    }
}
