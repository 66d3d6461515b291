/*
 * Shows two horizontal lists of build options for a product variant and, once the user picks one
 * entry in each, opens the next screen with the layouts built from those picks. onResume clears
 * earlier picks and starts a background thread that loads the build info through RestClient and
 * works out the price, converting the currency when needed; the thread then posts arg1 3 or 4 to
 * messageHandler. On 3 the handler fills both lists from the same options, and the second list
 * gets an extra solid entry tagged -1 in front. Each click listener builds a CustomizeProduct from
 * option 0's design and image infos plus the non-design areas of the tapped option, stores it, and
 * calls launchCustomizeActivity, which moves on only when both lists have a pick.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

public class ActivityChooseGridLayoutTwoScollViews extends ActivitySideMenu {
	/**
	 * Two-decimal price string written by the loader thread in onResume and read by messageHandler
	 * case 3 after the message arrives.
	 */
	private String priceText;
	private LinearLayout firstGridLayout, secondGridLayout;
	private UrlImageLoader imageLoader;
	/**
	 * selectedFirstView is the highlighted entry of the first list. dialogPleaseTryAgain is shown
	 * on a failed load (case 4) and hidden again by onClickOk.
	 */
	private View selectedFirstView, dialogPleaseTryAgain;
	private View selectedSecondView;
	private ProductVariant productVariant;
	private LoadingDialog progressDialog;
	private Product product = null;
	private TextView stepTwoText, stepThreeText;

	/**
	 * Set by the loader thread; the handler and both listeners index its options by the integer
	 * tag of each list entry.
	 */
	private ProductBuildInfoResponse productBuildInfoResponse;
	/**
	 * customizeProduct comes from the first list and customizeProductBackground from the second,
	 * which is null when the solid entry is picked; onResume resets both.
	 */
	private CustomizeProduct customizeProduct, customizeProductBackground;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 48059 is the request code used by launchCustomizeActivity. When the next screen returns
		// RESULT_OK, this screen passes OK on to its caller and closes, so a finished flow unwinds
		// the chain; any other result keeps it open for new picks.
		if (requestCode == 48059) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private View.OnClickListener firstOptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductBuildInfo imageInfo = null;

			// Only one entry is highlighted at a time: the previous one goes back to transparent
			// before the tapped one gets the blue background.
			if (selectedFirstView != null) {
				selectedFirstView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedFirstView = v;
			selectedFirstView.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);

			// The tag is the option index that messageHandler set on this entry, from 0 to
			// options.size() - 1.
			int i = (Integer) v.getTag();
			ProductBuildInfo designInfo = null;
			// The design and image infos always come from option 0's first space, whichever entry
			// was tapped; the tapped option only supplies the photo areas. If several entries
			// share a type, the last one wins.
			ArrayList<ProductBuildInfo> firstOptionInfos = productBuildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
			for (int j = 0; j < firstOptionInfos.size(); j++) {
				if (firstOptionInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
					designInfo = firstOptionInfos.get(j);
				} else if (firstOptionInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
					imageInfo = firstOptionInfos.get(j);
				}
			}

			// In step-by-step mode, onCreate hides the step 3 views, and the first pick reveals
			// them.
			if (PIO.isStepByStep()) {
				showStepViews();
			}

			// When option 0 has no DESIGN info nothing is built and customizeProduct keeps its
			// value, which is null after onResume, so the launch below does nothing.
			if (designInfo != null) {
				CustomizeProduct cp = new CustomizeProduct("ID", designInfo.getWidth(), designInfo.getHeight(), designInfo.getBackgroundImageUrl(), imageInfo, designInfo);
				ArrayList<CustomizeProductSubimage> subimages = cp.getSubimages();

				// Each non-design info of the tapped option adds one subimage rectangle from its
				// X1,Y1 and X2,Y2 corners. For example, an option with one DESIGN and two IMAGE
				// infos adds two subimages.
				ArrayList<ProductBuildInfo> optionInfos = productBuildInfoResponse.getOptions().get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
				for (int j = 0; j < optionInfos.size(); j++) {
					if (!optionInfos.get(j).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
						subimages.add(new CustomizeProductSubimage(optionInfos.get(j).getX1(), optionInfos.get(j).getY1(), optionInfos.get(j).getX2(), optionInfos.get(j).getY2()));
					}
				}

				cp.getOverlays().add(new CustomizeProductOverlay(designInfo.getOverlayImageUrl()));

				customizeProduct = cp;

				// With no pick yet in the second list this only records the first choice; the
				// screen opens once the second list is tapped.
				launchCustomizeActivity();
			}
		}
	};

	private View.OnClickListener secondOptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductBuildInfo imageInfo = null;

			if (selectedSecondView != null) {
				selectedSecondView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedSecondView = v;
			selectedSecondView.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);

			int i = (Integer) v.getTag();

			// Tag -1 marks the solid entry, which clears any background layout. Other tags build
			// one the same way as the first listener, again using option 0's design and image
			// infos.
			if (i > -1) {
				ProductBuildInfo designInfo = null;
				ArrayList<ProductBuildInfo> firstOptionInfos = productBuildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
				for (int j = 0; j < firstOptionInfos.size(); j++) {
					if (firstOptionInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN) {
						designInfo = firstOptionInfos.get(j);
					} else if (firstOptionInfos.get(j).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE) {
						imageInfo = firstOptionInfos.get(j);
					}
				}

				if (designInfo != null) {
					CustomizeProduct cp = new CustomizeProduct("ID", designInfo.getWidth(), designInfo.getHeight(), designInfo.getBackgroundImageUrl(), imageInfo, designInfo);
					ArrayList<CustomizeProductSubimage> subimages = cp.getSubimages();

					ArrayList<ProductBuildInfo> optionInfos = productBuildInfoResponse.getOptions().get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
					for (int j = 0; j < optionInfos.size(); j++) {
						if (!optionInfos.get(j).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
							subimages.add(new CustomizeProductSubimage(optionInfos.get(j).getX1(), optionInfos.get(j).getY1(), optionInfos.get(j).getX2(), optionInfos.get(j).getY2()));
						}
					}

					cp.getOverlays().add(new CustomizeProductOverlay(designInfo.getOverlayImageUrl()));
					customizeProductBackground = cp;
				}
			} else {
				customizeProductBackground = null;
			}

			// Runs for both the solid and the option entries, so either kind of second pick can
			// complete the selection.
			launchCustomizeActivity();
		}
	};

	private void launchCustomizeActivity() {
		// Both lists must have a selection, and the first one a design (none is built when option
		// 0 has no DESIGN entry). onResume clears them, so returning here needs fresh picks.
		if (selectedSecondView != null && selectedFirstView != null && customizeProduct != null) {
			// Products other than the throw pillow have no colour step and go to the photos.
			Intent i = new Intent(ActivityChooseGridLayoutTwoScollViews.this, ActivityImageUpload.class);

			// For a throw pillow, the next screen is the colour step instead of photo upload, and
			// it gets the variant price and the current currency code.
			if (product.getId() == Constants.ProductId.THROW_PILLOW) {
				// throw pillow
				i = new Intent(ActivityChooseGridLayoutTwoScollViews.this, ActivityCaseColorStyle.class);
				i.putExtra("selected_canvas_price", productVariant.getPriceInfo().getPrice());
				i.putExtra("selected_canvas_price_currency_code", currency.getCode());
			}

			// All objects travel as JSON strings. The background extra is always present: it holds
			// an empty string when the solid entry was picked.
			i.putExtra("product", product.toString());
			i.putExtra("product_variant", productVariant.toString());
			i.putExtra("customize_product", customizeProduct.toJson().toString());
			String cpbString = "";
			if (customizeProductBackground != null) {
				cpbString = customizeProductBackground.toJson().toString();
			}
			i.putExtra("customize_product_background", cpbString);
			startActivityForResult(i, 48059);
		}
	}

	/**
	 * The handler is bound to the looper of the thread that builds the activity, so handleMessage
	 * runs on the main thread and may touch views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the activity stopped being active are dropped, and the
			// loading dialog is left as it is.
			if (!isActivityActive) {
				return;
			}
			progressDialog.dismiss();
			// 3 is success and 4 is failure, the two values set by the loader thread in onResume.
			switch (msg.arg1) {
			case 3: {
				formatAndSetPriceText(currency.format(priceText));

				LayoutInflater li = getLayoutInflater();
				// Both lists are emptied first because every resume reloads and refills them.
				firstGridLayout.removeAllViews();
				secondGridLayout.removeAllViews();
				ArrayList<ProductBuildOption> options = productBuildInfoResponse.getOptions();
				int i;
				View view;

				// All entries share one LayoutParams with 10 px side margins and 5 px top and
				// bottom margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 10;
				lp.rightMargin = 10;
				lp.topMargin = 5;
				lp.bottomMargin = 5;

				for (i = 0; i < options.size(); i++) {
					view = li.inflate(AppResources.Layout.grid_phone_case, null);
					view.setLayoutParams(lp);

					ImageView iv = (ImageView) view.findViewById(AppResources.Id.imageview_phone_case);
					TextView tvPhotoCount = (TextView) view.findViewById(AppResources.Id.textview_phone_photos_count);

					// The photo count is the number of infos in the first space, minus one if any
					// of them is a DESIGN; the break subtracts it only once. For example, 3 infos
					// with a DESIGN show "2 photos". Counts of 0 or 1 use the singular text.
					int imageCount = options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size();
					for (int j = 0; j < options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); j++) {
						if (options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(j).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
							imageCount--;
							break;
						}
					}

					iv.setTag(view.findViewById(AppResources.Id.progress)); // set
					// view
					// that
					// is
					// rotating
					// when
					// image
					// is
					// loading
					// as
					// tag
					imageLoader.display(options.get(i).getImageUrl(), iv, AppResources.Drawable.icon_iphone, 200);

					if (imageCount > 1) {
						tvPhotoCount.setText(imageCount + " " + getResources().getString(AppResources.Strings.photos));
					} else {
						tvPhotoCount.setText(imageCount + " " + getResources().getString(AppResources.Strings.photo));
					}

					view.setTag(i);
					view.setOnClickListener(firstOptionClickListener);
					firstGridLayout.addView(view);
				}

				// second options
				view = li.inflate(AppResources.Layout.grid_phone_case, null);
				view.setLayoutParams(lp);

				ImageView iv = (ImageView) view.findViewById(AppResources.Id.imageview_phone_case);
				TextView tvPhotoCount = (TextView) view.findViewById(AppResources.Id.textview_phone_photos_count);
				View progress = view.findViewById(AppResources.Id.progress);

				progress.setVisibility(View.GONE);
				tvPhotoCount.setText(AppResources.Strings.solid_background);
				iv.setImageResource(AppResources.Drawable.throw_pillow_solid);

				view.setTag(-1);
				view.setOnClickListener(secondOptionClickListener);
				secondGridLayout.addView(view);

				// second options with background
				for (i = 0; i < options.size(); i++) {
					view = li.inflate(AppResources.Layout.grid_phone_case, null);
					view.setLayoutParams(lp);

					iv = (ImageView) view.findViewById(AppResources.Id.imageview_phone_case);
					tvPhotoCount = (TextView) view.findViewById(AppResources.Id.textview_phone_photos_count);

					iv.setTag(view.findViewById(AppResources.Id.progress));
					// set view that is rotating when image is loading as tag
					imageLoader.display(options.get(i).getImageUrl(), iv, AppResources.Drawable.icon_iphone, 200);

					int z, imageCount = options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size();
					for (z = 0; z < options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().size(); z++) {
						if (options.get(i).getProductBuildInfoSpaces().get(0).getProductBuildInfos().get(z).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN)) {
							imageCount--;
							break;
						}
					}

					if (imageCount > 1) {
						tvPhotoCount.setText(imageCount + " " + getResources().getString(AppResources.Strings.photos));
					} else {
						tvPhotoCount.setText(imageCount + " " + getResources().getString(AppResources.Strings.photo));
					}

					view.setTag(i);
					view.setOnClickListener(secondOptionClickListener);
					secondGridLayout.addView(view);
				}

				break;
			}
			case 4:
				dialogPleaseTryAgain.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Used by onCreate in step-by-step mode to hide the third step until a first-list pick is
	 * made.
	 */
	private void hideStepViews() {
		findViewById(AppResources.Id.textview_step_3).setVisibility(View.GONE);
		findViewById(AppResources.Id.view_dummy_4).setVisibility(View.GONE);
		findViewById(AppResources.Id.layout_choose_shape_2).setVisibility(View.GONE);
	}

	private void showStepViews() {
		findViewById(AppResources.Id.textview_step_3).setVisibility(View.VISIBLE);
		findViewById(AppResources.Id.view_dummy_4).setVisibility(View.VISIBLE);
		findViewById(AppResources.Id.layout_choose_shape_2).setVisibility(View.VISIBLE);
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View v) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View v) {
		// The help panel shows the canvas texts by default and the throw pillow texts for that
		// product.
		TextView tvHelpText = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		TextView tvHelpTitle = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help_bold);

		if (tvHelpText != null) {
			tvHelpText.setText(getString(AppResources.Strings.help_text_canvas_choose_options_2));
			tvHelpTitle.setText(getString(AppResources.Strings.canvas_title));

			if (product.getId() == Constants.ProductId.THROW_PILLOW) {
				tvHelpText.setText(getString(AppResources.Strings.help_product_throw_pillow_3_4));
				tvHelpTitle.setText(getString(AppResources.Strings.throw_pillow_title));
			}
		}
		findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View v) {
		// Closes the failure dialog, if it is showing, before the superclass handles OK.
		if (dialogPleaseTryAgain.isShown()) {
			dialogPleaseTryAgain.setVisibility(View.GONE);
		}

		super.onClickOk(v);
	}

	@Override
	public void onClickShoppingCart(View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: the layout is set before any findViewById, and the loading dialog
		// shown here stays up until messageHandler dismisses it.
		setContentView(AppResources.Layout.activity_choose_grid_two_scroll_views);

		setBehindContentView(AppResources.Layout.side_menu);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		dialogPleaseTryAgain = findViewById(AppResources.Id.dialog_please_try_again);
		textViewPrice = (TextView) findViewById(AppResources.Id.textview_price);

		stepTwoText = (TextView) findViewById(AppResources.Id.textview_step_2);
		stepThreeText = (TextView) findViewById(AppResources.Id.textview_step_3);

		findViewById(AppResources.Id.layout_help).setVisibility(View.GONE);

		if (PIO.isStepByStep()) {
			hideStepViews();
		}

		// The product is parsed here only to choose the step texts; the loader thread in onResume
		// parses it again.
		String productJsonString = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productJsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// product stays null if the product extra fails to parse, so the step texts keep their defaults.
		if (product != null) {
			if (product.getId() == Constants.ProductId.THROW_PILLOW) {
				// throw pillow
				stepTwoText.setText(AppResources.Strings.step_2_throw_pillow);
				stepThreeText.setText(AppResources.Strings.step_3_throw_pillow);
			}
		}

		progressDialog = new LoadingDialog(this);
		progressDialog.show();

		firstGridLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_choose_shape_1);
		secondGridLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_choose_shape_2);

		String productVariantJsonString = getIntent().getStringExtra("product_variant");
		try {
			// The variant's SKU is needed by the loader thread, which onResume starts after
			// onCreate.
			productVariant = new ProductVariant(new JSONObject(productVariantJsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		imageLoader = new UrlImageLoader(this);

		// productVariant is assumed to be parsed here; a failed parse would leave it null.
		Log.i("ActivityChooseGridLayout", "\n----------Selected product variant: " + productVariant.toString());
	}

	@Override
	protected void onResume() {
		customizeProduct = null;
		customizeProductBackground = null;
		selectedSecondView = null;
		selectedFirstView = null;

		// Currency and country are read from shared preferences on each resume, before the thread
		// starts, since the price below is formatted and converted with this currency.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));

		// The network work runs off the main thread. msg starts as 4 (failed) and becomes 3 only
		// if the product, build info and price conversion load without an exception; a failed
		// conversion is passed on to the outer catch.
		Thread t = new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 4; // failed

				try {
					String productJsonString = getIntent().getStringExtra("product");
					product = new Product(new JSONObject(productJsonString));
					// Build options are fetched for the selected variant's SKU in the current
					// language.
					productBuildInfoResponse = RestClient.getProductBuildInfo(productVariant.getSku(), ActivityChooseGridLayoutTwoScollViews.this, getLanguage());
				// The product is parsed again and replaced by the entry in productsAll with the
				// same id when that list is set. A JSON error in this inner block is caught here
				// and does not fail the load.
				try {
					product = new Product(new JSONObject(productJsonString));

					if (productsAll != null) {
						for (int i = 0; i < productsAll.size(); i++) {
							if (productsAll.get(i).getId() == product.getId()) {
								product = productsAll.get(i);
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String srcCurrency = getIntent().getStringExtra("selected_canvas_price_currency_code");
				// With no source currency, or the same code as the current one (ignoring case),
				// the amount is only formatted in the default locale. For example, 12.5 becomes
				// "12.50", and a missing extra gives "0.00".
				if (srcCurrency == null || srcCurrency.equalsIgnoreCase(currency.getCode())) {
					priceText = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
				} else {
					// The amount sent always has a point as its decimal mark.
					priceText = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0));
					ConvertedCurrency convertedCurrency = RestClient.convertCurrency(srcCurrency, currency.getCode(), priceText, ActivityChooseGridLayoutTwoScollViews.this);
					// The converted amount is formatted again in the default locale for display.
					priceText = String.format("%.02f", convertedCurrency.getPrice());
				}

				msg.arg1 = 3; // success
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// After a handled exception the message still goes out carrying 4, so the handler
				// shows the retry dialog.
				messageHandler.sendMessage(msg);
			}
		};
		t.start();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the coming-soon panel if it is visible. Otherwise it leaves the screen
		// with a slide-right animation.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
		}
	}
}
