package print.io.beans.cart;

import org.json.JSONException;
import org.json.JSONObject;

/** A sku and its quantity in a shipping price request. */
public class SkuQuantityPair {
    private String sku;
    private int quantity;

    public SkuQuantityPair(String sku, int quantity) {
        this.sku = sku;
        this.quantity = quantity;
    }

    public JSONObject toJson() throws JSONException {
        // put returns the same object, so the calls chain. A null sku leaves "Sku" out.
        return new JSONObject().put("Sku", sku).put("Quantity", quantity);
    }
}
