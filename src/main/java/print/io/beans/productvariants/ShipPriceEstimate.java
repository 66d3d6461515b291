package print.io.beans.productvariants;

import org.json.JSONObject;

/** The estimated shipping time and lowest shipping price of a product. */
public class ShipPriceEstimate {
    private String estShipDays;
    private ShipPrice minPrice;

    public ShipPriceEstimate(JSONObject json) {
        // EstShipDays is read as text, not a number. minPrice stays null without a MinPrice
        // object.
        this.estShipDays = json.optString("EstShipDays");
        JSONObject priceJson = json.optJSONObject("MinPrice");
        if (priceJson != null) {
            this.minPrice = new ShipPrice(priceJson);
        }
    }

    public String getEstShipDays() {
        return estShipDays;
    }

    /** null when the answer has no minimum price. */
    public ShipPrice getMinPrice() {
        return minPrice;
    }
}
