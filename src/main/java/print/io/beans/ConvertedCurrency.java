package print.io.beans;

import org.json.JSONObject;

/** An amount converted into another currency: {"Price": 11.23}. */
public class ConvertedCurrency {
    private double price;

    public ConvertedCurrency(JSONObject json) {
        // A missing or non-numeric Price gives 0.
        this.price = json.optDouble("Price", 0);
    }

    public double getPrice() {
        return price;
    }
}
