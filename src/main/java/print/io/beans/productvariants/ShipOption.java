/*
 * Reads one shipping choice from JSON with lenient defaults: Id and DaysToDelivery become 0 and
 * the strings empty when missing, and Price becomes a ShipPrice only when it holds an object.
 */
package print.io.beans.productvariants;

import org.json.JSONObject;

/** One way to ship a group of items; the screens keep MethodType "Standard". */
public class ShipOption {
    private int id;
    private String name;
    private String methodType;
    private String carrierName;
    private int daysToDelivery;
    private ShipPrice price;

    public ShipOption(JSONObject json) {
        this.id = json.optInt("Id");
        this.name = json.optString("Name");
        // Kept as the raw string, so comparisons with it must match the answer's exact spelling.
        this.methodType = json.optString("MethodType");
        this.carrierName = json.optString("CarrierName");
        // A 0 here can come from a missing value as well as from the answer itself; the code does
        // not tell them apart.
        this.daysToDelivery = json.optInt("DaysToDelivery");
        JSONObject priceJson = json.optJSONObject("Price");
        if (priceJson != null) {
            this.price = new ShipPrice(priceJson);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMethodType() {
        return methodType;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public int getDaysToDelivery() {
        return daysToDelivery;
    }

    /** null when the answer has no price. */
    public ShipPrice getPrice() {
        return price;
    }
}
