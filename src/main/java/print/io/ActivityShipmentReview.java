/*
 * Shows a checkout review screen with the chosen saved address, the cart grouped into shipments
 * priced by a remote shipping-price request, and the price totals, then hands off to payment.
 * onCreate loads the address at the index passed in the intent and binds the views. Each onResume
 * fills the address and calls loadShippingPrices, which builds SKU and quantity pairs from the
 * cart, fetches prices on a background thread, trims each shipment's options and posts the
 * response to shippingHandler. The handler shows an error, goes straight to onClickPlaceOrder, or
 * builds one card per shipment and refreshes the totals. Removing a shipment's items goes through
 * a confirmation panel, saves the cart, reloads prices and restarts the image upload task.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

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
import unnamed.LoadingDialog;
import unnamed.ShoppingCartAdapter;
import unnamed.UploadImagesTask;

public class ActivityShipmentReview extends ActivitySideMenu {

	private LayoutInflater inflater;
	private LinearLayout shipmentContainer;
	private TextView priceView, itemsPriceView, shippingPriceView, totalBeforeTaxView, taxView, orderTotalView, orderTotalBigView
			, nameView, addressView, cityZipView, countryView, phoneView;
	/**
	 * shippingTotal is reset to zero by each load and summed by the first addShipmentView call
	 * after that; taxTotal is set to zero by updatePrices before it is used in any total.
	 */
	private double shippingTotal = 0d, taxTotal;
	private ShippingPricesRequest shippingPricesRequest;
	/**
	 * Written by the background thread in loadShippingPrices and read on the UI thread by the
	 * handler and onClickPlaceOrder; each load clears it first, so it only ever holds the latest
	 * response.
	 */
	private ShippingPricesResponse shippingPricesResponse = null; 
	private LoadingDialog loadingDialog;
	private View errorView;
	/**
	 * Set from the remove button's tag by onClickRemoveItems and read by removeSelectedItems once
	 * the user confirms.
	 */
	private ShipmentTag pendingRemoval;
	/**
	 * Comes from the "choosen_address" extra, defaulting to 0, and is passed on under the same key
	 * to the payment screen.
	 */
	private int chosenAddressIndex;
	/**
	 * Set only when the saved address list has an entry at chosenAddressIndex.
	 */
	private Address address;
	/**
	 * Holds the distinct carrier names of each shipment's first option; it is cleared at the start
	 * of every handled response.
	 */
	private ArrayList<String> carrierNames;
	
	/**
	 * A Handler built with no looper argument is bound to the thread that creates the activity, so
	 * handleMessage runs on the UI thread and can touch views directly.
	 */
	private Handler shippingHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{			
			// A response that arrives while the activity is not active is dropped without touching
			// the views or the dialog.
			if(isActivityActive)
			{
				ShippingPricesResponse response = (ShippingPricesResponse)msg.obj;			
				carrierNames.clear();
				
				// A null response, a null result or an empty result all count as a failed request
				// and show the connection error panel.
				if(response == null || response.getResult() == null || response.getResult().size() <= 0)
				{
					loadingDialog.dismiss();
					
					errorView = findViewById(AppResources.Id.item_shipping_price_error);
					
					TextView helpText = (TextView) errorView.findViewById(AppResources.Id.textview_help);
					helpText.setText(AppResources.Strings.internet_connection_error);
					
					errorView.setClickable(true);
					errorView.setVisibility(View.VISIBLE);
					// The true tag makes onClickOk close this screen instead of deferring to the
					// superclass.
					errorView.findViewById(AppResources.Id.button_ok).setTag(true);
					
				}else 
				{
					ArrayList<ShipItem> shipItem = response.getResult();
				
					if(shipItem != null)
					{
						// A single shipment of a cart holding exactly one item skips the review and
						// the order goes straight to payment; otherwise each shipment gets a view.
						if(shipItem.size() == 1 && shoppingCart.getItems().size() == 1)
						{
							// The new View only satisfies the click method's signature;
							// onClickPlaceOrder never reads its argument.
							onClickPlaceOrder(new View(ActivityShipmentReview.this));
							
						}else
						{
							for(int a = 0; a < shipItem.size(); a++)
							{
								// Only the first option of each shipment is read, and shipments
								// with no options add no name.
								if(shipItem.get(a).getShipOptions().size() > 0 && !carrierNames.contains(shipItem.get(a).getShipOptions().get(0).getCarrierName()))
								{
									carrierNames.add(shipItem.get(a).getShipOptions().get(0).getCarrierName());
								}
							}
							
							for(int a = 0; a < shipItem.size(); a++)
							{
								addShipmentView(shipItem, a, shipItem.size(), "");
							}
						}
					}
					
					// Totals are refreshed after the cards are built because addShipmentView is
					// what fills shippingTotal.
					updatePrices();
					loadingDialog.dismiss();
				}				
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_shipment_review);
		setBehindContentView(AppResources.Layout.side_menu);
		
		chosenAddressIndex = getIntent().getExtras().getInt("choosen_address", 0);
		carrierNames = new ArrayList<String>();
		
		// Load current user address
		ArrayList<Address> addresses = Address.loadAddresses(this);
		if(addresses != null && addresses.size() > chosenAddressIndex)
		{
			address = addresses.get(chosenAddressIndex);
		}
		
		// The forward arrow and its separator are hidden on this screen.
		findViewById(AppResources.Id.imageview_forward).setVisibility(View.GONE);
		findViewById(AppResources.Id.view_dummy_separator).setVisibility(View.GONE);
		
		bindViews();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(loadingDialog != null)
		{
			if(loadingDialog.isShowing())
				loadingDialog.cancel();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		fillAddress();
		// Running the load on every resume rebuilds the shipment cards from whatever the cart
		// holds on return.
		loadShippingPrices();
	}
	
	private void bindViews()
	{
		View includedAddress = findViewById(AppResources.Id.layout_included_address);
		includedAddress.findViewById(AppResources.Id.layout_edit).setVisibility(View.GONE);
		includedAddress.findViewById(AppResources.Id.layout_delete).setVisibility(View.GONE);
		
		nameView = (TextView) includedAddress.findViewById(AppResources.Id.textview_name);
		addressView = (TextView) includedAddress.findViewById(AppResources.Id.textview_address);
		cityZipView = (TextView) includedAddress.findViewById(AppResources.Id.textview_city_zip);
		countryView = (TextView) includedAddress.findViewById(AppResources.Id.textview_country);
		phoneView = (TextView) includedAddress.findViewById(AppResources.Id.textview_shipping_number);
		
		priceView = (TextView) findViewById(AppResources.Id.textview_price);
		itemsPriceView = (TextView) findViewById(AppResources.Id.textview_items_price);
		shippingPriceView = (TextView) findViewById(AppResources.Id.textview_shipping_and_handling_price);
		
		totalBeforeTaxView = (TextView) findViewById(AppResources.Id.textview_total_before_tax_price);
		taxView = (TextView) findViewById(AppResources.Id.textview_tax_price);
		orderTotalView = (TextView) findViewById(AppResources.Id.textview_order_total_price);
		orderTotalBigView = (TextView) findViewById(AppResources.Id.textview_order_total_price_big);
		
		shipmentContainer = (LinearLayout) findViewById(AppResources.Id.shipment_review_container);
		loadingDialog = new LoadingDialog(this);
		inflater = getLayoutInflater();
	}
	
	private void fillAddress()
	{
		// User full name
		nameView.setText(address.getFirstName() + " " + address.getLastName());

		// Address
		addressView.setText(address.getLine1());

		// City, state, & zip code
		cityZipView.setText(address.getCity() + ", " + address.getState() + " " + address.getPostalCode());

		// Country
		countryView.setText(selectedCountry.getName());
		
		// Phone number
		phoneView.setText(address.getPhone());
	}
	
	/**
	 * Items price is the sum of price times quantity over the cart, while both order totals use
	 * the cart's own total price. For example, items of 10.00 × 2 and 5.50 × 1 give 25.50, and
	 * with 12.49 shipping the total before tax is 37.99.
	 */
	private void updatePrices()
	{
		final ArrayList<CartItem> cartItems = shoppingCart.getItems();
		
		double priceWithoutShip = 0;
		
		for(int a = 0; a < cartItems.size(); a++)
		{
			priceWithoutShip = priceWithoutShip + cartItems.get(a).getPrice() * cartItems.get(a).getQuantity();
		}
		
		taxTotal = 0d;
		// priceView shows the shipping total, the same value as shippingPriceView; every amount is
		// rounded to two decimals before currency formatting.
		priceView.setText(currency.format(String.format("%.02f", shippingTotal)));
		shippingPriceView.setText(currency.format(String.format("%.02f", shippingTotal)));
		totalBeforeTaxView.setText(currency.format(String.format("%.02f", priceWithoutShip + shippingTotal)));
		orderTotalBigView.setText(currency.format(String.format("%.02f", (shoppingCart.getTotalPrice() + shippingTotal + taxTotal))));
		
		itemsPriceView.setText(currency.format(String.format("%.02f", priceWithoutShip)));
		taxView.setText(currency.format(String.format("%.02f", taxTotal)));
		orderTotalView.setText(currency.format(String.format("%.02f", (shoppingCart.getTotalPrice() + shippingTotal + taxTotal))));
		
	}
	
	private void loadShippingPrices()
	{
		loadingDialog.show();
		// Clearing the container and the shipping total keeps a reload from stacking new cards on
		// old ones or adding prices twice.
		shipmentContainer.removeAllViews();
		shippingTotal = 0d;
		shippingPricesResponse = null;
		
		// Fill sku quantity pair
		final ArrayList<CartItem> cartItems = shoppingCart.getItems();
		Log.d(getClass().getSimpleName(), "shoppingCart items size: " + cartItems.size());

		ArrayList<SkuQuantityPair> skuQuantityPairs = new ArrayList<SkuQuantityPair>();

		// Items with no variant string, or whose variant JSON fails to parse, get no pair and so
		// are not sent for pricing.
		for(CartItem item : cartItems){
			String productVariantString = item.getProductVariantString();
			if(productVariantString != null) {
				try {
					ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));
					String sku = productVariant.getSku();
					int quantity = item.getQuantity();

					skuQuantityPairs.add(new SkuQuantityPair(sku, quantity));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		shippingPricesRequest = new ShippingPricesRequest(address.getPostalCode(), selectedCountry.getCode(), address.getState()
				, currency.getCode(), getLanguage(), skuQuantityPairs);

		// The network call runs off the UI thread, and its result reaches the views only through
		// shippingHandler or runOnUiThread.
		new Thread(new Runnable()
		{
			public void run()
			{
				try {
					shippingPricesResponse = RestClient.getShippingPrices(shippingPricesRequest, ActivityShipmentReview.this);
					if(shippingPricesResponse != null) {
						ArrayList<ShipItem> shipItemList = shippingPricesResponse.getResult();
						// Collects SKUs of shipments that arrive with an empty option list;
						// shipments whose option list is null are skipped entirely.
						ArrayList<String> noStandardShipping = new ArrayList<String>();
						if (shipItemList != null) {
							for (int a = 0; a < shipItemList.size(); a++) {
								ArrayList<ShipOption> shipOption = shipItemList.get(a).getShipOptions();
								ArrayList<String> skus = shipItemList.get(a).getSkus();
								if (shipOption != null) {
									if (shipOption.size() > 0) {
										// Filter out non standard shipping option types
										for (int b = 0; b < shipOption.size(); b++) {
											// The last option of a shipment is never removed, so a
											// shipment that arrives with options keeps at least
											// one. A removal shifts the next option into index b,
											// so b steps back to check it too.
											if (!shipOption.get(b).getMethodType().equalsIgnoreCase("Standard") && b != shipOption.size() - 1) {
												shipOption.remove(b--);
											}
										}
									} else {
										// No shipping options for these skus
										for(String sku : skus)
										{
											if(!noStandardShipping.contains(sku))
												noStandardShipping.add(sku);
										}
									}
								}
							}
						}

						if (noStandardShipping.size() > 0) {
							StringBuilder productNames = new StringBuilder();

							// Maps the SKUs without shipping back to cart product names for the
							// message, skipping a name the built string already contains.
							for (CartItem item : shoppingCart.getItems()) {
								try {
									String productVariantString = item.getProductVariantString();
									if (productVariantString != null) {
										ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));

										if (noStandardShipping.contains(productVariant.getSku())) {
											if (!productNames.toString().contains(item.getProductName())) {
												productNames.append(item.getProductName());
												productNames.append(",");
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// Drops the trailing comma, so "Mug,Poster," becomes "Mug,Poster".
							if (productNames.length() > 0)
								productNames.deleteCharAt(productNames.length() - 1);

							// Views may only be changed on the UI thread, so the panel is posted
							// there; the handler message still follows and builds the cards.
							runOnUiThread(new Runnable() {
								public void run() {
									errorView = findViewById(AppResources.Id.item_shipping_price_error);

									TextView helpText = (TextView) errorView.findViewById(AppResources.Id.textview_help);
									helpText.setText(getString(AppResources.Strings.shipping_price_error, productNames.toString()));

									errorView.setClickable(true);
									errorView.setVisibility(View.VISIBLE);
									errorView.findViewById(AppResources.Id.button_ok).setTag(true);
								}
							});
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This message is sent on every path, including after a caught network or JSON
				// exception, so the handler is the one place that dismisses the loading dialog. On
				// an exception the field stays null, which the handler shows as a connection error.
				shippingHandler.sendMessage(Message.obtain(shippingHandler, 0, shippingPricesResponse));
			}
		}).start();
	}
	
	/**
	 * Inflates one shipment card titled like "Shipment 1 of 2" for index 0 of 2, lists the cart
	 * items whose SKU is in that shipment, shows the first option's arrival and cost, and tags the
	 * remove button with the matched cart positions. The productsInfo argument is not read.
	 */
	private void addShipmentView(ArrayList<ShipItem> shipItems, int shipItemIndex, int shipmentCount, String productsInfo)
	{
		View shipmentView = inflater.inflate(AppResources.Layout.list_item_shipment_review, null);
		View removeButton = shipmentView.findViewById(AppResources.Id.button_remove_items);
		
		LinearLayout elementsContainer = (LinearLayout) shipmentView.findViewById(AppResources.Id.elements_container);
		
		TextView name = (TextView) shipmentView.findViewById(AppResources.Id.textview_name);
		TextView arrivalDate = (TextView) shipmentView.findViewById(AppResources.Id.textview_est_arrival_value);
		TextView cost = (TextView) shipmentView.findViewById(AppResources.Id.textview_ship_cost_value);
		
		name.setText(getResources().getString(AppResources.Strings.shipment) + " " + (shipItemIndex + 1) + " " + (getResources().getString(AppResources.Strings.of)) 
				+ " " + shipmentCount);
		
		// Only the first call after a reset sums the first-option price of every shipment; for
		// prices 4.99 and 7.50 that gives 12.49, and later cards see a nonzero total and skip the
		// sum.
		if(shippingTotal == 0d)
		{
			for(int a = 0; a < shipItems.size(); a++)
			{
				if(shipItems.get(a).getShipOptions().size() > 0)
				{
					shippingTotal += shipItems.get(a).getShipOptions().get(0).getPrice().getPrice();
				}
			}
		}
		
		ShipmentTag newTag = new ShipmentTag(shipItemIndex);
		
		// Every SKU of the shipment is checked against every cart position, so two cart items with
		// the same SKU both appear, while a position already matched is skipped if the shipment
		// lists its SKU again.
		for(int b = 0; b < shipItems.get(shipItemIndex).getSkus().size(); b++)
		{			
			for(int a = 0; a < shoppingCart.getItems().size(); a++)
			{				
				boolean alreadyProcessed = false;
				
				for(int i : newTag.removedIndexes)
				{
					if(i == a)
					{
						alreadyProcessed = true;
						break;
					}
				}
				
				if(!alreadyProcessed)
				{
					CartItem item = shoppingCart.getItems().get(a);
					String productVariantString = item.getProductVariantString();
					String sku = null;

					if(productVariantString != null) {
						try {
							ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));
							sku = productVariant.getSku();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A cart item whose SKU could not be read has a null sku here and never
					// matches.
					if(shipItems.get(shipItemIndex).getSkus().get(b).equals(sku))
					{					
						View shipmentItemView = inflater.inflate(AppResources.Layout.list_item_shipment_review_cart_item, null);
						
						ImageView imageView = (ImageView) shipmentItemView.findViewById(AppResources.Id.imageview_shopping_cart);
						TextView itemName = (TextView) shipmentItemView.findViewById(AppResources.Id.textview_item_name);
						TextView quantity = (TextView) shipmentItemView.findViewById(AppResources.Id.textview_shopping_cart_quantity);
						
						quantity.setVisibility(View.GONE);
						itemName.setSingleLine();
						
						itemName.setText(item.getProductName());
						ShoppingCartAdapter.loadImage(item.getProductImage(), imageView);
						
						shipmentItemView.setPadding(0, 5, 0, 5);
						
						shipmentItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						
						elementsContainer.addView(shipmentItemView);
						
						// Arrival and cost are filled from the first matched item only; a shipment
						// with no options leaves both empty.
						if(arrivalDate.getText().toString().equals("") && shipItems.get(shipItemIndex).getShipOptions().size() > 0)
						{
							arrivalDate.setText(PIO.formatDate(shipItems.get(shipItemIndex).getShipOptions().get(0).getDaysToDelivery()) + "");
							cost.setText(shipItems.get(shipItemIndex).getShipOptions().get(0).getPrice().getFormattedPrice() + "");
						}
						
						// The matched cart position is recorded both to skip it on later SKUs and
						// for removal of this shipment's items.
						newTag.removedIndexes.add(a);
					}
					
				}
			}
		}
		
		if(removeButton != null)
			removeButton.setTag(newTag);		
		
		// Cards are added in response order, so a card's position in the container equals its
		// viewIndex when built.
		shipmentContainer.addView(shipmentView);
	}
	
	/**
	 * With a non-empty cart, sends the address, the first shipment's first option id, the summed
	 * first-option shipping, the formatted order total and the raw response JSON to the payment
	 * screen, then finishes so back does not return here; an empty cart only shows a toast.
	 */
	public void onClickPlaceOrder(View v)
	{			
		if(shoppingCart.getItems().size() > 0)
		{
			Intent intent = new Intent(this, ActivityPaymentMethod.class);		
			
			if(shippingPricesResponse.getResult().size() > 0)
			{
				if(shippingPricesResponse.getResult().get(0).getShipOptions().size() > 0)
				{
					intent.putExtra("ship_option_id", shippingPricesResponse.getResult().get(0).getShipOptions().get(0).getId());
				}
			}
			
			double shippingTotalAll = 0d;
			
			// shipping_price is recomputed from the response rather than taken from shippingTotal,
			// summing the first option of every shipment that has one.
			for(int a = 0; a < shippingPricesResponse.getResult().size(); a++)
			{
				if(shippingPricesResponse.getResult().get(a).getShipOptions().size() > 0)
				{
					shippingTotalAll = shippingTotalAll + shippingPricesResponse.getResult().get(a).getShipOptions().get(0).getPrice().getPrice();
				}
			}
			
			intent.putExtra("shipping_price", shippingTotalAll);
			intent.putExtra("first_name", address.getFirstName());
			intent.putExtra("last_name", address.getLastName());
			intent.putExtra("email", address.getEmail());
			intent.putExtra("state", address.getState());
			intent.putExtra("zip_code", address.getPostalCode());
			intent.putExtra("city", address.getCity());
			intent.putExtra("address1", address.getLine1());
			intent.putExtra("address2", address.getLine2());
			intent.putExtra("is_business_address", address.isBusinessAddress());
			intent.putExtra("area_num", "");
			intent.putExtra("telephone_num", address.getPhone());
			// The total uses the same formula as orderTotalView, with the freshly summed shipping.
			intent.putExtra("order_total_price", currency.format(String.format("%.02f", (shoppingCart.getTotalPrice() + shippingTotalAll + taxTotal))));
			intent.putExtra("choosen_address", chosenAddressIndex);
			intent.putExtra("shiping_response", shippingPricesResponse.getJson().toString());
			
			startActivity(intent);
			finish();
			
		} else
		{
			Toast.makeText(getApplicationContext(), AppResources.Strings.shopping_cart_empty, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The button's tag is the ShipmentTag set by addShipmentView; the confirmation panel's yes and
	 * no buttons lead to removeSelectedItems or just close it.
	 */
	public void onClickRemoveItems(View v)
	{
		pendingRemoval = (ShipmentTag) v.getTag();
		
		findViewById(AppResources.Id.item_are_you_sure).setVisibility(View.VISIBLE);
	}

	public void removeSelectedItems()
	{
		// Positions are removed from the highest down, so no removal shifts one still to come. The
		// size check skips any position that is no longer inside the current cart.
		Collections.sort(pendingRemoval.removedIndexes);
		for(int a = pendingRemoval.removedIndexes.size() - 1; a >= 0; a--)
		{
			if(shoppingCart.getItems().size() > pendingRemoval.removedIndexes.get(a))
				shoppingCart.removeItem(pendingRemoval.removedIndexes.get(a));
		}
			
		// The cart is saved before prices are reloaded, so the stored cart matches the shipments
		// about to be fetched.
		saveShopingCart();
		
		try {
			// Any exception from removing the card, such as an index no longer in the container,
			// is printed and ignored.
			shipmentContainer.removeViewAt(pendingRemoval.viewIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The reload clears every card and rebuilds them from the remaining cart.
		loadShippingPrices();
		
		// With nothing left in the cart the screen is left through the back path.
		if(shoppingCart.getItems().size() == 0)
		{
			onBackPressed();
			return;
		}
		
		// Any existing upload task is cancelled and replaced, so exactly one new task runs over
		// the remaining items.
		if(ActivityShoppingCart.checkoutTask == null) 
			ActivityShoppingCart.checkoutTask = new UploadImagesTask(shoppingCart.getItems(), getApplicationContext());
		else 
		{
			ActivityShoppingCart.checkoutTask.cancel(true);
			ActivityShoppingCart.checkoutTask = null;
			ActivityShoppingCart.checkoutTask = new UploadImagesTask(shoppingCart.getItems(), getApplicationContext());
		}

		ActivityShoppingCart.checkoutTask.execute();				
	}	
	
	public void onClickNo(View v)
	{
		findViewById(AppResources.Id.item_are_you_sure).setVisibility(View.GONE);
	}
	
	/**
	 * Removal runs before the panel is hidden.
	 */
	public void onClickYes(View v)
	{
		removeSelectedItems();
		findViewById(AppResources.Id.item_are_you_sure).setVisibility(View.GONE);
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Back first closes the coming-soon panel if it is showing; otherwise it leaves the screen
	 * with a slide-right animation.
	 */
	@Override
	public void onBackPressed()
	{
		if(findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE)
		{
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);			
			return;
		}
		
		super.onBackPressed();
		overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
	}
	
	@Override
	public void onClickHelp(View v)
	{
		TextView helpTextView = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		if(helpTextView != null)
		{
			helpTextView.setText(getString(AppResources.Strings.pop_up_shipment_review_page));
			// The false tag makes onClickOk defer to the superclass for the help panel.
			findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.button_ok).setTag(false);
			findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClickOk(View v)
	{
		// Both OK buttons on this screen get a Boolean tag; true closes the error panel and the
		// screen.
		if((Boolean)v.getTag())
		{
			errorView.setVisibility(View.GONE);
			finish();
			
		}else
		{
			super.onClickOk(v);
		}
	}
	
	/**
	 * Tag for a shipment card's remove button: viewIndex is the shipment's index in the response
	 * and the card's position in the container, and removedIndexes lists the cart positions shown
	 * on that card, filled in ascending order by addShipmentView and sorted again before removal.
	 */
	class ShipmentTag
	{
		int viewIndex;
		
		ArrayList<Integer> removedIndexes;
		
		public ShipmentTag(int viewIndex)
		{
			this.viewIndex = viewIndex;
			removedIndexes = new ArrayList<Integer>();
		}
	}
}
