/*
 * Lets the user choose a shipping country. onCreate shows a loading dialog and starts a thread
 * that fetches and sorts the countries, reads the user info to work out the current country code
 * and currency, and posts the outcome to countriesHandler on the main thread. That handler fills
 * the searchable list and offers the detected country. A choice is made by tapping the list, by
 * confirming the offered country, or by accepting the notice shown when the cart is not empty. Any
 * of these runs applyCountryChange, which saves the country and currency, clears the cached
 * product lists, recalculates cart prices when there are items, and signals finishHandler, which
 * opens the next screen and finishes with RESULT_OK.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.CountryAdapter;
import unnamed.LoadingDialog;
import unnamed.Logger;

public class ActivityCountry extends ActivitySideMenu {

	private EditText searchEdit;
	private ListView countryList;
	/**
	 * Set either by the loading thread or by a list selection; applyCountryChange does nothing
	 * unless both this and selectedCountry are non-null.
	 */
	protected Currency currency;
	
	private LoadingDialog loadingDialog;
	private View dialogView;
	
	/**
	 * Each text change filters the adapter's items, and changes made before the list has loaded
	 * are ignored; onDestroy removes this watcher.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (countryList.getAdapter() != null) {
				((CountryAdapter)countryList.getAdapter()).getFilter().filter(s);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private void applyCountryChange(){
		if (selectedCountry != null && currency != null){
			saveCurrentCountry();
			saveCurrency();
			products = null;
			productsAll = null;
			// A cart with items needs its prices recalculated for the new currency off the UI
			// thread, and the arg1 4 message is sent only when that calculation returns true.
			if (shoppingCart.getItems().size() > 0){
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						boolean ready = calculateNewPricesForItemsInShoppingCart();
						if (ready){
							Message m	= new Message();
							m.arg1		= 4;
							finishHandler.sendMessage(m);
						}
					}
				});
				t.start();
			} else {
				Message m	= new Message();
				m.arg1		= 4;
				finishHandler.sendMessage(m);
			}
		}
	}

	/**
	 * arg1 is 1 when the detected country was found, with arg2 as its list index, 3 when it was
	 * not found, and 2 when fetching failed before the lookup.
	 */
	private Handler countriesHandler	= new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// A result arriving after the activity stops being active is dropped without touching
			// any views.
			if (isActivityActive){
				// The flag size depends on the screen size bucket: 30 for small, 50 for normal,
				// and 70 for every other bucket.
				int deviceSize	= getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK;
				int flagSize	= 70;
				if (deviceSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					flagSize	= 50;
				if (deviceSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
					flagSize	= 30;
	        	loadingDialog.dismiss();
				countryList.setAdapter(new CountryAdapter(ActivityCountry.this, countries, flagSize));
				// Clearing the search text stops the new list from staying filtered by old input;
				// setText fires searchWatcher.
				if (!searchEdit.getText().toString().equals(""))
					searchEdit.setText("");
				// The adapter is set before this check, and a null list then shows the
				// please-try-again dialog.
				if(countries == null){
					TextView txt = (TextView)dialogView.findViewById(AppResources.Id.textview_please_try_again);
					txt.setText(AppResources.Strings.please_try_again);
					dialogView.setVisibility(View.VISIBLE);
				} else if (msg.arg1 == 1) {
					// arg2 is only set when the user's country was found in the list (arg1 1), so
					// only then is that country offered; otherwise the user picks from the list.
					Log.d("Handler", "name: " + countries.get(msg.arg2).getName());
					
					  findViewById(AppResources.Id.layout_dialog).setVisibility(View.VISIBLE);
					TextView txtview = (TextView)findViewById(AppResources.Id.textview_shipping_to);
					txtview.setText(getString(AppResources.Strings.shipping_to, countries.get(msg.arg2).getName()));
					
				}

			}
		}

	};

	/**
	 * arg1 4 is the success signal from applyCountryChange; any other value dismisses the dialog
	 * and finishes with RESULT_CANCELED.
	 */
	private Handler finishHandler	= new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 4) {
				loadingDialog.dismiss();
				SharedPreferences prefs = getSharedPreferences();
				prefs.edit().putBoolean("play_video", false).commit();
				// A product id of -1 means the app supplied none, so the featured products screen
				// opens instead.
				int productId = PIO.getProductIdFromApp();
				if (productId != -1) {
					PIOActivity.startAppropriateActivity(ActivityCountry.this);
				} else {
					Intent menuIntent = new Intent(ActivityCountry.this, ActivityFeaturedProducts.class);
					startActivity(menuIntent);
				}
				
				setResult(RESULT_OK);
				finish();
			} else {
				loadingDialog.dismiss();
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		
	};

	public void onClickSearch(View v)
	{
			// The keyboard is forced open, and the focus request is queued on the view so it runs
			// after this click has been handled.
			InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		findViewById(AppResources.Id.edittext_search).setSelected(true);
		findViewById(AppResources.Id.edittext_search).post(new Runnable() {
			
			@Override
			public void run() {
				findViewById(AppResources.Id.edittext_search).requestFocus();
				
			}
		});
	}
	
	@Override
	public void onClickOk(View v) {
		if(dialogView.isShown())
			dialogView.setVisibility(View.GONE);
		
		TextView txt = (TextView)dialogView.findViewById(AppResources.Id.textview_please_try_again);
		// dialogView serves both as the retry message and as the change-country notice, and its
		// text tells them apart; only the notice goes on to apply the pending country.
		if (txt.getText().toString().equals(getString(AppResources.Strings.change_country_notification))){
			loadingDialog.show();
			applyCountryChange();
		}
		super.onClickOk(v);
	}
	
	@Override
	public void onClickClearText(View v) {
		searchEdit.setText("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_country);
		setBehindContentView(AppResources.Layout.side_menu);
		
		dialogView	= findViewById(AppResources.Id.dialog_please_try_again);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		
		countryList	= (ListView)findViewById(AppResources.Id.listview_choose_country);
		countryList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Country mCountry	= (Country)countryList.getAdapter().getItem(position);
				if (mCountry != null) {
					final SharedPreferences prefs	= getSharedPreferences();
					// The stored products_all entry is blanked on every tap, whether the change is
					// applied at once or only proposed.
					prefs.edit().putString("products_all", "").commit();
					// The change applies at once when no country is set yet, when the same code is
					// tapped, or when the cart is empty; otherwise the choice is stored and
					// applied only when OK is pressed on the notice.
					if (selectedCountry == null || 
						mCountry.getCode().equals(selectedCountry.getCode()) ||
						shoppingCart.getItems().size() <=0 ){
						selectedCountry	= mCountry;
						currency = selectedCountry.getCurrency();
						loadingDialog.show();
						applyCountryChange();
					} else {
						TextView txt = (TextView)dialogView.findViewById(AppResources.Id.textview_please_try_again);
						txt.setText(AppResources.Strings.change_country_notification);
						dialogView.setVisibility(View.VISIBLE);
						selectedCountry = mCountry;
						currency = selectedCountry.getCurrency();
					}
				}
			}

		});
		searchEdit	= (EditText)findViewById(AppResources.Id.edittext_search);
		searchEdit.addTextChangedListener(searchWatcher);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				return true;
			}
		});
		
		final int requestCode	= getIntent().getIntExtra("request_code", -1);
		Thread t = new Thread() {
			@Override
			public void run() {
				final Message m	= new Message();
				// The message starts as 2 and keeps that value if any call below throws before the
				// country lookup sets it to 3.
				m.arg1			= 2;
				try {
					countries	= RestClient.getAllCountires(ActivityCountry.this, getLanguage());
					// This is a raw Comparator that casts to Country and orders by name with
					// String.compareTo, which is case-sensitive, so "Zambia" sorts before
					// "angola".
					Collections.sort(countries, new Comparator() {

						public int compareCountryNames(Country first, Country second) {
							return first.getName().compareTo(second.getName());
						}

						@Override
						public int compare(Object lhs, Object rhs) {
							return compareCountryNames((Country) lhs, (Country) rhs);
						}
					});
					JSONObject userInfoJsonObject = RestClient.getUserInfo(ActivityCountry.this, getLanguage());
					
					String currentCode = null;
					
					String countryCode;
					// When no country is selected, both country and currency come from the user
					// info and the currency is saved at once; otherwise the stored currency JSON
					// is used, falling back to the country's own currency.
					if (selectedCountry == null) {
						countryCode	= userInfoJsonObject.optString("CountryCode").toUpperCase();
						currency = new Currency(userInfoJsonObject.optString("CurrencyName"),
								userInfoJsonObject.optString("CurrencyCode"),
								userInfoJsonObject.optString("CurrencyFormat"));
						saveCurrency();
						} else {
						countryCode	= (selectedCountry.getCode()).toUpperCase();
						currency = Currency.fromJsonString(getSharedPreferences().
									getString("currency", ""));	
							if (currency == null){
								currency = selectedCountry.getCurrency();
							}
					}
					
					currentCode = countryCode;
					Logger.debug("Current code = " + currentCode);
					Logger.debug("Currency:" + currency.toString());
					m.arg1		= 3;
					if (currentCode != null) {
						// The loop does not break, so if codes repeat, the last match sets
						// selectedCountry and arg2.
						for (int i = 0; i < countries.size(); i++) {
							Country c	= countries.get(i);
							if (c.getCode().equalsIgnoreCase(currentCode)) {
								selectedCountry	= c;
								m.arg1		= 1;
								m.arg2		= i;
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
				// The message is sent after any of the three caught exceptions too, so the loading
				// dialog is always dismissed by countriesHandler.
				countriesHandler.sendMessage(m);
			}
		};
		t.start();
	}
	
	public void onClickYes(View v){
		// Accepts the offered country, which the loading thread has already stored in
		// selectedCountry.
		findViewById(AppResources.Id.layout_dialog).setVisibility(View.GONE);
		loadingDialog.show();
		applyCountryChange();

	}
	
	public void onClickNo(View v){
		findViewById(AppResources.Id.layout_dialog).setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		((EditText)findViewById(AppResources.Id.edittext_search)).removeTextChangedListener(searchWatcher);
		super.onDestroy();
	}
	
	@Override
	protected void saveCurrency(){
		SharedPreferences prefs = getSharedPreferences();
			prefs.edit().putString("currency", currency.toString()).commit();
	}

}
