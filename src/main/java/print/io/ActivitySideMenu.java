/*
 * Base screen for the print store's activities. It builds the sliding side menu with social-login
 * labels, a currency and country display, product search and help overlays, and keeps shared state
 * in preferences and static lists. Each onResume reloads currency, country and shopping cart from
 * preferences, refreshes every label and wires the search fields, so changes saved on another
 * screen show up on return. Product data flows from getAllProducts, which fills the process-wide
 * productsAll list from the network or from a cached feed, into the search adapter and into
 * startLoadingInformations and getProductVariants, which put serialized variants into an Intent
 * for the next screen. RestClient calls are made synchronously on the calling thread, and results
 * come back through callbacks or runOnUiThread.
 */
package print.io;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.TextViewFontLight;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Drawable;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.AppResources.Style;
import unnamed.AppUtils;
import unnamed.DatabaseHelper;
import unnamed.FacebookShareHelper;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;
import unnamed.Logger;
import unnamed.PicasaApi;
import unnamed.ProductListAdapter;
import unnamed.ResponseCallback;

public class ActivitySideMenu extends SlidingFragmentActivity {

	/**
	 * Static so the loaded catalogue and its categories outlive a single activity within the
	 * process. productsAll holds the full feed used by search and by product lookup, and
	 * categories is rebuilt from it on each load.
	 */
	protected static ArrayList<Product.Category> categories;
	protected static ArrayList<Product> products = null;
	protected static ArrayList<Product> productsAll;
	protected UiLifecycleHelper facebookHelper;  
	
	protected Currency currency;
	protected Country selectedCountry;
	protected static ArrayList<Country> countries;
	protected ShoppingCart shoppingCart;
	/**
	 * True between onResume and onPause, finish or onBackPressed; dismissProgressDialog checks it
	 * before touching the dialog.
	 */
	protected boolean isActivityActive = false;
	protected LoadingDialog progressDialog;
	
	/**
	 * editSearch is the field shown on the menu and editSearch1 the one above the result list.
	 * Text typed into the first is copied into the second, which drives the filtering.
	 */
	protected EditText editSearch;
	protected EditText editSearch1;
	protected View viewInformation;
	
	/**
	 * Created at most once per process, since nothing resets it, so the background re-check of a
	 * cached feed happens only on the first load that used the cache.
	 */
	private static Thread productsCompareThread;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views inflated afterwards.
		setTheme(Style.ThemePrintIO);
		super.onCreate(savedInstanceState);
		
		if (PIO.isHideStatusBar()) {
			getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
					LayoutParams.FLAG_FULLSCREEN);
			// The theme is applied to the application, not to this activity.
			getApplication().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}
		setContentView(Layout.side_menu);
		
		// The gap left when the menu is open comes from preferences: 100 unless setSideBarOffset
		// stored another value.
		getSlidingMenu().setBehindOffset(getSideBarOffset());
		
		// Restored here so the menu has a currency and country before onResume reloads them.
		this.currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		this.selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
		
		// With the menu disabled, swipes on both layers and action-bar sliding are all turned off;
		// onClickMenu checks the same flag before toggling.
		if (!PIO.isSideMenuEnabled()) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setSlidingEnabled(false);
			setSlidingActionBarEnabled(false);
		}
	}
	
	@Override
	protected void onResume() {
		isActivityActive = true;
		super.onResume();

		// A header color of 0 means no custom color was set, so the layout's own backgrounds stay.
		if (PIO.getHeaderColor() != 0) {
			// Each lookup is wrapped because the layout in use may lack the view. The resulting
			// exception is ignored and the rest of onResume goes on.
			try {
				findViewById(Id.layout_titlebar).setBackgroundColor(PIO.getHeaderColor());
			} catch (Exception ex) {}
			
			try {
				// Both gradient stops use the same color, so this gives a solid fill with rounded
				// corners of 4 pixels.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
						new int[] {PIO.getHeaderColor(), PIO.getHeaderColor()});
				gd.setCornerRadius(4);
				findViewById(Id.layout_help).setBackgroundDrawable(gd);
			} catch (Exception ex) {}
		}
		
		if (PIO.getApplicationIconId() != 0) {
			
			try {
				((ImageView) findViewById(Id.imageview_top_left_logo)).setImageResource(PIO.getApplicationIconId());
			} catch (Exception ex) {}
		}
		
		// Each hidden view is null-checked because not every layout contains all three.
		if (!PIO.isShowHelp()) {
			View imageQuestionMark = findViewById(Id.imageview_question_mark);
			
			if (imageQuestionMark != null) {
				imageQuestionMark.setVisibility(View.GONE);
			}
			
			View layoutHelp = findViewById(Id.layout_help);
			
			if (layoutHelp != null) {
				layoutHelp.setVisibility(View.GONE);
			}
			
			View imageInfo = findViewById(Id.imageview_info);
			
			if (imageInfo != null) {
				imageInfo.setVisibility(View.GONE);
			}
		}
		
		if (PIO.isLiveApplication()) {
			AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		}
		
		// The exit controls appear only in the SDK demo; onClickExitSDK handles the tap.
		if (PIO.isSdkDemo()) {
			findViewById(Id.layout_exit_sdk).setVisibility(View.VISIBLE);
			findViewById(Id.dummy_exit_1).setVisibility(View.VISIBLE);
			findViewById(Id.dummy_exit_2).setVisibility(View.VISIBLE);
		}
		
		// Reloaded on every resume so that currency, country and cart changes saved by other
		// screens are reflected here.
		this.currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		this.selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
		this.shoppingCart = ShoppingCart.fromJson(getSharedPreferences().getString("shoping_cart", ""));
		refreshShoppingCartGUI();
		
		try {
			// A session that exists but is not open is reopened with the listed permissions.
			// Otherwise openActiveSession is called with false, so no login screen is shown and a
			// session becomes active only if it can open without one.
			Session session = Session.getActiveSession();

	        if (session != null && !session.isOpened()) {
	        	session.openForRead(new OpenRequest(this)
	        			.setPermissions(Arrays.asList(new String[] {"user_photos", "publish_actions",
	        					"read_friendlists", "friends_photos"})).setCallback(statusCallback));
	        } else {
	        	session = Session.openActiveSession(this, false, statusCallback);
				Session.setActiveSession(session);
	        }
			
			// The lifecycle helper exists only while a session is open. onResume, onPause,
			// onDestroy and onSaveInstanceState forward to it only when it is set.
			if (session != null && session.isOpened()) {
				facebookHelper = new UiLifecycleHelper(this, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Each service label holds its login state as text: "login" when there is no token or open
		// session, "logout" otherwise. The click handlers compare against this text to decide
		// whether to log in or out.
		TextViewFontLight textviewFacebook = (TextViewFontLight) findViewById(Id.textview_fb);
		
		if (Session.getActiveSession() == null || (Session.getActiveSession() != null && !Session.getActiveSession().isOpened())) {
			textviewFacebook.setText(Strings.login);
			textviewFacebook.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_fb_transparent), null, null, null);
		} else {
			textviewFacebook.setText(Strings.logout);
			textviewFacebook.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_fb_white), null, null, null);
		}
		
		TextViewFontLight textviewFlickr = (TextViewFontLight) findViewById(Id.textview_flickr);
		
		if (Flickr.getAccessToken(this) == null) {
			textviewFlickr.setText(Strings.login);
			textviewFlickr.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_flickr_transparent), null, null, null);
		} else {
			textviewFlickr.setText(Strings.logout);
			textviewFlickr.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_flickr_white), null, null, null);
		}
		
		TextViewFontLight textviewPicasa = (TextViewFontLight) findViewById(Id.textview_picasa);
		
		if (PicasaApi.getAccessToken(this) == null) {
			textviewPicasa.setText(Strings.login);
			textviewPicasa.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_picasa_transparent), null, null, null);
		} else {
			textviewPicasa.setText(Strings.logout);
			textviewPicasa.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_picasa_white), null, null, null);
		}
		
		TextViewFontLight textviewInstagram = (TextViewFontLight) findViewById(Id.textview_instagram);
		
		if (Instagram.getAccessToken(this) == null) {
			textviewInstagram.setText(Strings.login);
			textviewInstagram.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_instagram_transparent), null, null, null);
		} else {
			textviewInstagram.setText(Strings.logout);
			textviewInstagram.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_instagram_white), null, null, null);
		}
		
		TextViewFontLight textviewDropbox = (TextViewFontLight) findViewById(Id.textview_dropbox);
		
		if (Dropbox.getAccessToken(this) == null) {
			textviewDropbox.setText(Strings.login);
			textviewDropbox.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_dropbox_transparent), null, null, null);
		} else {
			textviewDropbox.setText(Strings.logout);
			textviewDropbox.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_dropbox_white), null, null, null);
		}
		
		TextViewFontLight textviewPhotobucket = (TextViewFontLight) findViewById(Id.textview_photobucket);
		
		// Photobucket always shows "login" because its handler only shows a coming-soon message.
		textviewPhotobucket.setText(Strings.login);
		textviewPhotobucket.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(Drawable.icon_photobucket_transparent), null, null, null);
		
		setCurrencyAndCountry();
		
		// Tapping a result opens the product details screen, passing the product serialized as a
		// string extra.
		listProducts = (ListView) findViewById(Id.list_view_side_menu);
		listProducts.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Product product = (Product) listProducts.getAdapter().getItem(position);
				
				if (product != null) {
					Intent productDetails = new Intent(ActivitySideMenu.this, ActivityProductDetails.class);
					productDetails.putExtra("product", product.toString());
					startActivity(productDetails);
					overridePendingTransition(Anim.slide_in_right, Anim.slide_out_left);
				}
			}
		});
		
		editSearch = (EditText)findViewById(Id.edittext_search);
		// Typing in the menu's field switches from the menu to the result list. Nothing happens
		// while the text is empty or before productsAll has been loaded.
		editSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				if (productsAll != null && editable.length() > 0)
				{
					findViewById(Id.scroll_view_side_menu).setVisibility(View.GONE);
					findViewById(Id.layout_for_listview).setVisibility(View.VISIBLE);
					
					// The adapter is created once, on the first qualifying keystroke. Its image
					// size is 50 on normal screens, 30 on small ones and 70 otherwise.
					if (listProducts.getAdapter() == null)
					{
						int imageSize = 70;
						if ((getResources().getConfiguration().screenLayout
								& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
					    {
							imageSize = 50;
					    }
						if ((getResources().getConfiguration().screenLayout
								& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) 
					    {
							imageSize = 30;
					    }
						final ProductListAdapter adapter = new ProductListAdapter(ActivitySideMenu.this, productsAll, imageSize, -1);
						listProducts.setAdapter(adapter);
					}
					
					// Copying the text into editSearch1 triggers filterTextWatcher, which filters
					// the adapter. Focus then moves there with the cursor at the end, so typing
					// continues in the list's field.
					editSearch1.setText(editable.toString());
					editSearch1.requestFocus();
					editSearch1.setSelection(editSearch1.getText().length());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
			}
		});
		
		editSearch1 = (EditText) findViewById(Id.edittext_search1);
		// filterTextWatcher also restores the menu when this field is emptied.
		editSearch1.addTextChangedListener(filterTextWatcher);
		viewInformation = findViewById(Id.item_information);
		
		// Forwarded last, after the session setup above may have created the helper.
		if (facebookHelper != null) {
			facebookHelper.onResume();
		}
	}
	
	private ListView listProducts;
	
	/**
	 * Notified from the background comparison thread, not the UI thread, when a freshly downloaded
	 * feed differs from the cached one.
	 */
	public interface ProductsListChangeListener {
		public void onProductsChanged(ArrayList<Product> products);
	}
	
	private ProductsListChangeListener onProductsListChangeListener;

	public void setOnProductsListChangeListener(
			ProductsListChangeListener onProductsListChangeListener) {
		this.onProductsListChangeListener = onProductsListChangeListener;
	}

	/**
	 * Loads the catalogue for the given country code. It reloads when no list is loaded yet, or
	 * when countryCode differs, ignoring case, from the selected country. For example, with "US"
	 * selected, "us" reuses the loaded list and "DE" forces a reload. A null countryCode never
	 * forces a reload.
	 */
	protected void getAllProducts(final String countryCode) {
		boolean load = false;
		
		if (countryCode != null && selectedCountry == null) {
			load = true;
			Log.d("LOAD COUNTRY", "load: " + load + ", OLD: NULL, NEW: " + countryCode);
		} else if (countryCode != null && selectedCountry != null && !selectedCountry.getCode().equalsIgnoreCase(countryCode)) {
			load = true;
			Log.d("LOAD COUNTRY", "load: " + load + ", OLD: " + selectedCountry.getCode() + ", NEW: " + countryCode);
		} else {
			load = false;
			Log.d("LOAD COUNTRY", "load: " + load);
		}
		
		if (productsAll == null || load) {
			
			if (load) {
				
				try {
					// The new code is looked up in the server's country list. If none matches, the
					// selected country and currency stay as they were.
					ArrayList<Country> countries = RestClient.getAllCountires(this, getLanguage());
					
					Logger.debug("COUNTRY BEFORE");
					for (Country country : countries) {
						if (country.getCode().equalsIgnoreCase(countryCode)) {
							Logger.debug("COUNTRY WITH CODE: " + country.getCode() + " FOUND!");
							selectedCountry = country;
							currency = selectedCountry.getCurrency();
							saveCurrentCountry();
							saveCurrency();
							// The static lists and the stored feed are cleared so that the prices
							// for the new country and currency are fetched.
							products = null;
							productsAll = null;
							getSharedPreferences().edit().putString("products_all", "").commit();
							// runOnUiThread is used because this method makes blocking requests
							// and may be running off the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setCurrencyAndCountry();
								}
							});
							
							break;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			Logger.debug("COUNTRY AFTER");
			
			try {
				
				// With no selected country nothing is loaded, and productsAll keeps its old value,
				// which may be null.
				if (selectedCountry != null) {
					boolean areNewProducts = false;
					final String cachedFeed = getSharedPreferences().getString("products_all", "");

					// An empty cache means a network fetch; the raw feed text is then taken from
					// RestClient.allProductsFeedString and stored for next time. Otherwise the
					// products are parsed from the cached JSON's "Products" array, skipping
					// entries that are not objects.
					if (cachedFeed.equals("")) {
						productsAll = RestClient.getAllProducts(
								selectedCountry.getCode(), currency.getCode(), getLanguage(), this);
						getSharedPreferences().edit()
								.putString("products_all", RestClient.allProductsFeedString)
								.commit();
						RestClient.allProductsFeedString = null;
					} else {
						JSONObject feedJson = new JSONObject(cachedFeed);
						productsAll = new ArrayList<Product>();
						if (feedJson != null) {
							JSONArray productsArray = feedJson.optJSONArray("Products");
							if (productsArray != null) {
								for (int i = 0, s = productsArray.length(); i < s; i++) {
									JSONObject productJson = productsArray.optJSONObject(i);
									if (productJson != null) {
										productsAll.add(new Product(productJson));
									}
								}
							}
						}
						
						// Marks that the list came from the cache and may be stale, which starts
						// the background re-check below.
						areNewProducts = true;
					}
	
					// Categories are keyed by each product's first category only. Products with no
					// category are left out, and a repeated id is added once, keeping the name
					// from the first product seen.
					categories = new ArrayList<Product.Category>();
					Product p = null;
					
					for (int i = 0; i < productsAll.size(); i++) {
						p = productsAll.get(i);

						if (p.getCategoryArray().length > 0) {
							boolean isAdded = false;
							for (int j = 0; j < categories.size(); j++) {
								
								if (p.getCategoryArray()[0].getId() == categories.get(j).getId())
								{
									isAdded = true;
									break;
								}
							}
							
							if (!isAdded) {
								categories.add(p.new Category(p.getCategoryArray()[0].getId(),
										p.getCategoryArray()[0].getName()));
							}
						}
					}

					// SORT CATEGORIES
					Collections.sort(categories, new Comparator<Product.Category>() {
						@Override
						public int compare(Product.Category lhs, Product.Category rhs) {
							int comp = -1;
							if (lhs.getId() >= rhs.getId()) comp = 1;
							return comp;
						}
					});
					
					// p is set only if productsAll had at least one product, so the "all" entry is
					// added only for a non-empty list. It is added after sorting so it stays last.
					if (p != null) {
						categories.add(p.new Category(9, getResources().getString(Strings.all)));
					}
					
					// The re-check downloads the feed again. If its text differs from the cached
					// string, the cache is replaced and the listener gets the new list; the
					// current productsAll is not replaced here.
					if (productsCompareThread == null && areNewProducts) {
						productsCompareThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									ArrayList<Product> products = RestClient.getAllProducts(
											selectedCountry.getCode(), currency.getCode(), getLanguage(), ActivitySideMenu.this);
									
									if (!cachedFeed.equals(RestClient.allProductsFeedString)) {
										getSharedPreferences().edit()
												.putString("products_all", RestClient.allProductsFeedString)
												.commit();
										if (onProductsListChangeListener != null) {
											onProductsListChangeListener.onProductsChanged(products);
										}
										RestClient.allProductsFeedString = null;
									}
									
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						productsCompareThread.start();
					}
				}
			} catch (org.apache.http.client.ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Every setting below is read and written through the preferences returned by
	 * AppUtils.getPrefs.
	 */
	public SharedPreferences getSharedPreferences()
	{
		return AppUtils.getPrefs(this);
	}
	
	public String getLanguage()
	{
		// Falls back to the device's default language until saveLanguage stores one.
		return getSharedPreferences().getString("language", Locale.getDefault().getLanguage());
	}
	
	public int getSideBarOffset()
	{
		return getSharedPreferences().getInt("tag_sidebar_hor_offset", 100);
	}
	
	public void setSideBarOffset(int offSet)
	{
		getSharedPreferences().edit().putInt("tag_sidebar_hor_offset", offSet).commit();
	}
	
	/**
	 * Uses the key "tag_country" for a plain code, separate from the "country" key where
	 * saveCurrentCountry keeps the whole country as JSON.
	 */
	public String getCountry()
	{
		return getSharedPreferences().getString("tag_country", "");
	}
	
	public void setCountry(String countryCode)
	{
		getSharedPreferences().edit().putString("tag_country", countryCode).commit();
	}
	
	public void saveLanguage(String language)
	{
		if (language != null)
			getSharedPreferences().edit().putString("language", language).commit();
	}
	
	protected void saveCurrency()
	{
		getSharedPreferences().edit().putString("currency", currency.toString()).commit();
	}
	
	/**
	 * After saving, a country code passed in by the host app is cleared. Later
	 * getAllProducts(PIO.getCountryCode()) calls therefore pass null and do not force a reload.
	 */
	protected void saveCurrentCountry()
	{
		if (selectedCountry != null)
		{
			getSharedPreferences().edit().putString("country", selectedCountry.toString()).commit();
			
			if (PIO.isCountryOnFeaturedProducts())
			{
				PIO.setCountryCode(null);
			}
		}
	}
	
	public void onClickChangeLanguage(View view)
	{
		((TextView) this.viewInformation.findViewById(Id.textview_help)).setText(Strings.coming_soon);
		this.viewInformation.setVisibility(View.VISIBLE);
	}
	
	public void onClickMenu(View view)
	{
		if (PIO.isSideMenuEnabled()) {
			toggle();
		}
	}
	
	public void onClickStore(View view)
	{
	}
	
	public void onClickProducts(View view)
	{
		Log.d("SIDE MENU", "onClickProducts");
		toggle();
		startActivity(new Intent(this, ActivityAllProducts.class));
	}
	
	public void onClickShoppingCart(View view)
	{
		toggle();
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing featured-products screen on the back stack
	 * instead of stacking a new one.
	 */
	public void onClickSpecialOffers(View view)
	{
		if (this instanceof ActivityFeaturedProducts) {
			toggle();
		} else {
			toggle();
			Intent i = new Intent(this, ActivityFeaturedProducts.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
    }
	
	public void onClickHowItWorks(View view)
	{
		startActivity(new Intent(this, ActivityHowItWorks.class));
	}

	public void onClickAboutHellopics(View view)
	{
		startActivity(new Intent(this, ActivityAbout.class));
	}
	
	public void onClickShareApp(View view)
	{
		Log.d("SIDE MENU", "onClickShareApp");
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(Strings.share_app_text));
		startActivity(Intent.createChooser(sendIntent, getResources().getString(Strings.share_using)));
	}
	
	public void onClickRateOurApp(View view)
	{
		Log.d("SIDE MENU", "onClickRateOurApp");
		// The catch covers devices with no app that handles market links.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.photoapp"));
		
		try
		{
			startActivity(goToMarket);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	public void onClickLike(View view)
	{
		Log.d("SIDE MENU", "onClickLike");
		
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.facebook.com/ExamplePhotoApp")));
	}
	
	public void onClickPricingChart(View view)
	{
		Log.d("SIDE MENU", "onClickPricingChart");
		
		((TextView) this.viewInformation.findViewById(Id.textview_help)).setText(Strings.coming_soon);
		this.viewInformation.setVisibility(View.VISIBLE);
	}
	
	public void onClickPastOrders(View view)
	{
		Log.d("SIDE MENU", "onClickPastOrders");
		
		((TextView) this.viewInformation.findViewById(Id.textview_help)).setText(Strings.support_text);
		this.viewInformation.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The label's text decides the action: "login" opens a session with the login screen allowed,
	 * and anything else logs out.
	 */
	public void onClickLogInToFacebook(View view)
	{
		TextViewFontLight textview = (TextViewFontLight) view;
		if (textview.getText().equals(getResources().getString(Strings.login))) {
			Session.openActiveSession(this, true, statusCallback);
		} else {
			Session session = Session.getActiveSession();
			
			// With no active session, a new one is created, made active and closed so that stored
			// token information is cleared too. In both branches the active session is then set to
			// null.
			if (session != null) {
				if (!session.isClosed()) {
					session.close();
					session.closeAndClearTokenInformation();
				}
			} else {
				session = new Session(this);
				Session.setActiveSession(session);
				session.close();
				session.closeAndClearTokenInformation();
			}
			
			Session.setActiveSession(null);
		}
	}
	
	/**
	 * Shared by every session opened from this activity; it keeps the Facebook label in step with
	 * the session state.
	 */
	StatusCallback statusCallback = new StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			TextViewFontLight textview = (TextViewFontLight) findViewById(Id.textview_fb);
			
			if (session.isOpened()) {
				try {
					// Photo access is requested only when "user_photos" is missing, so a session
					// that already has it is not prompted again.
					if (!session.getPermissions().contains("user_photos")) {
						ArrayList<String> permissions = new ArrayList<String>();
						permissions.add("user_photos");
						permissions.add("read_friendlists");
						permissions.add("friends_photos");
						NewPermissionsRequest newPermissionsRequest = new NewPermissionsRequest(ActivitySideMenu.this, permissions);
						session.requestNewReadPermissions(newPermissionsRequest);
					}
					textview.setText(Strings.logout);
					textview.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(Drawable.icon_fb_white), null, null, null);
				} catch (FacebookException e) {
					// The failure is routed through the click handler with the current label,
					// which opens or closes the session depending on that text.
					onClickLogInToFacebook(textview);
				}
			}
			
			if (session.isClosed()) {
				textview.setText(Strings.login);
				textview.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(Drawable.icon_fb_transparent), null, null, null);
			}
		}
	};
	
	public void onClickLogInToFlickr(View view)
	{
		final TextViewFontLight textview = (TextViewFontLight) view;
		if (textview.getText().equals(getResources().getString(Strings.login))) {
			// The label flips only on success. On failure the dialog shows the message from the
			// callback, and the label stays "login".
			Flickr.login(this, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, String text) {
					
					if (success) {
						AppUtils.showOkDialog(ActivitySideMenu.this, "Flickr Login", "Success", null, null);
						changeLoggedStateOfView(textview);
						textview.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(Drawable.icon_flickr_white), null, null);
					}
					else
					{
						AppUtils.showOkDialog(ActivitySideMenu.this, "Flickr Login", text, null, null);
					}
				}
			});
		} else {
			// Logging out needs no callback, so the label flips right away.
			Flickr.logout(this);
			changeLoggedStateOfView(textview);
			textview.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_flickr_transparent), null, null, null);
		}
	}
	
	public void onClickLogInToPicasa(View view)
	{
		final TextViewFontLight textview = (TextViewFontLight) view;
		if (textview.getText().equals(getResources().getString(Strings.login)))
		{
			PicasaApi.startAuthorization(this, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, String text) {
					
					if (success) {
						AppUtils.showOkDialog(ActivitySideMenu.this, "Picasa Login", "Success", null, null);
						changeLoggedStateOfView(textview);
						textview.setCompoundDrawablesWithIntrinsicBounds(
								getResources().getDrawable(Drawable.icon_picasa_white), null, null, null);
					}
					else
					{
						AppUtils.showOkDialog(ActivitySideMenu.this, "Picasa Login", text, null, null);
					}
				}
			});
		}
		else
		{
			// null is passed as the callback, so nothing reports when the token has been cleared.
			PicasaApi.clearToken(this, null);
			changeLoggedStateOfView(textview);
			textview.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_picasa_transparent), null, null, null);
		}
	}
	
	public void onClickLogInToInstagram(View view)
	{
		final TextViewFontLight textview = (TextViewFontLight) view;
		if (textview.getText().equals(getResources().getString(Strings.login))) {
			Instagram.login(this, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, String text) {
					
					if (success) {
						AppUtils.showOkDialog(ActivitySideMenu.this, "Instagram Login", "Success", null, null);
						changeLoggedStateOfView(textview);
						textview.setCompoundDrawablesWithIntrinsicBounds(null,
								getResources().getDrawable(Drawable.icon_instagram_white), null, null);
					}
					else
					{
						AppUtils.showOkDialog(ActivitySideMenu.this, "Instagram Login", text, null, null);
					}
				}
			});
		} else {
			Instagram.logout(this);
			changeLoggedStateOfView(textview);
			textview.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_instagram_transparent), null, null, null);
		}
	}
	
	public void onClickLogInToDropbox(View view)
	{
		final TextViewFontLight textview = (TextViewFontLight) view;
		if (textview.getText().equals(getResources().getString(Strings.login))) {
			Dropbox.login(this, new ResponseCallback() {
				@Override
				public void onResponse(boolean success, String text) {
					
					if (success) {
						AppUtils.showOkDialog(ActivitySideMenu.this, "Dropbox Login", "Success", null, null);
						changeLoggedStateOfView(textview);
						textview.setCompoundDrawablesWithIntrinsicBounds(
								 getResources().getDrawable(Drawable.icon_dropbox_white), null, null, null);
					}
					else
					{
						AppUtils.showOkDialog(ActivitySideMenu.this, "Dropbox Login", text, null, null);
					}
				}
			});
		} else {
			Dropbox.logout(this);
			changeLoggedStateOfView(textview);
			textview.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(Drawable.icon_dropbox_transparent), null, null, null);
		}
	}
	public void onClickLogInToPhotobucket(View view)
	{
		((TextView) this.viewInformation.findViewById(Id.textview_help)).setText(Strings.photobucket_comming_soon);
		this.viewInformation.setVisibility(View.VISIBLE);
	}
	
	public void onClickLogInToPinterest(View view)
	{
		Log.d("SIDE MENU", "onClickLogInToPinterest");
	}
	
	public void onClickChangeCurrency(View view)
	{
		// The request code is checked in onActivityResult, where an OK result finishes this
		// activity.
		startActivityForResult(new Intent(this, ActivityCurrency.class), 61166);
	}
	
	public void onClickChangeCountry(View view)
	{
		Intent intent = new Intent(this, ActivityCountry.class);
		// The request code is also sent as an extra for the country screen to read.
		intent.putExtra("request_code", 65535);
		startActivityForResult(intent, 65535);
	}
	
	public void onClickHelp(View view)
	{
		findViewById(Id.item_help).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets the help text to the default help so the next onClickHelp shows it, then hides both
	 * overlays.
	 */
	public void onClickOk(View view)
	{
		if (findViewById(Id.textview_help) != null) {
			((TextView) findViewById(Id.textview_help)).setText(getString(Strings.help_text));
		}
		if (findViewById(Id.item_help) != null) {
			findViewById(Id.item_help).setVisibility(View.GONE);
		}
		if (viewInformation != null) {
			viewInformation.setVisibility(View.GONE);
		}
	}
	
	public void onClickClearText(View v)
	{
		// Clearing editSearch1 makes filterTextWatcher restore the menu view.
		editSearch.setText("");
		editSearch1.setText("");
	}
	
	protected void showProgressDialog()
	{
		// Any earlier dialog is dismissed first, so progressDialog only ever tracks one dialog.
		synchronized (this)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			progressDialog = new LoadingDialog(this);
			if (!progressDialog.isShowing())
			{
				progressDialog.show();
			}
		}
	}
	
	protected void dismissProgressDialog()
	{
		synchronized (this)
		{
			// Skipped once the activity is inactive. onPause calls this before clearing the flag,
			// so a dialog still open at pause is dismissed.
			if (isProgressDialogShowing() && isActivityActive)
			{
				progressDialog.dismiss();
			}
		}
	}
	
	protected boolean isProgressDialogShowing()
	{
		if (progressDialog != null)
		{
			return progressDialog.isShowing();
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Results from the currency and country pickers finish this screen when OK. Any other
	    // request code is handed to the active Facebook session so it can complete a login or
	    // permission flow.
	    if (requestCode != 65535 && requestCode != 61166) {
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    } else if (resultCode == RESULT_OK) {
        	finish();
        }
	}
	
	/**
	 * Toggles the text between "login" and "logout"; callers set the matching icon themselves.
	 */
	private void changeLoggedStateOfView(TextViewFontLight textView) {
		
		if (textView.getText().equals(getResources().getString(Strings.login))) {
			textView.setText(Strings.logout);
		} else {
			textView.setText(Strings.login);
		}
	}
	
	public void onClickExitSDK(View view)
	{
		Intent intent = new Intent();
		// An implicit intent with a custom action string, so it reaches whichever activity
		// declares that action.
		intent.setAction("ACTION_EXIT_SDK");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private void setCurrencyAndCountry() {
		TextView textViewCurrency = (TextView) findViewById(Id.text_view_change_currency);
		// Removing the "{1}" placeholder leaves only the currency symbol; for example, the format
		// "${1}" shows "$".
		textViewCurrency.setText(currency.getFormat().replace("{1}", ""));
		
		ImageView imageViewFlag = (ImageView) findViewById(Id.image_view_country);
		// The value passed to the loader as roundPixels uses the same screen-size steps as the
		// search images: 50 on normal screens, 30 on small ones, 70 otherwise.
		int roundPixels = 70;
		if ((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
	    {
			roundPixels = 50;
	    }
		if ((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) 
	    {
			roundPixels = 30;
	    }
		
		// With no selected country, the flag view keeps its current image.
		if (selectedCountry != null) {
			UrlImageLoader loader = new UrlImageLoader(this);
			loader.display(selectedCountry.getFlagUrl(),
					imageViewFlag, Drawable.placeholder_flag, roundPixels);
		}
	}
	
	public void refreshShoppingCartGUI()
	{
		TextView info = (TextView) findViewById(Id.textview_overlay_num_items);
		TextView sideMenu = (TextView) findViewById(Id.sidemenu_cart_num);
		
		// Either counter may be absent from the layout, so each is null-checked.
		if (info != null)
		{
			info.setText(shoppingCart.getItems().size() + "");
		}
		
		if (sideMenu != null)
		{
			sideMenu.setText(shoppingCart.getItems().size() + "");
		}
	}
	
	protected void saveShopingCart()
	{
		// The host callback fires only when the item count differs from the stored cart; for
		// example, a stored cart of 2 items and a current one of 3 sends onCartChange(3). This
		// check must run before the new cart is written below.
		if (PIO.getPioCallback() != null && ShoppingCart.fromJson(getSharedPreferences().getString("shoping_cart", "")).getItems().size() != shoppingCart.getItems().size())
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PIO.getPioCallback().onCartChange(shoppingCart.getItems().size());
				}
			});
		}

		getSharedPreferences().edit().putString("shoping_cart", shoppingCart.toString()).commit();

		// The change date records when a non-empty cart was last saved and is removed when the
		// cart is empty.
		if (shoppingCart.getItems().size() > 0)
		{
			getSharedPreferences().edit()
					.putLong("cart_change_date", Calendar.getInstance().getTimeInMillis())
					.commit();
		}
		else
		{
			getSharedPreferences().edit().remove("cart_change_date").commit();
		}
	}
	
	protected boolean calculateNewPricesForItemsInShoppingCart()
	{
		// Makes one blocking variants request per cart item. Currency and country are reread from
		// preferences first, so prices come back in the saved currency.
		ArrayList<CartItem> items = shoppingCart.getItems();
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
	
		for (int i = 0; i < items.size(); i++)
		{
			CartItem item = items.get(i);

			// The price stays -1 when no variant matches the item's SKU, or when the request or
			// the parsing fails.
			double price = -1;
			try
			{
				ProductVariants productVariants = RestClient.getProductVariants(item.getProductId(), selectedCountry.getCode(), 
						currency.getCode(), getLanguage(), ActivitySideMenu.this);
				ProductVariant productVariant = new ProductVariant(new JSONObject(item.getProductVariantString()));
				
				if (productVariants != null)
				{
					ArrayList<ProductVariant> productVariantsArray = productVariants.getProductVariants();
					if (productVariantsArray != null)
					{
						for (int j = 0; j < productVariantsArray.size(); j++)
						{
							ProductVariant pv = productVariantsArray.get(j);
							
							// Variants are matched by SKU ignoring case, and the first match wins.
							if (productVariant.getSku().equalsIgnoreCase(pv.getSku()))
							{
								price = pv.getPriceInfo().getPrice();
								break;
							}
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			item.setPrice(price);
		}
		
		saveShopingCart();
		
		// Returns true in every case, including when some prices were set to -1.
		return true;
	}
	
	@Override
	public void finish()
	{
		this.isActivityActive = false;
		super.finish();
	}
	
	@Override
	public void onBackPressed()
	{	
		this.isActivityActive = false;
		super.onBackPressed();
	}
	
	TextView textViewPrice;
	/**
	 * Texts longer than 6 characters are split onto two lines at the "{1}" position of the
	 * currency format, and any comma is dropped. For example, with format "${1}", "$1,234.00"
	 * becomes "$" and "1234.00" on separate lines at 15dp.
	 * textViewPrice must be set by a subclass.
	 */
	public void formatAndSetPriceText(String text)
	{
		if(text.length() > 6)
		{
			// The offset of "{1}" in the format is used as the split point in the text, so this
			// relies on the text starting with the same prefix as the format.
			String currencyText = text.substring(0, currency.getFormat().indexOf("{1}"));
			String amount = text.substring(currency.getFormat().indexOf("{1}"));
			
			if (amount.contains(","))
			{
				amount = amount.replace(",", "");
			}
			
			text = currencyText + "\n" + amount;
			textViewPrice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		}
		
		textViewPrice.setText(text);
	}
	
	public interface ProductVariantsCallback
	{
		public void onResult(boolean success);
	}
	
	/**
	 * Fills the intent with variant data for the product and reports through the callback on the
	 * calling thread. Any exception leads to onResult(false).
	 */
	protected void getProductVariants(Product product, Intent intent, ProductVariantsCallback callback)
			throws IllegalArgumentException
	{
		// Checked first, so a null callback throws before any request is made.
		if (callback == null)
		{
			throw new IllegalArgumentException("You must set listener for this method");
		}
		else if (product.getId() == 49 ||
				product.getId() == 50 ||
				product.getId() == 48 ||
				product.getId() == Constants.ProductIds.CUSTOM_DESIGN ||
				product.getId() == Constants.ProductIds.CUSTOM_TEMPLATE) 
		{

			try {
				ProductVariants productVariants =
						RestClient.getProductVariants(product.getId(), selectedCountry.getCode(), 
									currency.getCode(), getLanguage(), this);
				ArrayList<ProductVariant> variants = productVariants.getProductVariants();
				// Uses the first variant and, from its build info, the first option and first
				// space. An empty list throws, and the callback then gets false.
				ProductVariant desiredVariant = variants.get(0);
				
				ProductBuildOption pbo = RestClient.getProductBuildInfo(desiredVariant.getSku(), this,
						getLanguage()).getOptions().get(0);
				ProductBuildInfoSpace pbis = pbo.getProductBuildInfoSpaces().get(0);
				
				ProductBuildInfo productBuildInfoDesign = null;
				ProductBuildInfo productBuildInfoImage = null;
				
				ArrayList<ProductBuildInfo> productBuildInfos = pbis.getProductBuildInfos();
				
				// If several build infos share a type, the last one of each type is kept.
				for (int j = 0; j < productBuildInfos.size(); j++) {
					
					if (productBuildInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
						productBuildInfoDesign = productBuildInfos.get(j);
					}
					else if (productBuildInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
						productBuildInfoImage = productBuildInfos.get(j);
					}
				}
				
				// Width, height and overlay come from the design entry. If there is no design
				// entry, the exception is caught and the callback gets false.
				CustomizeProduct customizeProduct = new CustomizeProduct("ID",
						productBuildInfoDesign.getWidth(), productBuildInfoDesign.getHeight(), 
						productBuildInfoDesign.getOverlayImageUrl(), productBuildInfoImage,
						productBuildInfoDesign);
				intent.putExtra("product_variant", desiredVariant.toString());
				intent.putExtra("customize_product", customizeProduct.toJson().toString());
				callback.onResult(true);
				// The early return skips the final onResult(false).
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				ArrayList<String> productVariantsStringArray = new ArrayList<String>();
				ArrayList<String> productOptionStringArray = new ArrayList<String>();
				
				ProductVariants productVariants = RestClient.getProductVariants(product.getId(), selectedCountry.getCode(), 
						currency.getCode(), getLanguage(), this);
				ArrayList<ProductVariant> productVariantsArray =
						productVariants.getProductVariants();
				ArrayList<ProductOption> productOptionsArray = productVariants.getProductOptions();
				
				for (ProductVariant variant : productVariantsArray) {
					productVariantsStringArray.add(variant.toString());
				}
				
				for (ProductOption option : productOptionsArray) {
					productOptionStringArray.add(option.toString());
				}
				
				// For this group, only the first variant and its price go into the intent. Every
				// other product gets the full lists of variants and options as strings.
				if (product.getId() == Constants.ProductIds.CANVAS ||
						product.getId() == Constants.ProductIds.CANVAS_GRID || product.getId() == Constants.ProductIds.CANVAS_GRID_ALTERNATE ||
						product.getId() == 62 || product.getId() == Constants.ProductIds.SHOWER_CURTAIN ||
						product.getId() == Constants.ProductIds.BEACH_BAG) 
				{
					intent.putExtra("product_variant", productVariantsStringArray.get(0).toString());
					// A parse failure here only loses the price extra; the callback still reports
					// success.
					try {
						intent.putExtra("selected_canvas_price", new ProductVariant(new JSONObject(
								productVariantsStringArray.get(0))).getPriceInfo().getPrice());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else
				{
					intent.putStringArrayListExtra("product_variants_string_array", productVariantsStringArray);
					intent.putStringArrayListExtra("product_options_string_array", productOptionStringArray);
				}
				
				callback.onResult(true);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		callback.onResult(false);
	}

	protected void startLoadingInformations(Intent intent, final ProductVariantsCallback productVariantsCallback)
	{
		// -1 means the host app passed no product. In that case the callback reports success
		// straight away. If a product id is set but no feed was loaded or the product is not in
		// it, the callback reports failure.
		if (PIO.getProductIdFromApp() != -1)
		{
			getAllProducts(PIO.getCountryCode());
			Product passedProduct = null;
			// Guards against productsAll still being null after the load.
			for (Product product : productsAll != null ? productsAll : new ArrayList<Product>()) {
				
				if (product.getId() == PIO.getProductIdFromApp()) {
					passedProduct = product;
					break;
				}
			}
			
			if (passedProduct != null)
			{
				intent.putExtra("product", passedProduct.toString());
				getProductVariants(passedProduct, intent, productVariantsCallback);
			}
			else
			{
				productVariantsCallback.onResult(false);
			}
		}
		else
		{
			productVariantsCallback.onResult(true);
		}
	}
	
	/**
	 * Bound to editSearch1. Each change filters the adapter if one exists. An empty field brings
	 * the menu back and clears editSearch, whose own watcher ignores empty text, so the two
	 * watchers do not loop.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			
			if (s.length() == 0) {
				findViewById(Id.scroll_view_side_menu).setVisibility(View.VISIBLE);
				findViewById(Id.layout_for_listview).setVisibility(View.GONE);
				editSearch.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence ch, int start, int before, int count) {
			
			if (listProducts != null && listProducts.getAdapter() != null) {
				((ProductListAdapter) listProducts.getAdapter()).getFilter().filter(ch);
			}
		}
	};
	
		
	public void initDb() {
		
		Log.d("DBInit", "Init");
		// Opens and closes a readable database on a worker thread.
		Thread thread = new Thread()
        {
		    public void run() {
		    	DatabaseHelper dbHandler = new DatabaseHelper(
						ActivitySideMenu.this);
		    	dbHandler.getReadableDatabase();
		    	dbHandler.close();
		    }         
		};

		thread.start();
		// The flag is saved right away, before the worker thread finishes, so isDbInitiated can
		// return true while the database is still being opened.
		getSharedPreferences().edit().putBoolean("tag_db_init", true).apply();
	}
	
	public boolean isDbInitiated()
	{
		return getSharedPreferences().getBoolean("tag_db_init", false);
	}
	
	@Override
	protected void onPause() { 
		
		// Dismissed while isActivityActive is still true, because dismissProgressDialog does
		// nothing once it is false.
		dismissProgressDialog();
		isActivityActive = false;
		super.onPause();
					
		if (facebookHelper != null) {
			facebookHelper.onPause();
		}
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		if (facebookHelper != null) {
			facebookHelper.onDestroy();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// The share helper's static pending flag is saved with the state and read back in
		// onRestoreInstanceState, defaulting to false.
		outState.putBoolean("pendingPublishReauthorization", 
		        FacebookShareHelper.pendingPublishReauthorization);
		
		if (facebookHelper != null) {
			facebookHelper.onSaveInstanceState(outState);
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    
		super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
        	FacebookShareHelper.pendingPublishReauthorization = savedInstanceState
                    .getBoolean("pendingPublishReauthorization", false);
        }
	}
}
