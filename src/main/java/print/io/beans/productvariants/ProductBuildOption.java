/*
 * Reads one build option: its preview image URL and the "ProductBuildInfoSpaces" array, each
 * object of which becomes a ProductBuildInfoSpace and, through it, a list of ProductBuildInfo
 * layouts.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** One build option of a sku (e.g. a layout or shape), shown by its image. */
public class ProductBuildOption {
    private String imageUrl;
    private ArrayList<ProductBuildInfoSpace> productBuildInfoSpaces = new ArrayList<ProductBuildInfoSpace>();

    public ProductBuildOption(JSONObject json) {
        // optString gives an empty string, not null, when ImageUrl is missing.
        this.imageUrl = json.optString("ImageUrl");
        JSONArray array = json.optJSONArray("ProductBuildInfoSpaces");
        // Missing arrays and non-object entries are skipped, leaving an empty list.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                productBuildInfoSpaces.add(new ProductBuildInfoSpace(element));
            }
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<ProductBuildInfoSpace> getProductBuildInfoSpaces() {
        return productBuildInfoSpaces;
    }
}
