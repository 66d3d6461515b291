/*
 * Turns the "ProductBuildInfos" array of one space into ProductBuildInfo layouts; it sits between
 * ProductBuildOption and ProductBuildInfo in the parsed tree.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** One side or space of a product build option, with its layouts. */
public class ProductBuildInfoSpace {
    private ArrayList<ProductBuildInfo> productBuildInfos = new ArrayList<ProductBuildInfo>();

    public ProductBuildInfoSpace(JSONObject json) {
        JSONArray array = json.optJSONArray("ProductBuildInfos");
        // Without the array, or for elements that are not objects, nothing is added; the list is
        // never null.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                productBuildInfos.add(new ProductBuildInfo(element));
            }
        }
    }

    public ArrayList<ProductBuildInfo> getProductBuildInfos() {
        return productBuildInfos;
    }
}
