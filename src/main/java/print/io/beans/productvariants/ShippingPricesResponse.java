package print.io.beans.productvariants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The shipping prices of a cart; getJson() is the answer it was read from (Intent "shiping_response"). */
public class ShippingPricesResponse {
    private JSONObject json;
    private ArrayList<ShipItem> result;

    /**
     * json is kept as given so the whole answer can be passed on. result is null, not empty, when
     * "Result" is missing.
     */
    public ShippingPricesResponse(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray array = json.optJSONArray("Result");
        if (array != null) {
            this.result = new ArrayList<ShipItem>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject element = array.optJSONObject(i);
                // Entries that are not objects are dropped, so result may be shorter than the
                // array.
                if (element != null) {
                    this.result.add(new ShipItem(element));
                }
            }
        }
    }

    /** null when the answer has no "Result". */
    public ArrayList<ShipItem> getResult() {
        return result;
    }

    public JSONObject getJson() {
        return json;
    }
}
