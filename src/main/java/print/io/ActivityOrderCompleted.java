/*
 * Shows the confirmation screen after an order, with the order number, the chosen shipping
 * address, one view per shipment listing its cart items, and the overall total. onCreate reads the
 * order number, the address index and shipping-price JSON from the intent. submitOrder then builds
 * SKU and quantity pairs plus purchase records, posts the purchases in the background in live
 * mode, and fetches shipping prices only when the intent JSON did not parse. The worker thread
 * trims ship options and hands the response to shippingHandler. That handler adds shipment views,
 * updates totals, reports the order through the PIO callback, and empties and saves the cart.
 */
package print.io;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CallbackInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

/**
 * This activity is similar to shipping review activity
 * except that items can't be removed
 */
public class ActivityOrderCompleted extends ActivitySideMenu {

	/**
	 * Picked from the saved addresses by the intent's index. It stays null if the list is missing
	 * or the index is out of range.
	 */
	private Address address;
	private TextView nameView;
	private TextView addressView;
	private TextView cityZipView;
	private TextView countryView;
	private TextView shippingNumberView;
	private TextView priceView;
	private TextView overallView;
	/**
	 * Sum of the first ship option's price for every ship item. addShipmentView fills it once and
	 * updateTotals reads it.
	 */
	private double shippingTotal;
	private ShippingPricesRequest shippingPricesRequest;
	/**
	 * May be preset from the intent JSON. When it is set, the worker thread skips the server
	 * request.
	 */
	private ShippingPricesResponse shippingPricesResponse;
	private LayoutInflater inflater;
	private LinearLayout shipmentContainer;
	private UrlImageLoader imageLoader;
	private ArrayList<String> carrierNames;
	private LoadingDialog progressDialog;
	/**
	 * Always reset to zero before the total is computed.
	 */
	private double extraCharges;
	private String orderNumber;
	private String shippingResponseJson;
	private CallbackInfo callbackInfo;
	/**
	 * Defaults to 0 when the intent lacks the "choosen_address" extra.
	 */
	private int addressIndex;


	/**
	 * DateFormat that converts date to UTC format that is needed for sending
	 * purchases to Appboy
	 */
	private static DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");

    static {
		// Forces UTC, so purchase times are written in UTC rather than in the device's time zone.
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

    public ActivityOrderCompleted() {
		super();
		shippingTotal = 0;
		shippingPricesResponse = null;
		// Collects SKUs in submitOrder and totals in updateTotals before it is handed to the
		// order-complete callback.
		callbackInfo = new CallbackInfo();
	}

	//initializes views
	private void initViews() {
		View addressContainer = findViewById(AppResources.Id.layout_included_address);
		nameView = (TextView) addressContainer.findViewById(AppResources.Id.textview_name);
		addressView = (TextView) addressContainer.findViewById(AppResources.Id.textview_address);
		cityZipView = (TextView) addressContainer.findViewById(AppResources.Id.textview_city_zip);
		countryView = (TextView) addressContainer.findViewById(AppResources.Id.textview_country);
		shippingNumberView = (TextView) addressContainer.findViewById(AppResources.Id.textview_shipping_number);
		priceView = (TextView) findViewById(AppResources.Id.textview_price);
		overallView = (TextView) findViewById(AppResources.Id.textview_overall);
		shipmentContainer = (LinearLayout) findViewById(AppResources.Id.shipment_review_container);
		progressDialog = new LoadingDialog(this);
		inflater = getLayoutInflater();
		// In SDK demo mode the button reads "close", matching onClickContinueShopping, which exits
		// the SDK in that mode.
		if (PIO.isSdkDemo()){
			Button continueShoppingButton = (Button) findViewById(AppResources.Id.button_continue_shopping);
			continueShoppingButton.setText(getResources().getString(AppResources.Strings.close));
		}
	}
	
	//adds shipment view to the activity
	private void addShipmentView(ArrayList<ShipItem> shipItems, int shipmentIndex, int shipmentCount, String price) {
		//create view
		View v = inflater.inflate(AppResources.Layout.list_item_shipping_review, null);
		// Hidden because items on a completed order can't be removed. It still receives the
		// shipment tag at the end.
		View removeButton = v.findViewById(AppResources.Id.button_remove_items);
		removeButton.setVisibility(View.GONE);
		LinearLayout elementsContainer = (LinearLayout) v.findViewById(AppResources.Id.elements_container);
		TextView nameView = (TextView) v.findViewById(AppResources.Id.textview_name);
		TextView estArrivalView = (TextView) v.findViewById(AppResources.Id.textview_est_arrival_value);
		TextView shipCostView = (TextView) v.findViewById(AppResources.Id.textview_ship_cost_value);
		//set shipment name
		nameView.setText(getResources().getString(AppResources.Strings.shipment) + " " +
				(shipmentIndex+1) + " " + getResources().getString(AppResources.Strings.of) + " " + (shipmentCount));
		//calculate total shipping price
		if (shippingTotal == 0){
			for (int i=0; i<shipItems.size(); i++){
				if (shipItems.get(i).getShipOptions().size() > 0) {
					shippingTotal += shipItems.get(i).getShipOptions().get(0).getPrice().getPrice();
				}
			}
		}
		//add items to the view
		ShipmentTag shipmentTag = new ShipmentTag(shipmentIndex);
		//find cart items
		for (int i=0; i<shipItems.get(shipmentIndex).getSkus().size(); i++) {
			for (int j=0; j<shoppingCart.getItems().size(); j++){
				//we should not add same items twice
				boolean exists = false;
				for (int itemIndex:shipmentTag.usedItemIndices){
					if (itemIndex == j) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					CartItem ci = shoppingCart.getItems().get(j);
					String sku = null;
					String productVariantString = ci.getProductVariantString();
					// Items without variant JSON, or whose JSON fails to parse, keep a null sku
					// and never match, since equals(null) is false.
					if (productVariantString != null) {
						try {
							ProductVariant pv = new ProductVariant(new JSONObject(productVariantString));
							sku = pv.getSku();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (shipItems.get(shipmentIndex).getSkus().get(i).equals(sku)) {
						View itemView = inflater.inflate(AppResources.Layout.list_item_shopping_cart_old, null);
						ImageView image = (ImageView) itemView.findViewById(AppResources.Id.imageview_shopping_cart);
						TextView productName = (TextView) itemView.findViewById(AppResources.Id.textview_item_name);
						TextView productPrice = (TextView) itemView.findViewById(AppResources.Id.textview_shopping_cart_price);
						View quantityView = itemView.findViewById(AppResources.Id.textview_shopping_cart_quantity);
						quantityView.setVisibility(View.GONE);
						//set item data
						productName.setSingleLine();
						productName.setText(ci.getProductName());
						productPrice.setSingleLine();
						// Line total is unit price times quantity. For example, 12.5 × 2 gives
						// "25.00", which is then passed to currency.format.
						Double d = ci.getPrice() * ci.getQuantity();
						productPrice.setText(currency.format(String.format("%.02f", d)));
						//create product image
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// Decodes a local file path. decodeFile returns null if the file can't be
						// read, which leaves the image empty.
						Bitmap bitmap = BitmapFactory.decodeFile(ci.getProductImage(), options);
						image.setImageBitmap(bitmap);
						//set item view layout params and add it to the main container
						itemView.setPadding(0, 5, 0, 5);
						itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						elementsContainer.addView(itemView);
						// Arrival date and cost are filled only once, from the shipment's first
						// ship option, when its first matching item is added.
						if (estArrivalView.getText().toString().equals("")
								&& shipItems.get(shipmentIndex).getShipOptions().size() > 0){
							estArrivalView.setText(
								PIO.formatDate(shipItems.get(shipmentIndex).getShipOptions().get(0).getDaysToDelivery()) + "");
							shipCostView.setText(shipItems.get(shipmentIndex).getShipOptions().get(0).getPrice().getFormattedPrice() + "");
						}
						//add item index to the list for later check if it's already added to the sheet
						shipmentTag.usedItemIndices.add(j);
					}
				
				}
			}
		}
		//set the container of the shipment view and add it to the main container
		if (removeButton != null) {
			removeButton.setTag(shipmentTag);
		}
		shipmentContainer.addView(v);
	}
	/**
	 * Created as a field on the main thread, so the worker thread's result is handled on the UI
	 * thread.
	 */
	private Handler shippingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isActivityActive){
                // May be null when both the intent JSON and the fetch failed; then no shipment is
                // shown.
                ShippingPricesResponse spr = (ShippingPricesResponse) msg.obj;
                ArrayList<ShipItem> sia;
                // Cleared so a repeated pass starts from an empty list, and each carrier is added
                // only once.
                carrierNames.clear();
                sia = spr != null ? spr.getResult() : null;
                if (sia != null) {
                    for (int i = 0; i < sia.size(); i++) {
                        if (sia.get(i).getShipOptions().size() > 0) {
                            if (!carrierNames.contains(sia.get(i).getShipOptions().get(0).getCarrierName())) {
                                carrierNames.add(sia.get(i).getShipOptions().get(0).getCarrierName());
                            }
                        }
                    }
                    for (int i = 0; i < sia.size(); i++) {
                        // Passes the index and count for the heading. For example, i = 1 of 3
                        // shipments shows "Shipment 2 of 3".
                        addShipmentView(sia, i, sia.size(), "");
                    }
                }
                // Runs even when no shipments were shown. The total is then the cart total plus
                // the shipping sum, which is still zero.
                updateTotals();
                if (PIO.getPioCallback() != null) {
                    PIO.getPioCallback().onOrderComplete(callbackInfo);
                }
                // The cart is emptied only after updateTotals and the callback have read its
                // prices, so this order must be kept.
                shoppingCart.removeAllItems();
                saveShopingCart();
                setResult(RESULT_OK);
                progressDialog.dismiss();
            }
        }
    };

	//fills address data
	private void fillAddress(){
		nameView.setText(address.getFirstName() + " " + address.getLastName());
		addressView.setText(address.getLine1());
		cityZipView.setText(address.getCity() + ", " + address.getState() + " " + address.getPostalCode());
		// The country name comes from selectedCountry, not from the saved address.
		countryView.setText(selectedCountry.getName());
		shippingNumberView.setText(address.getPhone());
	}
	
	//calculates final price
	private void updateTotals() {
		double price = 0;
		ArrayList<CartItem> cis = shoppingCart.getItems();
		for (int i=0; i<cis.size(); i++){
			price += cis.get(i).getPrice()*cis.get(i).getQuantity();
		}
		// The total is cart total + shippingTotal + 0. For example, 40.00 + 12.50 gives 52.50.
		extraCharges = 0;
		overallView.setText(currency.format(String.format("%.02f", (shoppingCart.getTotalPrice() + shippingTotal + extraCharges))));
        callbackInfo.setOrderTotal(shoppingCart.getTotalPrice() + shippingTotal + extraCharges);
        callbackInfo.setPrice(shoppingCart.getTotalPrice());
        callbackInfo.setShipping(shippingTotal);
	}
	
	//fetches shipping prices from server and shows it to user
	private void submitOrder(){
		progressDialog.show();
		// Clearing the views and resetting shippingTotal lets a re-run rebuild the shipment views
		// and re-sum the shipping.
		shipmentContainer.removeAllViews();
		shippingTotal = 0;
		ArrayList<CartItem> cis = shoppingCart.getItems();
		Log.d(getClass().getSimpleName(), "shoppingCart items size: " + cis.size());
		ArrayList<SkuQuantityPair> skuQuantityPairs = new ArrayList<SkuQuantityPair>();
		//create json array as needed for Appboy
		final JSONArray purchases = new JSONArray();
		for (CartItem ci : cis) {
			String sku = null;
			String productVariantString = ci.getProductVariantString();
			if (productVariantString != null) {
				try {
					ProductVariant pv = new ProductVariant(new JSONObject(productVariantString));
					sku = pv.getSku();
                    // The SKU is recorded only for items whose variant JSON parses. A put failure
                    // after this line still leaves it in the list but skips the purchase record.
                    callbackInfo.getSkuList().add(sku);
					skuQuantityPairs.add(new SkuQuantityPair(sku, ci.getQuantity()));
					//create purchase object as needed for Appboy
					JSONObject purchase = new JSONObject();
					purchase.put("external_id", "user");
					purchase.put("product_id", sku);
					purchase.put("app_id", RestClient.APPBOY_APP_ID);
					purchase.put("currency", currency.getCode());
					purchase.put("price", ci.getPrice());
					// Each record is stamped with the time of submission, formatted in UTC.
					purchase.put("time", utcDateFormat.format(Calendar.getInstance().getTimeInMillis()));
					purchases.put(purchase);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		//tells appboy about native media purchases when in live server mode
		if (PIO.isLiveApplication()){
			new Thread() {

				@Override
				public void run() {
					try {
						RestClient.registerPurchase(purchases);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		// Built from the address, country, currency and language. It is sent only when no response
		// was preloaded.
		shippingPricesRequest = 
				new ShippingPricesRequest(
						address.getPostalCode(), selectedCountry.getCode(), address.getState(), currency.getCode(), getLanguage(), skuQuantityPairs);
		//load prices from server
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reuses the response parsed from the intent, if any, instead of asking the
                    // server.
                    if (shippingPricesResponse == null) {
                        shippingPricesResponse = RestClient.getShippingPrices(shippingPricesRequest,
                                ActivityOrderCompleted.this);
                    }
                    if (shippingPricesResponse != null) {
                        ArrayList<ShipItem> sis = shippingPricesResponse.getResult();
                        if (sis != null && sis.size() > 0) {
                            for (int i = 0; i < sis.size(); i++) {
                                ArrayList<ShipOption> sos = sis.get(i).getShipOptions();
                                if (sos != null) {
                                    for (int j = 0; j < sos.size(); j++) {
                                        // Drops non-Standard options except the last one in the
                                        // list. A removal shifts the next option into index j, so
                                        // j steps back to check that option too.
                                        if (!sos.get(j).getMethodType().equalsIgnoreCase("Standard")) {
                                            if ((j) != sos.size() - 1) {
                                                sos.remove(j--);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Always sent, even after a caught exception, carrying whatever response is held,
                // which may be null.
                shippingHandler.sendMessage(Message.obtain(shippingHandler, 0, shippingPricesResponse));
            }
        }).start();
	}
	
	/**
	 * Initialization in onCreate
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_order_completed);
        //set the Menu content
        setBehindContentView(AppResources.Layout.side_menu);
        
        Intent i = getIntent();
        if (i != null) {
        	orderNumber = i.getStringExtra("order_number");
        	addressIndex = i.getExtras().getInt("choosen_address", 0);
        	shippingResponseJson = i.getStringExtra("shiping_response");
			try {
		    	// Any exception, including one from a missing JSON string, leaves the response
		    	// null so it is fetched later.
		    	shippingPricesResponse = 
	    				new ShippingPricesResponse(new JSONObject(shippingResponseJson));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
        }
        TextView orderNumberView = (TextView) findViewById(AppResources.Id.textview_order_number);
        orderNumberView.setText(getString(AppResources.Strings.order_number,orderNumber));
		imageLoader = new UrlImageLoader(this);

		carrierNames = new ArrayList<String>();
		ArrayList<Address> addresses = Address.loadAddresses(ActivityOrderCompleted.this);
		// Guards the index so a short or missing address list leaves address null.
		if (addresses != null && addresses.size() > addressIndex) {
			address = addresses.get(addressIndex);
		}
    	findViewById(AppResources.Id.imageview_forward).setVisibility(View.GONE);
		findViewById(AppResources.Id.view_dummy_separator ).setVisibility(View.GONE);

        // initViews must run before fillAddress and submitOrder, which use its views, inflater and
        // progress dialog.
        initViews();
        super.onResume();
        fillAddress();
		submitOrder();
    }

	@Override
	public void onClickHelp(View v) {
		// Fills the help text, then makes the help item visible.
		View child = findViewById(AppResources.Id.item_help);
        TextView helpText = (TextView) child.findViewById(AppResources.Id.textview_help);
        if (helpText != null) {

				helpText.setText(getString(AppResources.Strings.pop_up_order_completed));
			findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Actions after clicking continue shopping button
	 * @param v Clicked button view
	 */
	public void onClickContinueShopping(View v){
		//close the SDK with closing all activities in back stack
		if(PIO.isSdkDemo()) {
			// Demo mode closes the whole SDK. Otherwise CLEAR_TOP returns to the featured products
			// screen and drops the screens above it.
			onClickExitSDK(v);
		} else {
			Intent i = new Intent(this, ActivityFeaturedProducts.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	@Override
	protected void onResume() {

        super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a still-showing dialog once the activity is destroyed.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon overlay if it is shown. Otherwise it behaves like
		// continue shopping.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			onClickContinueShopping(null);
		}
	}
	
	/**
	 * Attached to each shipment view's remove button. It holds the shipment index and the cart
	 * item indices shown in it.
	 */
	class ShipmentTag {
		int shipmentIndex;
		ArrayList<Integer> usedItemIndices;
		public ShipmentTag(int shipmentIndex) {
			this.shipmentIndex = shipmentIndex;
			usedItemIndices = new ArrayList<Integer>();
		}
	}
}
