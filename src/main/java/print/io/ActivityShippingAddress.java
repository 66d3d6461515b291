/*
 * Collects a shipping address from a form, checks the required fields, and asks the server for
 * shipping options for the cart's SKUs on a background thread. That thread stores the response in
 * a field and posts a message to a handler. The handler runs on the main thread and fills the
 * options container with one clickable row per option. Tapping a row starts the payment step,
 * passing the saved address values and the chosen option as extras. When that step returns
 * RESULT_OK, this screen returns the same result and finishes, and onResume clears old rows so a
 * new search starts fresh.
 */
package print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShippingPricesRequest;
import print.io.beans.cart.SkuQuantityPair;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShipPrice;
import print.io.beans.productvariants.ShippingPricesResponse;
import print.io.network.RestClient;

import unnamed.R;
import unnamed.LoadingDialog;

public class ActivityShippingAddress extends ActivitySideMenu {

	private EditText firstNameEditText, lastNameEditText, emailEditText, stateEditText,
					 zipCodeEditText, cityEditText, address1EditText, address2EditText, 
					 areaNumEditText, telephoneNumEditText;
	
	private CheckBox businessAddressCheckBox;
	
	/**
	 * Snapshots of the form taken in onClickFindShippingMethod. onClickShippingMethod sends these,
	 * not the live text fields, so edits made after a search reach the payment step only if the
	 * search is run again.
	 */
	private String firstName, lastName, email, state, zipCode, city, address1, address2,
				   areaNum, telephoneNum;
	
	private boolean isBusinessAddress;
	
	private LinearLayout shippingMethodsContainer;
	
	private ShippingPricesRequest shippingPricesRequest;
	/**
	 * Written by the worker thread and read by messageHandler. It is only read after the thread
	 * sends its message, so case 1 sees the value just stored.
	 */
	private ShippingPricesResponse shippingPricesResponse;
	
	private LayoutInflater layoutInflater;
	
	private LoadingDialog progressDialog;
	
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Built with the no-argument Handler constructor while the activity is created on the main
	 * thread, so handleMessage runs on the UI thread and may touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When isActivityActive is false the message is dropped, including the dialog dismiss
			// below.
			if (!isActivityActive) return;
			progressDialog.dismiss();
			// arg1 is 1 only when the request succeeded. On failure the message arrives with arg1
			// 0: no options are shown, the user is told and the find button comes back for a retry.
			switch (msg.arg1) {
			case 1:
				// A null result adds nothing. Otherwise every option of every ShipItem becomes one
				// row: two items with three options each give six rows. Rows are appended to what
				// is there, and onResume is what empties the container.
				ArrayList<ShipItem> shipItems = shippingPricesResponse.getResult();
				if (shipItems != null) {
					for (ShipItem shipItem : shipItems) {
						for (ShipOption option : shipItem.getShipOptions()) {
							View shippingOptionView = layoutInflater.inflate(
									R.layout.list_item_shipping_option, null);
							
							((TextView) shippingOptionView.findViewById(R.id.textview_name))
								.setText(option.getName());
							ShipPrice price = option.getPrice();
							if (price != null) {
								((TextView) shippingOptionView.findViewById(R.id.textview_price))
									.setText(price.getFormattedPrice());
							}
							
							// The option rides on the view so onClickShippingMethod can read it
							// back from the clicked row.
							shippingOptionView.setTag(option);
							shippingOptionView.setOnClickListener(new OnClickListener() {
								public void onClick(View view) {
									onClickShippingMethod(view);
								}
							});
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							// LayoutParams margins are in pixels, so this leaves a 10 px gap below
							// each row whatever the screen density.
							params.bottomMargin = 10;
							shippingMethodsContainer.addView(shippingOptionView, params);
						}
					}
				}
				break;
			default:
				showToast(getString(R.string.please_try_again));
				findViewById(R.id.button_find_shipping_method).setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52428 is the request code onClickShippingMethod starts the payment step with. Passing
		// RESULT_OK on lets the screen that opened this one react to a finished checkout in the
		// same way.
		switch(requestCode) {
		// Request code used when starting the payment step
		case 52428:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	public void onClickBack(View view) {
		onBackPressed();
	}
	
	/**
	 * Fields are checked in a fixed order and the method stops at the first empty one with that
	 * field's toast. Only zero length counts as empty, so a field holding spaces passes. address2
	 * and the business checkbox are read without any check.
	 */
	public void onClickFindShippingMethod(View view) {
		firstName = firstNameEditText.getText().toString();
		if (firstName.length() == 0) {
			showToast(getString(R.string.empty_first_name));
			return;
		}

		lastName = lastNameEditText.getText().toString();
		if (lastName.length() == 0) {
			showToast(getString(R.string.empty_last_name));
			return;
		}

		email = emailEditText.getText().toString();
		if (email.length() == 0) {
			showToast(getString(R.string.empty_email));
			return;
		}

		state = stateEditText.getText().toString();
		if (state.length() == 0) {
			showToast(getString(R.string.empty_state));
			return;
		}

		zipCode = zipCodeEditText.getText().toString();
		if (zipCode.length() == 0) {
			showToast(getString(R.string.empty_zip_code));
			return;
		}

		city = cityEditText.getText().toString();
		if (city.length() == 0) {
			showToast(getString(R.string.empty_city));
			return;
		}

		address1 = address1EditText.getText().toString();
		if (address1.length() == 0) {
			showToast(getString(R.string.empty_address1));
			return;
		}

		address2 = address2EditText.getText().toString();

		isBusinessAddress = businessAddressCheckBox.isChecked();

		areaNum = areaNumEditText.getText().toString();
		if (areaNum.length() == 0) {
			showToast(getString(R.string.empty_area_num));
			return;
		}
		
		telephoneNum = telephoneNumEditText.getText().toString();
		if (telephoneNum.length() == 0) {
			showToast(getString(R.string.empty_telephone_num));
			return;
		}
		
		// Cart items with no variant string, or whose string fails to parse as JSON, are skipped.
		// The request can therefore carry fewer pairs than the cart has items, even none.
		ArrayList<CartItem> cartItems = shoppingCart.getItems();
		ArrayList<SkuQuantityPair> skuQuantityPairs = new ArrayList<SkuQuantityPair>();
		for (CartItem cartItem : cartItems) {
			String productVariantString = cartItem.getProductVariantString();
			if (productVariantString != null) {
				try {
					ProductVariant productVariant =	new ProductVariant(new JSONObject(productVariantString));
					skuQuantityPairs.add(new SkuQuantityPair(productVariant.getSku(), cartItem.getQuantity()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		// selectedCountry, currency and getLanguage come from the superclass. The request is kept
		// in a field so the worker thread below can read it.
		shippingPricesRequest = new ShippingPricesRequest(zipCode, selectedCountry.getCode(), state,
				currency.getCode(), this.getLanguage(), skuQuantityPairs);
		
		// Keeps the network call off the main thread. Any of the three caught exceptions leaves
		// arg1 at its default 0, and the message is sent either way, so the loading dialog gets
		// dismissed on both success and failure.
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					shippingPricesResponse = RestClient.getShippingPrices(
							shippingPricesRequest, ActivityShippingAddress.this);
					message.arg1 = 1;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				messageHandler.sendMessage(message);
			}
		}.start();
		
		// The dialog is created after the thread starts, yet the handler cannot dismiss it too
		// early. Its message is queued on the main looper and only runs after this method returns.
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		
		// Hiding the button blocks a second request while one is pending. onResume, or a failed
		// request, shows it again.
		findViewById(R.id.button_find_shipping_method).setVisibility(View.GONE);
	}
	
	public void onClickShippingMethod(View view) {
		// The tag is null for a view that did not come from the handler. The option id and price
		// extras are then left out, and the address extras are still sent.
		ShipOption shipOption = (ShipOption) view.getTag();
		
		Intent intent = new Intent(this, ActivityPaymentMethod.class);
		if (shipOption != null) {
			intent.putExtra("ship_option_id", shipOption.getId());
			intent.putExtra("shipping_price", shipOption.getPrice());
		}
		intent.putExtra("first_name", firstName);
		intent.putExtra("last_name", lastName);
		intent.putExtra("email", email);
		intent.putExtra("state", state);
		intent.putExtra("zip_code", zipCode);
		intent.putExtra("city", city);
		intent.putExtra("address1", address1);
		intent.putExtra("address2", address2);
		intent.putExtra("is_business_address", isBusinessAddress);
		intent.putExtra("area_num", areaNum);
		intent.putExtra("telephone_num", telephoneNum);
		
		startActivityForResult(intent, 52428);
	}
	
	public void onClickProceed(View view) {
		Log.d(getClass().getSimpleName(), "onClickProceed, needs to be implemented");
	}
	
	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}
	
	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}
	
	@Override
	public void onBackPressed() {
		// An open coming-soon overlay is closed first. Back leaves the screen only once it is
		// hidden, and then plays the slide-out animation.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shipping_address);
		setBehindContentView(R.layout.side_menu);
		
		layoutInflater = (LayoutInflater) getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		
		shippingMethodsContainer = (LinearLayout) findViewById(R.id.layout_shipping_methods_container);
		
		firstNameEditText = (EditText) findViewById(R.id.edittext_first_name);
		lastNameEditText = (EditText) findViewById(R.id.edittext_last_name);
		emailEditText = (EditText) findViewById(R.id.edittext_email);
		stateEditText = (EditText) findViewById(R.id.edittext_state);
		zipCodeEditText = (EditText) findViewById(R.id.edittext_zip_code);
		cityEditText = (EditText) findViewById(R.id.edittext_city);
		address1EditText = (EditText) findViewById(R.id.edittext_address_1);
		address2EditText = (EditText) findViewById(R.id.edittext_address_2);
		businessAddressCheckBox = (CheckBox) findViewById(R.id.checkbox_business_address);
		areaNumEditText = (EditText) findViewById(R.id.edittext_area_num);
		telephoneNumEditText = (EditText) findViewById(R.id.edittext_telephone_num);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Without this, coming back from the payment step would keep the previous search's rows,
		// and a new search would append duplicates below them.
		shippingMethodsContainer.removeAllViews();
		findViewById(R.id.button_find_shipping_method).setVisibility(View.VISIBLE);
	}
}
