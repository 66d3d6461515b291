/*
 * Holds one order line; the constructor stores its arguments as given and each getter returns them
 * unchanged.
 */
package print.io.beans.productvariants;

import java.util.ArrayList;

/** One line of an order: a sku, its quantity and its uploaded images. */
public class OrderItem {
    private int quantity;
    private String sku;
    private int productType;
    private ArrayList<Image> images;

    public OrderItem(int quantity, String sku, int productType, ArrayList<Image> images) {
        this.quantity = quantity;
        this.sku = sku;
        this.productType = productType;
        // The list is kept by reference, so later changes by the caller show through getImages().
        this.images = images;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSku() {
        return sku;
    }

    public int getProductType() {
        return productType;
    }

    public ArrayList<Image> getImages() {
        return images;
    }
}
