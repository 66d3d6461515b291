package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A group of skus shipped together, with the ways it can be shipped. */
public class ShipItem {
    private ArrayList<String> skus = new ArrayList<String>();
    private ArrayList<ShipOption> shipOptions = new ArrayList<ShipOption>();

    /**
     * Skus are kept as text even if the JSON holds numbers, and ship options that are not objects
     * are dropped. Both lists are empty, never null, when their keys are missing.
     */
    public ShipItem(JSONObject json) {
        JSONArray array = json.optJSONArray("Skus");
        for (int i = 0; array != null && i < array.length(); ++i) {
            skus.add(array.optString(i));
        }
        array = json.optJSONArray("ShipOptions");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject element = array.optJSONObject(i);
            if (element != null) {
                shipOptions.add(new ShipOption(element));
            }
        }
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    /** Mutable: the screens remove the options they do not offer. */
    public ArrayList<ShipOption> getShipOptions() {
        return shipOptions;
    }
}
