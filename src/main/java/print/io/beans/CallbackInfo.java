/*
 * Holds the totals and SKUs of a finished order; the amounts stay 0 until set.
 */
package print.io.beans;

import java.util.ArrayList;
import java.util.List;

/** The completed order as handed to the host app's callback. */
public class CallbackInfo {
    private double orderTotal;
    private double price;
    private double shipping;
    private List<String> skuList = new ArrayList<String>();

    public double getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(double orderTotal) {
        this.orderTotal = orderTotal;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getShipping() {
        return shipping;
    }

    public void setShipping(double shipping) {
        this.shipping = shipping;
    }

    /**
     * Returns the live list rather than a copy, so callers fill in the SKUs by adding to it; it is
     * never null.
     */
    public List<String> getSkuList() {
        return skuList;
    }
}
