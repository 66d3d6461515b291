/*
 * Builds the list of build options from the "Options" array of a build info answer, wrapping each
 * object element in a ProductBuildOption.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The build options of one sku. */
public class ProductBuildInfoResponse {
    private ArrayList<ProductBuildOption> options = new ArrayList<ProductBuildOption>();

    public ProductBuildInfoResponse(JSONObject json) {
        JSONArray array = json.optJSONArray("Options");
        // A missing array and elements that are not objects are skipped, so options ends up empty
        // rather than null.
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                options.add(new ProductBuildOption(element));
            }
        }
    }

    public ArrayList<ProductBuildOption> getOptions() {
        return options;
    }
}
