package print.io.beans.productvariants;

import org.json.JSONObject;

import print.io.beans.Product;

/** The price of a shipping option; Serializable, as it travels in an Intent ("shipping_price"). */
public class ShipPrice extends Product.PriceInfo {
    /**
     * Kept fixed so prices serialized into Intents keep deserializing.
     */
    private static final long serialVersionUID = 1L;

    public ShipPrice(JSONObject json) {
        super(json);
    }
}
