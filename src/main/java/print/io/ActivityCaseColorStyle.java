/*
 * Shows the screen where the user picks a case color and a matte or glossy style for a product
 * that arrives as JSON in the intent extras. onResume parses the product and the earlier variant,
 * sets up the step labels and starts a worker thread that either converts a price or fetches the
 * product's variant list. The thread reports back through messageHandler on the UI thread. Each
 * color or style click updates selectedColor or selectedColorType and calls continueToNextStep.
 * Once both are set, that method either returns the choice to the caller (request code 1) or opens
 * the image upload screen.
 */
package print.io;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.Constants.ProductIds;
import print.io.beans.ConvertedCurrency;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Drawable;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.ColorPickerDialog;
import unnamed.LoadingDialog;

/**
 *  Screen on which the user chooses the case color and case style
 */
public class ActivityCaseColorStyle extends ActivitySideMenu {

	/**
	 * Swatch views looked up once in onCreate; a selection is shown by swapping in the "_border"
	 * drawable, and resetCaseIcons puts the plain ones back.
	 */
	private ImageView iconWhite, iconGray, iconBlack, iconPurple, iconGreenLight, iconBlueLight, iconYellowLight, iconOrange, iconBlue, iconRedLight, iconYellow, iconRedDark, iconGreen, iconBlueDark, plusIcon;

	/**
	 * Filled by the worker thread, and only for products other than the two blankets, the shower
	 * curtain and the throw pillow; while it is null, selectVariantByCaseStyle returns without
	 * changing the variant.
	 */
	ProductVariants productVariants = null;

	// variant, people choose at activity
	private ProductVariant selectedVariant = null;

	/**
	 * Layout view made visible by messageHandler when the load fails, and hidden again by
	 * onClickOk.
	 */
	private View pleaseTryAgainDialog;

	/**
	 * Recreated on each onClickOk while the case color dialog is showing; its listener reads this
	 * field to dismiss it.
	 */
	private ColorPickerDialog colorPickerDialog;

	/**
	 * Made visible by onClickPlus; onClickOk opens the color picker only while this view is shown.
	 */
	private View caseColorDialog;

	/**
	 * Parsed again from the "product" extra on every onResume; its id decides labels, price
	 * source, help text and which option name identifies the model.
	 */
	private Product product = null;

	/**
	 * Cached in onCreate for the many getDrawable calls.
	 */
	private Resources resources;

	// -2 and -1 mark that nothing has been selected yet (-1 is also the color white)
	private int selectedColor = -2, selectedColorType = -1;

	/**
	 * Two-decimal price text written by the worker thread and handed to currency.format by
	 * messageHandler.
	 */
	private String formattedPrice;

	/**
	 * Read from the extras in onResume; 1 means an existing selection is being edited and is
	 * returned with setResult.
	 */
	private int requestCode;

	private LoadingDialog loadingDialog;

	/**
	 * Runs on every return to the screen, so parsing, the loading dialog and the network load all
	 * repeat each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Missing preferences are passed as an empty string to the fromJsonString parsers.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));

		String productDataString = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productDataString));

			int productId = product.getId();
			// For these products the style step is hidden and the type is fixed at 0, so a color
			// click alone satisfies continueToNextStep.
			if (productId == ProductIds.WOVEN_BLANKET) {
				hideStepViews();
				((TextView) findViewById(Id.textview_step_3)).setText(Strings.step_3_choose_background_border);
				selectedColorType = 0;
			} else if (productId == ProductIds.FLEECE_BLANKET) {
				hideStepViews();
				((TextView) findViewById(Id.textview_step_3)).setText(Strings.step_3_choose_background_border);
				selectedColorType = 0;
			} else if (productId == ProductIds.SHOWER_CURTAIN || productId == ProductIds.THROW_PILLOW) {
				hideStepViews();
				if (product.getId() == ProductIds.SHOWER_CURTAIN) {
					((TextView) findViewById(Id.textview_step_3)).setText(Strings.step_2_choose_background_border);
				} else {
					((TextView) findViewById(Id.textview_step_3)).setText(Strings.step_4_throw_pillow);
				}
				selectedColorType = 0;
			}
			else {
				// Other products show their catalog price at once; the worker thread only fetches
				// variants for them.
				formatAndSetPriceText(product.getPriceInfo().getFormatedPrice());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The variant chosen on the earlier screen; onClickMatte and onClickGlossu may replace it
		// with a sibling from productVariants.
		String productVariantString = getIntent().getStringExtra("product_variant");
		try {
			selectedVariant = new ProductVariant(new JSONObject(productVariantString));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The screen keeps one dialog: one left showing by a load that ended while the screen was
		// away is shown again and dismissed by this load.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();

		// Network work runs off the UI thread; its result goes back only as a message code, and
		// the fields it wrote are read by the handler.
		new Thread() {
			@Override
			public void run() {
				// 0 when the load went through, 2 (the retry notice) when it failed
				int result = 2;
				try {
					// For these four products the price comes from the "selected_canvas_price"
					// extra. It is converted only when that extra's currency code differs from the
					// current one, ignoring case: "usd" against "USD" is not converted, while
					// "EUR" against "USD" sends for example "12.50" for conversion.
					if (product.getId() == ProductIds.FLEECE_BLANKET || product.getId() == ProductIds.WOVEN_BLANKET || product.getId() == ProductIds.SHOWER_CURTAIN || product.getId() == ProductIds.THROW_PILLOW) {
						String selectedCurrencyCode = getIntent().getStringExtra("selected_canvas_price_currency_code");
						if (selectedCurrencyCode != null && !selectedCurrencyCode.equalsIgnoreCase(currency.getCode())) {
							// a failed conversion goes on to the outer catch, so no unconverted price
							// is shown in the current currency
							// The amount sent always has a point as its decimal mark.
							formattedPrice = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.00));
							ConvertedCurrency convertedCurrency = RestClient.convertCurrency(selectedCurrencyCode, currency.getCode(), formattedPrice, ActivityCaseColorStyle.this);
							// Formatted in the default locale, so the decimal mark may be a comma
							// here.
							formattedPrice = String.format("%.02f", convertedCurrency.getPrice());
						} else {
							// A missing price extra gives 0.00, shown as "0.00" in a locale that
							// uses a point.
							formattedPrice = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.00));
						}
					} else {
						// Fetches the variants for the current country, currency and language so a
						// matte or glossy sibling of selectedVariant can be found.
						productVariants = RestClient.getProductVariants(product.getId(), selectedCountry.getCode(), currency.getCode(), getLanguage(), ActivityCaseColorStyle.this);
					}

					// Only reached when no exception was thrown; on a network or JSON failure
					// the message is 2.
					result = 0;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The handler was created on the UI thread, so handleMessage runs there regardless
				// of which thread sends.
				messageHandler.sendEmptyMessage(result);
			}
		}.start();

		// A missing "requestCode" extra reads as 0, which takes the upload-screen path in
		// continueToNextStep.
		requestCode = getIntent().getExtras().getInt("requestCode");
		if (requestCode == 1) {

			selectedColor = getIntent().getExtras().getInt("selected_color");
			selectedColorType = getIntent().getExtras().getInt("selected_color_type");

			// The cases are the same ARGB values the onClick methods store; any other color, such
			// as one from the picker, highlights the plus icon instead.
			switch (selectedColor) {
			case Color.BLACK:
				iconBlack.setImageDrawable(resources.getDrawable(Drawable.icon_case_black_border));
				break;
			case 0xff0081bd:
				iconBlueDark.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_dark_border));
				break;
			case 0xff1aa7bd:
				iconBlue.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_border));
				break;
			case 0xff1abc9c:
				iconGreenLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_green_light_border));
				break;
			case 0xff1abd30:
				iconGreen.setImageDrawable(resources.getDrawable(Drawable.icon_case_green_border));
				break;
			case 0xff22a0dd:
				iconBlueLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_light_border));
				break;
			case 0xff595d66:
				iconGray.setImageDrawable(resources.getDrawable(Drawable.icon_case_gray_border));
				break;
			case 0xff636aa6:
				iconPurple.setImageDrawable(resources.getDrawable(Drawable.icon_case_purple_border));
				break;
			case 0xffbd4044:
				iconRedDark.setImageDrawable(resources.getDrawable(Drawable.icon_case_red_dark_border));
				break;
			case 0xffd98484:
				iconRedLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_red_light_border));
				break;
			case 0xffd9c76f:
				iconYellow.setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow_border));
				break;
			case 0xfffc9432:
				iconOrange.setImageDrawable(resources.getDrawable(Drawable.icon_case_orange_border));
				break;
			case 0xfffed932:
				iconYellowLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow_light_border));
				break;
			case Color.WHITE:
				iconWhite.setImageDrawable(resources.getDrawable(Drawable.icon_case_white_border));
				break;
			default:
				plusIcon.setImageDrawable(resources.getDrawable(Drawable.icon_case_add_border));
				break;
			}

			// 0 is matte and 1 is glossy; any other value leaves both style drawables as they are.
			switch (selectedColorType) {
			case 0:
				((TextView) findViewById(Id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_matte_border, 0, 0);
				((TextView) findViewById(Id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_glossy, 0, 0);
				break;
			case 1:
				((TextView) findViewById(Id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_glossy_border, 0, 0);
				((TextView) findViewById(Id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_matte, 0, 0);
				break;
			}
		}
	}

	/**
	 * Searches productVariants for the first variant with the same model as selectedVariant and
	 * the given case style, and makes it the selected one. The model is read from the "Tablet
	 * Model for Case" option for product 58, otherwise from "Phone Model for Case". The variant
	 * stays unchanged when the model option, the list or a match is missing.
	 */
	private void selectVariantByCaseStyle(String caseStyle) {
		String productForCase = "Phone Model for Case";
		if (product.getId() == 58) {
			productForCase = "Tablet Model for Case";
		}

		Log.i("chooseMatteOrGlossyProductVariant", "Case Style: " + caseStyle);

		String phoneModel = null;
		// Get the correct Option using the productForCase
		Iterator<Option> optionIterator = selectedVariant.getOptions().iterator();
		while (optionIterator.hasNext()) {
			Option option = optionIterator.next();

			if (option.getName().equalsIgnoreCase(productForCase)) {
				phoneModel = option.getValue();
				break;
			}
		}

		Log.i("chooseMatteOrGlossyProductVariant", productForCase + ": " + phoneModel);

		// No model value or no loaded list means there is nothing to compare against.
		if (productVariants == null || phoneModel == null) {
			return;
		}

		ArrayList<ProductVariant> variants = productVariants.getProductVariants();
		if (variants == null) {
			return;
		}
		Iterator<ProductVariant> iterator = variants.iterator();
		while (iterator.hasNext()) {
			ProductVariant productVariant = iterator.next();
			Log.i("chooseMatteOrGlossyProductVariant", "Variant SKU:" + productVariant.getSku());

			// Starts true and is cleared only by a model or style option that differs, so options
			// with other names are ignored and a variant lacking the style option still matches.
			boolean correctProductVariantFound = true;
			Iterator<Option> optionIt = productVariant.getOptions().iterator();
			while (optionIt.hasNext()) {
				Option option = optionIt.next();
				if (option.getName().equalsIgnoreCase(productForCase)) {
					if (!option.getValue().equalsIgnoreCase(phoneModel)) {
						correctProductVariantFound = false;
					}
				} else if (option.getName().equalsIgnoreCase("Case Style")) {
					if (!option.getValue().equalsIgnoreCase(caseStyle)) {
						correctProductVariantFound = false;
					}
				}

				// One mismatch rules the variant out, so the remaining options are not checked.
				if (!correctProductVariantFound) {
					break;
				}
			}

			if (correctProductVariantFound == true) {
				selectedVariant = productVariant;
				Log.i(ActivityCaseColorStyle.class.getSimpleName(), "Selected sku is " + selectedVariant.getSku());

				return;
			}
		}
	}

	/**
	 * Hides the step-4 label, the case style row and its spacer together; showStepViews reverses
	 * exactly these three.
	 */
	private void hideStepViews() {
		findViewById(Id.textview_step_4).setVisibility(View.GONE);
		findViewById(Id.linearLayoutForCaseStyle).setVisibility(View.GONE);
		findViewById(Id.view_dummy_3).setVisibility(View.GONE);
	}

	private void showStepViews() {
		findViewById(Id.textview_step_4).setVisibility(View.VISIBLE);
		findViewById(Id.linearLayoutForCaseStyle).setVisibility(View.VISIBLE);
		findViewById(Id.view_dummy_3).setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing until both a color and a type are chosen. Because every color and style click
	 * calls it, whichever of the two comes last moves the flow on.
	 */
	public void continueToNextStep() {
		if (selectedColor == -2 || selectedColorType == -1) {

			// In case of step-by-step mode, we first have to select a
			// case-style after having selected a color
			if (PIO.isStepByStep() && selectedColor != -2 && selectedColorType == -1) {
				// Show the 4th step views to enable case style selection
				showStepViews();
			}

			return;
		}

		// request code 1 means an existing selection is being edited,
		// so the selection is returned to the caller instead of starting the upload screen
		if (requestCode == 1) {
			// The variant travels as its JSON string from toString, the same form onResume parses
			// from "product_variant".
			Intent intent = new Intent();

			intent.putExtra("selected_color", selectedColor);
			intent.putExtra("selected_color_type", selectedColorType);
			intent.putExtra("product_variant", selectedVariant.toString());

			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, ActivityImageUpload.class);

			// must be removed first because it might have different data now
			getIntent().removeExtra("product_variant");
			getIntent().putExtra("product_variant", selectedVariant.toString());

			intent.putExtra("selected_color", selectedColor);
			intent.putExtra("selected_color_type", selectedColorType);
			Log.i("ActivityCaseColorStyle", "Productvariant for next activity is:    " + getIntent().getStringExtra("product_variant"));

			// Copied after the two selections are put, so a key of the same name already in this
			// screen's intent takes their place.
			intent.putExtras(getIntent().getExtras());

			// 48059 is the code onActivityResult checks to close this screen when the upload
			// finishes.
			startActivityForResult(intent, 48059);
		}
	}

	/**
	 * Sets the layout and side menu, then caches the views that later methods use without further
	 * lookups.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layout.activity_case_color_style);
		setBehindContentView(Layout.side_menu);

		resources = getResources();

		// initialize variables and load view-related stuff
		pleaseTryAgainDialog = findViewById(Id.dialog_please_try_again);
		caseColorDialog = findViewById(Id.dialog_case_color);
		textViewPrice = (TextView) findViewById(Id.textview_price);
		iconWhite = (ImageView) findViewById(Id.image_view_icon_case_white);
		iconGray = (ImageView) findViewById(Id.image_view_icon_case_gray);
		iconBlack = (ImageView) findViewById(Id.image_view_icon_case_black);
		iconPurple = (ImageView) findViewById(Id.image_view_icon_case_purple);
		iconGreenLight = (ImageView) findViewById(Id.image_view_icon_case_green_light);
		iconBlueLight = (ImageView) findViewById(Id.image_view_icon_case_blue_light);
		iconYellowLight = (ImageView) findViewById(Id.image_view_icon_case_yellow_light);
		iconOrange = (ImageView) findViewById(Id.image_view_icon_case_orange);
		iconBlue = (ImageView) findViewById(Id.image_view_icon_case_blue);
		iconRedLight = (ImageView) findViewById(Id.image_view_icon_case_red_light);
		iconYellow = (ImageView) findViewById(Id.image_view_icon_case_yellow);
		iconRedDark = (ImageView) findViewById(Id.image_view_icon_case_red_dark);
		iconGreen = (ImageView) findViewById(Id.image_view_icon_case_green);
		iconBlueDark = (ImageView) findViewById(Id.image_view_icon_case_blue_dark);
		plusIcon = (ImageView) findViewById(Id.image_view_plus_dummy);

		// In step-by-step mode the style row stays hidden until continueToNextStep reveals it
		// after a color pick.
		if (PIO.isStepByStep()) {
			// For step-by-step we hide all the 4th step views
			hideStepViews();
		}
	}

	/**
	 * Highlights matte, sets type 0, and swaps in the matte variant when the current one has a
	 * different "Case Style"; a variant without that option is kept as it is.
	 */
	public void onClickMatte(View view) {
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_matte_border, 0, 0);
		((TextView) findViewById(Id.textview_glossy)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_glossy, 0, 0);

		selectedColorType = 0;

		for (Option option : selectedVariant.getOptions()) {
			if (option.getName().equalsIgnoreCase("Case Style")) {
				if (option.getValue().equalsIgnoreCase("Matte")) {
					Log.i("ActivityCaseColorStyle", "Selected product variant is already Matte");

					// nothing to do, because the passed product variant is
					// already Matte
				} else {
					selectVariantByCaseStyle("Matte");
				}

				break;
			}
		}

		continueToNextStep();
	}

	/**
	 * Same as onClickMatte for glossy, with type 1.
	 */
	public void onClickGlossu(View view) {
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_glossy_border, 0, 0);
		((TextView) findViewById(Id.textview_matte)).setCompoundDrawablesWithIntrinsicBounds(0, Drawable.bg_matte, 0, 0);

		selectedColorType = 1;

		for (Option option : selectedVariant.getOptions()) {
			if (option.getName().equalsIgnoreCase("Case Style")) {
				if (option.getValue().equalsIgnoreCase("Glossy")) {
					Log.i("ActivityCaseColorStyle", "Selected product variant is already Glossy");

					// nothing to do, because the passed product variant is
					// already Glossy
				} else {
					selectVariantByCaseStyle("Glossy");
				}

				break;
			}
		}

		continueToNextStep();
	}

	/**
	 * Only opens the color dialog; selectedColor changes later, when a color is picked in the
	 * picker from onClickOk.
	 */
	public void onClickPlus(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_add_border));
		caseColorDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Each color handler clears every highlight, highlights its own icon and stores an ARGB value
	 * that must match a case in onResume's switch for the highlight to come back when editing.
	 */
	public void onClickWhite(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_white_border));
		selectedColor = Color.WHITE;
		continueToNextStep();
	}

	public void onClickGray(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_gray_border));
		// Same pattern as onClickWhite, with this value also listed in onResume's switch.
		selectedColor = 0xff595d66;
		continueToNextStep();
	}

	public void onClickBlack(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_black_border));
		selectedColor = Color.BLACK;
		continueToNextStep();
	}

	public void onClickBlueDark(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_dark_border));
		selectedColor = 0xff0081bd;
		continueToNextStep();
	}

	public void onClickBlueLight(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_light_border));
		selectedColor = 0xff22a0dd;
		continueToNextStep();
	}

	public void onClickYellowLight(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow_light_border));
		selectedColor = 0xfffed932;
		continueToNextStep();
	}

	public void onClickOrange(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_orange_border));
		selectedColor = 0xfffc9432;
		continueToNextStep();
	}

	public void onClickBlue(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_border));
		selectedColor = 0xff1aa7bd;
		continueToNextStep();
	}

	public void onClickRedLight(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_red_light_border));
		selectedColor = 0xffd98484;
		continueToNextStep();
	}

	public void onClickYellow(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow_border));
		selectedColor = 0xffd9c76f;
		continueToNextStep();
	}

	public void onClickRedDark(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_red_dark_border));
		selectedColor = 0xffbd4044;
		continueToNextStep();
	}

	public void onClickGreen(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_green_border));
		selectedColor = 0xff1abd30;
		continueToNextStep();
	}

	public void onClickGreenLight(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_green_light_border));
		selectedColor = 0xff1abc9c;
		continueToNextStep();
	}

	public void onClickPurple(View view) {
		resetCaseIcons();
		((ImageView) view).setImageDrawable(resources.getDrawable(Drawable.icon_case_purple_border));
		selectedColor = 0xff636aa6;
		continueToNextStep();
	}

	/**
	 * Restores the plain drawable on all fifteen icons, so only the icon clicked afterwards keeps
	 * a border.
	 */
	public void resetCaseIcons() {
		iconWhite.setImageDrawable(resources.getDrawable(Drawable.icon_case_white));
		iconGray.setImageDrawable(resources.getDrawable(Drawable.icon_case_gray));
		iconBlack.setImageDrawable(resources.getDrawable(Drawable.icon_case_black));
		iconPurple.setImageDrawable(resources.getDrawable(Drawable.icon_case_purple));
		iconGreenLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_green_light));
		iconBlueLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_light));
		iconYellowLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow_light));
		iconOrange.setImageDrawable(resources.getDrawable(Drawable.icon_case_orange));
		iconBlue.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue));
		iconRedLight.setImageDrawable(resources.getDrawable(Drawable.icon_case_red_light));
		iconYellow.setImageDrawable(resources.getDrawable(Drawable.icon_case_yellow));
		iconRedDark.setImageDrawable(resources.getDrawable(Drawable.icon_case_red_dark));
		iconGreen.setImageDrawable(resources.getDrawable(Drawable.icon_case_green));
		iconBlueDark.setImageDrawable(resources.getDrawable(Drawable.icon_case_blue_dark));
		plusIcon.setImageDrawable(resources.getDrawable(Drawable.icon_case_add));
	}

	/**
	 * Starts with the canvas help text, then replaces it for the product ids listed; any other
	 * product keeps the canvas text. The help item is shown even when its text view is missing.
	 */
	@Override
	public void onClickHelp(View view) {
		TextView helpText = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help);
		TextView helpTextBold = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help_bold);
		if (helpText != null) {
			helpText.setText(getString(Strings.help_text_canvas_select_photos));
			helpTextBold.setText(getString(Strings.canvas_title));
			int productId = product.getId();
			if (productId == 58) {
				helpText.setText(getString(Strings.help_product_tablet_cases_3_4));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == 57) {
				helpText.setText(getString(Strings.help_product_phone_case_3_4));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == ProductIds.WOVEN_BLANKET) {
				helpText.setText(getString(Strings.help_product_woven_blanket_3_4));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == ProductIds.SHOWER_CURTAIN) {
				helpText.setText(getString(Strings.help_product_shower_curtain_3_4));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == 47) {
				helpText.setText(getString(Strings.help_product_acrilic_block_3_4));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == ProductIds.FLEECE_BLANKET) {
				helpText.setText(getString(Strings.help_product_fleece_blanket_1_2));
				helpTextBold.setText(getString(Strings.select_color_title));
			} else if (productId == ProductIds.THROW_PILLOW) {
				helpText.setText(getString(Strings.help_select_color_throw_pillow));
				helpTextBold.setText(getString(Strings.select_color_title));
			}
		}

		findViewById(Id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// An open coming-soon overlay is closed first, and the screen stays.
		if (findViewById(Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
		}
	}

	/**
	 * When the case color dialog is open, it is replaced by a full-screen color picker that starts
	 * on black. The picked color becomes selectedColor, tints the plus image and calls
	 * continueToNextStep. The retry notice is hidden as well, and the base handling always runs
	 * last.
	 */
	@Override
	public void onClickOk(View view) {
		if (caseColorDialog.isShown()) {
			colorPickerDialog = new ColorPickerDialog(this, new ColorPickerDialog.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int color) {
					selectedColor = color;

					if (colorPickerDialog != null) {
						colorPickerDialog.dismiss();
					}

					findViewById(Id.image_view_plus).setBackgroundColor(color);
					continueToNextStep();

				}
			}, Color.BLACK);
			// The window size is set before show so the picker opens full screen.
			colorPickerDialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
			colorPickerDialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
			colorPickerDialog.show();

			caseColorDialog.setVisibility(View.GONE);
		}
		if (pleaseTryAgainDialog.isShown()) {
			pleaseTryAgainDialog.setVisibility(View.GONE);
		}

		super.onClickOk(view);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful upload screen also closes this one with RESULT_OK; any other result leaves
		// the user here to change the choice.
		if (requestCode == 48059) {

			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Receives the worker thread's code: 2 shows the retry notice, and anything else shows the
	 * fetched or converted price for the four products whose price came from the thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isActivityActive) {
				// don't update the UI if activity is in background or destroyed
				return;
			}

			// Only these products got a price from the thread; others already set theirs in
			// onResume. A failed load shows the retry notice instead.
			if (msg.what == 2) {
				pleaseTryAgainDialog.setVisibility(View.VISIBLE);
			} else if (product.getId() == ProductIds.FLEECE_BLANKET || product.getId() == ProductIds.WOVEN_BLANKET || product.getId() == ProductIds.SHOWER_CURTAIN || product.getId() == ProductIds.THROW_PILLOW) {
				formatAndSetPriceText(currency.format(formattedPrice));
			}

			// Dismissed on both success and failure, but not when the screen is inactive and the
			// handler returns early.
			loadingDialog.dismiss();
		}
	};

}
