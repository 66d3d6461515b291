/*
 * Gathers the order items from the cart's image upload, charges the order total through
 * PaymentGateway, then posts the order as JSON and opens the order confirmation. onCreate reads
 * the cart from preferences and the shipping price from the extras, shows the total, and calls
 * waitForUpload last. waitForUpload reuses or starts the shared upload task, and a worker thread
 * waits for its items. Worker threads report to the UI thread through handler with codes 1 to 5.
 * The pay button stays disabled until code 2 arrives, which is sent only once orderItems is set.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import payment.PaymentGateway;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Image;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ShipPrice;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.LoadingDialog;
import unnamed.UploadImagesTask;

/**
 * <p>
 * Payment: waits until the cart's images are uploaded (ActivityShoppingCart.checkoutTask), takes
 * the payment, submits the order and opens the order confirmation. An unpaid charge is reported
 * and the screen stays.
 * </p>
 */
public class ActivityPaymentMethod extends ActivitySideMenu {

	/**
	 * Shows upload progress and every error text; code 2 clears it.
	 */
	private TextView statusView;
	private View payButton;
	private LoadingDialog loadingDialog;
	/**
	 * Written by the waiting thread and read by onClickPay and buildOrder; it stays null until the
	 * upload returns items.
	 */
	private ArrayList<OrderItem> orderItems;
	/**
	 * Stays 0 when the extra is missing or is neither a Double nor a ShipPrice.
	 */
	private double shippingPrice;

	/**
	 * what 1: upload progress (arg1 of arg2); 2: upload finished; 3: upload failed; 4: order
	 * placed (obj = order number); 5: order failed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Created with the activity, so the view updates in this method run on the thread that
		// created the activity.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				statusView.setText(getString(AppResources.Strings.uploading_images) + " " + msg.arg1 + "/" + msg.arg2);
				break;
			case 2:
				statusView.setText("");
				// This is the only place the pay button is enabled.
				payButton.setEnabled(true);
				break;
			case 3:
				statusView.setText(AppResources.Strings.error_uploading_product);
				break;
			case 4:
				loadingDialog.dismiss();
				openOrderCompleted((String) msg.obj);
				break;
			case 5:
				loadingDialog.dismiss();
				statusView.setText(AppResources.Strings.error_ordering_product);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cart total plus shipping, for example 20.00 + 4.99 = 24.99. The same sum is charged and sent
	 * as "Total".
	 */
	private double getOrderTotal() {
		return shoppingCart.getTotalPrice() + shippingPrice;
	}

	/** Waits for the upload task off the UI thread; its result is the order items or null. */
	private void waitForUpload() {
		// The cart screen may already have started the shared task; a new one is created from the
		// current cart items only when there is none.
		if (ActivityShoppingCart.checkoutTask == null) {
			ActivityShoppingCart.checkoutTask = new UploadImagesTask(shoppingCart.getItems(), getApplicationContext());
			ActivityShoppingCart.checkoutTask.execute();
		}
		final UploadImagesTask task = ActivityShoppingCart.checkoutTask;
		task.startWithHandler(1, handler);
		// An upload failure reported by the task becomes code 3 on the UI handler.
		task.setFailureHandler(new Handler() {
			public void handleMessage(Message msg) {
				handler.sendEmptyMessage(3);
			}
		});
		new Thread() {

			@Override
			public void run() {
				try {
					// An exception here leaves orderItems null, so code 3 is sent instead of 2.
					orderItems = task.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(orderItems != null ? 2 : 3);
			}
		}.start();
	}

	/**
	 * The address fields come from the extras of the shipping screen, except the country code,
	 * which comes from selectedCountry. Each OrderItem becomes Sku, Quantity and an Images array.
	 * ShipOptionId is copied untyped from the extras.
	 */
	private JSONObject buildOrder() throws Exception {
		Intent i = getIntent();
		Address address = new Address(i.getStringExtra("first_name"), i.getStringExtra("last_name"),
				i.getStringExtra("address1"), i.getStringExtra("address2"), i.getStringExtra("city"),
				i.getStringExtra("state"), selectedCountry.getCode(), i.getStringExtra("zip_code"),
				i.getBooleanExtra("is_business_address", false), i.getStringExtra("telephone_num"),
				i.getStringExtra("email"));

		JSONArray items = new JSONArray();
		for (OrderItem orderItem : orderItems) {
			JSONArray images = new JSONArray();
			for (Image image : orderItem.getImages()) {
				images.put(new JSONObject().put("Index", image.getIndex()).put("Url", image.getUrl())
						.put("ManipCommand", image.getManipCommand()).put("ThumbnailUrl", image.getThumbnailUrl()));
			}
			items.put(new JSONObject().put("Sku", orderItem.getSku()).put("Quantity", orderItem.getQuantity())
					.put("Images", images));
		}

		return new JSONObject().put("Items", items).put("ShipToAddress", address.toJson())
				.put("ShipOptionId", i.getExtras().get("ship_option_id")).put("ShippingPrice", shippingPrice)
				.put("CurrencyCode", currency.getCode()).put("Total", getOrderTotal());
	}

	/**
	 * RESULT_OK lets the screen that started this one close as well; the address choice and
	 * shipping response are passed on to the confirmation.
	 */
	private void openOrderCompleted(String orderNumber) {
		Intent intent = new Intent(this, ActivityOrderCompleted.class);
		intent.putExtra("order_number", orderNumber);
		intent.putExtra("choosen_address", getIntent().getIntExtra("choosen_address", 0));
		intent.putExtra("shiping_response", getIntent().getStringExtra("shiping_response"));
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * A tap before the upload has finished does nothing.
	 */
	public void onClickPay(View view) {
		if (orderItems == null) {
			return;
		}
		// The charge runs before any order is sent. If it fails, the screen stays open with the
		// error.
		if (!PaymentGateway.charge(getOrderTotal(), currency.getCode())) {
			statusView.setText(AppResources.Strings.error_verifying_payment);
			Toast.makeText(this, AppResources.Strings.error_verifying_payment, Toast.LENGTH_LONG).show();
			return;
		}
		loadingDialog.show();
		new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				// The default is 5, so an exception from buildOrder or submitOrder reports a
				// failure. Code 4 and the order number are set only after submitOrder returns.
				msg.what = 5;
				try {
					msg.obj = RestClient.submitOrder(buildOrder(), ActivityPaymentMethod.this);
					msg.what = 4;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_payment_method);
		// set the Behind View
		setBehindContentView(AppResources.Layout.side_menu);

		statusView = (TextView) findViewById(AppResources.Id.payment_finalized_message);
		payButton = findViewById(AppResources.Id.button_place_order);
		payButton.setEnabled(false);
		loadingDialog = new LoadingDialog(this);
		// The cart must be loaded before getOrderTotal and waitForUpload, which both read it.
		shoppingCart = ShoppingCart.fromJson(getSharedPreferences().getString("shoping_cart", ""));

		// The shipment review sends a double, the legacy shipping form a ShipPrice.
		Object shipping = getIntent().getExtras() != null ? getIntent().getExtras().get("shipping_price") : null;
		// Other extra types fall through and leave shippingPrice at 0.
		if (shipping instanceof Double) {
			shippingPrice = (Double) shipping;
		} else if (shipping instanceof ShipPrice) {
			shippingPrice = ((ShipPrice) shipping).getPrice();
		}

		// The caller's preformatted total is preferred. Otherwise the computed sum is shown, for
		// example 24.987 becomes "24.99" before currency formatting.
		String total = getIntent().getStringExtra("order_total_price");
		if (total == null) {
			total = currency.format(String.format("%.02f", getOrderTotal()));
		}
		((TextView) findViewById(AppResources.Id.textview_order_total_price)).setText(total);

		// Runs after the views and cart are set, because the handler and the new upload task use
		// both.
		waitForUpload();
	}
}
