/*
 * Shows each cart item as a row with a picture, name, SKU, line price and quantity spinner,
 * reading and writing the cart's own item list. Choosing a quantity writes it to the cart item at
 * the holder's current position and refreshes both that row's price and the total view passed in.
 * Row pictures are decoded from local files on a background thread by loadImage and posted back
 * through a handler tied to the calling thread. Each bind also attaches a swipe touch listener for
 * that position.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.ActivityShoppingCart;
import print.io.Constants;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductVariant;
import print.io.view.SpinnerQuantity;

public class ShoppingCartAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Currency currency;
    private TextView totalPriceView;
    private ShoppingCart cart;
    /**
     * Set to the row whose quantity last changed.
     */
    private int selectedPosition = -1;
    private ActivityShoppingCart cartActivity;
    /**
     * activity and cartActivity refer to the same screen.
     */
    private ActivityShoppingCart activity;
    
    public ShoppingCartAdapter(ActivityShoppingCart activity, ShoppingCart cart, Currency currency, TextView totalPriceView) {
        
        this.cart = cart;
        this.activity = activity;
        this.cartActivity = this.activity;
        this.currency = currency;
        this.inflater = LayoutInflater.from(this.activity);
        this.totalPriceView = totalPriceView;
    }
    
    /**
     * Decodes a local file off the UI thread and scales it to 200 px high. The ImageView is only
     * touched on the thread that called this method; only the view's latest load sets its picture.
     */
    public static void loadImage(String imageUrl, final ImageView imageView) {
        //create handler for updating views in the UI thread (on imageView)
        final Handler handler = new Handler() {
            // handleMessage runs on the thread that created the handler, so loadImage must be
            // called from a thread with a looper, normally the UI thread.
            public void handleMessage(Message message) {
                Bitmap bitmap = (Bitmap) message.obj;
                // A row recycled for another item has a newer load, so this late picture is dropped.
                if (bitmap != null && imageView.getTag() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        // The handler doubles as a token: tagging the view with the newest handler lets older
        // handlers see that they are stale.
        imageView.setTag(handler);
        
        //function to run on background thread
        new Thread(new Runnable() {
        
            @Override
            public void run() {
                try {
                    // The thread waits 100 ms before decoding; an interruption is only logged, and
                    // the decode goes ahead.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                //load image from path and resize it down
                Bitmap bitmap = BitmapFactory.decodeFile(imageUrl, options);
                // decodeFile gives null for a missing or unreadable file, and then nothing is
                // posted. When it succeeds, a 1000×800 picture gets scale 200/800 = 0.25 and
                // becomes 250×200.
                if (bitmap != null) {
                    //define height to scale image down to
                    int height = 200;
                    //scale image width/height based on height param
                    float scale = height / (float) bitmap.getHeight();
                    //get new width
                    int width = (int) (scale * bitmap.getWidth());
                    //new bitmap will be the resized bitmap
                    Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                    //recycle the old bitmap if a new bitmap was created
                    if (bitmap != newBitmap) {
                        bitmap.recycle();
                    }
                    //set shopping cart imageview bitmap to the resized bitmap
                    if (newBitmap != null) {
                        // The resized bitmap travels in the message's obj field and is picked up
                        // by handleMessage above.
                        Message message = Message.obtain(handler, 0, newBitmap);
                        handler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    public int getCount() {
        return cart.getItems().size();
    }

    public Object getItem(int position) {
        return cart.getItems().get(position);
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        CartItemViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(AppResources.Layout.list_item_shopping_cart, null);

            holder = new CartItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CartItemViewHolder) convertView.getTag();
        }

        rowView = convertView;
        // Refreshed on every bind because the spinner listener, created once per holder, reads
        // this field to find which cart item to change.
        holder.position = position;

        CartItem currentCartItem = cart.getItems().get(position);

        // Fixed-quantity products get a disabled spinner. A recycled row is enabled again for others.
        if (currentCartItem.getProductId() == Constants.ProductIds.FIXED_QUANTITY_PRODUCT) {
            holder.quantitySpinner.setEnabled(false);
            holder.quantitySpinner.setClickable(false);
        } else {
            holder.quantitySpinner.setEnabled(true);
            holder.quantitySpinner.setClickable(true);
        }

        // A variant string that fails to parse is logged, and the description is left as it was.
        ProductVariant currentProductVariant = null;
        try {
            currentProductVariant = new ProductVariant(new JSONObject(currentCartItem.getProductVariantString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.name.setText(currentCartItem.getProductName());
        
        if (currentProductVariant != null) {
            holder.description.setText(currentProductVariant.getSku());
        }
        // The line price is unit price times quantity at two decimals, then passed through the
        // currency formatter; for example, 4.5 × 3 gives "13.50".
        holder.price.setText(currency.format(String.format("%.2f", currentCartItem.getPrice() * currentCartItem.getQuantity())));
        // The spinner position is the quantity itself, e.g. index 3 means three items, matching
        // onItemSelected, which stores the index as the quantity.
        holder.quantitySpinner.setSelection(currentCartItem.getQuantity());
        
        
        // A new decode starts on every bind; the handler tag ensures the latest bind's picture is
        // the one shown.
        loadImage(currentCartItem.getProductImage(), holder.image);
        // A new swipe listener is attached on each bind so it carries this row's current position.
        rowView.findViewById(AppResources.Id.swipe_layout_product).setOnTouchListener(new CartSwipeListener(cartActivity, position));

        return rowView;
    }

    class CartItemViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public TextView price;
        public SpinnerQuantity quantitySpinner;
        public int position;

        public CartItemViewHolder(View view) {
            this.image = (ImageView) view.findViewById(AppResources.Id.imageview_shopping_cart);
            this.name = (TextView) view.findViewById(AppResources.Id.textview_item_name);
            this.description = (TextView) view.findViewById(AppResources.Id.textview_item_description);
            this.price = (TextView) view.findViewById(AppResources.Id.textview_shopping_cart_price);
            this.quantitySpinner = (SpinnerQuantity) view.findViewById(AppResources.Id.spinner_shopping_cart_quantity);
            // Opening the spinner turns on the cart screen's help dialog.
            this.quantitySpinner.setSpinnerOpenListener(new SpinnerQuantity.SpinnerOpenListener() {
                @Override
                public void onSpinnerOpen(View paramView) {
                    cartActivity.setHelpDialogEnabled(true);
                }
            });

            this.quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int quantity, long arg3) {

                    // position is the holder field last set in getView, so the change goes to the
                    // item the row currently shows.
                    if (position >= 0) {
                        selectedPosition = position;

                        CartItem cartItemToUpdate = cart.getItems().get(position);
                        // The cart item is changed in place, so the total below is recomputed from
                        // the updated cart.
                        cartItemToUpdate.setQuantity(quantity);

                        price.setText(currency.format(String.format("%.2f", cartItemToUpdate.getPrice() * cartItemToUpdate.getQuantity())));
                        totalPriceView.setText(currency.format(String.format("%.2f", cart.getTotalPrice())));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

        }
    }

}
