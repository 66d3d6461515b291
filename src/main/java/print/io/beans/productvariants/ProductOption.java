/*
 * Reads an option name and its values through ProductVariant's readOptions and writes them back
 * with writeOptions in toJson(), so Values is read and written by the same helpers that
 * ProductVariant uses for its own options.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** An option of a product with all the values its variants take. */
public class ProductOption {
    private String name;
    private ArrayList<Option> values;

    public ProductOption(JSONObject json) throws JSONException {
        this.name = json.optString("Name");
        // A missing Values array gives an empty list, so toJson() later writes an empty array
        // rather than failing.
        this.values = ProductVariant.readOptions(json.optJSONArray("Values"));
    }

    public String getName() {
        return name;
    }

    public ArrayList<Option> getValues() {
        return values;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Name", name);
            json.put("Values", ProductVariant.writeOptions(values));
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
