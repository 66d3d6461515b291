/*
 * Lists a product's variants as tiles, split into a row of square sizes and a row of other sizes.
 * A tap fetches the variant's build info and opens the photo picker. onResume shows the loading
 * dialog and, on a thread, calls startLoadingInformations. On success it posts what 5, so
 * loadProductVariants runs on the UI thread. That method parses the extras, splits the variants
 * with isSquare, and posts arg1 1 to fill both rows, or 2 to show the retry dialog. A tile tap
 * posts 3 once the build info has loaded, which leads to openImageUpload. A RESULT_OK from the
 * picker chain closes this screen with RESULT_OK too.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

/**
 * <p>
 * Thick prints: one tile per variant (print set and size, with its price) in a row of square
 * sizes and a row of other sizes. A tap loads the variant's build info and opens the photo
 * picker with "product", "product_variant" and "customize_product".
 * </p>
 */
public class ActivityThickPrintGrid extends ActivitySideMenu {

	/**
	 * Containers for the square-size tiles and the other-size tiles; fillRow clears and refills
	 * them.
	 */
	private LinearLayout squaresLayout, usualsLayout;
	/**
	 * Rebuilt on every successful loadProductVariants, so a reload never keeps stale tiles.
	 */
	private ArrayList<ProductVariant> squareVariants, usualVariants;
	/**
	 * Set on the UI thread by a tile tap, then read by the fetch thread and by openImageUpload.
	 */
	private ProductVariant selectedVariant;
	/**
	 * Written by the fetch thread before it posts arg1 3, so openImageUpload sees the response of
	 * the latest tap.
	 */
	private ProductBuildInfoResponse buildInfoResponse;
	private Product product;
	private View tryAgainDialog;
	/**
	 * The highlighted tile. The previous one is reset to transparent when another tile is tapped.
	 */
	private View selectedView;
	private LoadingDialog loadingDialog;
	private UrlImageLoader imageLoader;

	/**
	 * Shared by every tile; the variant comes from the view tag set in fillRow.
	 */
	private OnClickListener tileClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Tapping the same tile again keeps its highlight; only a different tile's background
			// is cleared.
			if (selectedView != null && selectedView != view) {
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			}
			view.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);
			selectedView = view;
			selectedVariant = (ProductVariant) view.getTag();
			((TextView) findViewById(AppResources.Id.textview_step_1_thick_price))
					.setText(selectedVariant.getPriceInfo().getFormattedPrice());

			loadingDialog.show();
			new Thread() {

				@Override
				public void run() {
					Message message = new Message();
					// 4 = failure; 3 only after the build info loaded.
					message.arg1 = 4;
					try {
						// The build info is fetched by SKU in the screen's language, off the UI
						// thread.
						buildInfoResponse = RestClient.getProductBuildInfo(selectedVariant.getSku(),
								ActivityThickPrintGrid.this, getLanguage());
						message.arg1 = 3;
					} catch (Exception e) {
						e.printStackTrace();
					}
					uiHandler.sendMessage(message);
				}
			}.start();
		}
	};

	/**
	 * what 5 reloads the variants from the intent; arg1 1 fills the rows, 2 shows the retry
	 * dialog, 3 opens the photo picker with the loaded build info and 4 shows the retry dialog.
	 */
	private Handler uiHandler = new Handler() {
		// Messages that arrive after the screen became inactive are dropped. Every other message
		// dismisses the loading dialog.
		public void handleMessage(Message msg) {
			if (!isActivityActive) {
				return;
			}
			loadingDialog.dismiss();
			// sendEmptyMessage(5) leaves arg1 at 0, so it must be checked before the switch.
			// Otherwise it would reach default and show the retry dialog.
			if (msg.what == 5) {
				loadProductVariants();
				return;
			}
			switch (msg.arg1) {
			case 1:
				fillRow(squaresLayout, squareVariants, AppResources.Id.textview_squares, AppResources.Id.layout_squares_scroll);
				fillRow(usualsLayout, usualVariants, AppResources.Id.textview_usuals, AppResources.Id.layout_usuals_scrool);
				break;
			case 3:
				openImageUpload();
				break;
			// Covers arg1 2 (no variants) and 4 (build info failed).
			default:
				tryAgainDialog.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/** Returns the first option whose name contains "Size", else the first option, else null. */
	private Option findSizeOption(ProductVariant variant) {
		// The name match ignores case, so "Print Size" and "size" both qualify.
		for (Option option : variant.getOptions()) {
			if (option.getName().toLowerCase().contains("size")) {
				return option;
			}
		}
		return variant.getOptions().isEmpty() ? null : variant.getOptions().get(0);
	}

	/** A size such as 4x6 is not square; one with no two numbers or two equal ones is. */
	private boolean isSquare(ProductVariant variant) {
		Option option = findSizeOption(variant);
		if (option == null) {
			return true;
		}
		// Reads the first two numbers, with optional decimals, separated by non-digits. "4x6"
		// gives 4 and 6, so not square. "12.5 x 12.5" and "4.0x4" compare equal, so square.
		// "Large" has no match, so square.
		Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)\\D+(\\d+(?:\\.\\d+)?)").matcher(option.getValue());
		return !matcher.find() || Double.parseDouble(matcher.group(1)) == Double.parseDouble(matcher.group(2));
	}

	private void fillRow(LinearLayout row, ArrayList<ProductVariant> variants, int labelId, int scrollId) {
		row.removeAllViews();
		// An empty list hides the row's label and its scroll container.
		int visibility = variants.isEmpty() ? View.GONE : View.VISIBLE;
		findViewById(labelId).setVisibility(visibility);
		findViewById(scrollId).setVisibility(visibility);

		LayoutInflater inflater = getLayoutInflater();
		for (ProductVariant variant : variants) {
			// The row supplies layout parameters without attaching the view; it is added
			// explicitly at the end of the loop.
			View view = inflater.inflate(AppResources.Layout.item_thick_prints, row, false);
			Option option = findSizeOption(variant);
			ImageView imageView = (ImageView) view.findViewById(AppResources.Id.imageview_thick_print);
			TextView sizeView = (TextView) view.findViewById(AppResources.Id.textview_size_inch);
			TextView setView = (TextView) view.findViewById(AppResources.Id.textview_set);
			TextView priceView = (TextView) view.findViewById(AppResources.Id.textview_price);

			if (option != null) {
				imageLoader.display(option.getImageUrl(), imageView, AppResources.Drawable.placeholder_flag_new, 400);
				// Outside the US the centimetre value is shown when there is one.
				if (selectedCountry.getCode().equalsIgnoreCase("us") || option.getCmValue().equals("")) {
					// US users, and options with an empty centimetre value, see the plain value.
					sizeView.setText(option.getValue());
				} else {
					sizeView.setText(option.getCmValue());
				}
			}
			// The set size is the variant's maximum image count.
			setView.setText(getString(AppResources.Strings.set_of) + " " + variant.getMaxImages());
			priceView.setText(variant.getPriceInfo().getFormattedPrice());

			// The tag carries the variant that tileClickListener reads back.
			view.setTag(variant);
			view.setOnClickListener(tileClickListener);
			row.addView(view);
		}
	}

	/**
	 * Builds the CustomizeProduct from the first build option and opens the photo picker.
	 */
	private void openImageUpload() {
		// Only the first option's first space is read. If a type appears twice, the later entry
		// wins. image may stay null.
		ProductBuildInfo design = null, image = null;
		ArrayList<ProductBuildInfo> buildInfos = buildInfoResponse.getOptions().get(0)
				.getProductBuildInfoSpaces().get(0).getProductBuildInfos();
		for (ProductBuildInfo info : buildInfos) {
			if (info.getType() == ProductBuildInfoType.DESIGN) {
				design = info;
			} else if (info.getType() == ProductBuildInfoType.IMAGE) {
				image = info;
			}
		}
		// Without a DESIGN entry there is nothing to build, so the retry dialog is shown.
		if (design == null) {
			tryAgainDialog.setVisibility(View.VISIBLE);
			return;
		}

		// No subimages: ActivityStickerBook adds one per picked photo.
		CustomizeProduct customizeProduct = new CustomizeProduct("ID", design.getWidth(), design.getHeight(),
				design.getBackgroundImageUrl(), image, design);
		customizeProduct.getOverlays().add(new CustomizeProductOverlay(design.getOverlayImageUrl()));

		Intent intent = new Intent(this, ActivityImageUpload.class);
		intent.putExtra("product", product.toString());
		intent.putExtra("product_variant", selectedVariant.toString());
		intent.putExtra("customize_product", customizeProduct.toJson().toString());
		// 48059 is the request code matched in onActivityResult.
		startActivityForResult(intent, 48059);
		overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished order chain closes this screen too and passes RESULT_OK back.
		if (requestCode == 48059) {
			// Any other result, such as the user backing out, leaves this screen open.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// An open coming-soon panel is closed by Back before the screen itself.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			// The reverse of the slide used when a screen is opened.
			overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
		}
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View clickedView) {
		// Reuses the shared help panel with this product's texts.
		View helpView = findViewById(AppResources.Id.item_help);
		((TextView) helpView.findViewById(AppResources.Id.textview_help)).setText(getString(AppResources.Strings.help_product_thick_print_1_2));
		((TextView) helpView.findViewById(AppResources.Id.textview_help_bold)).setText(getString(AppResources.Strings.thick_prints_title));
		helpView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View clickedView) {
		// The retry dialog is hidden before the shared OK handling runs.
		if (tryAgainDialog.isShown()) {
			tryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(clickedView);
	}

	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only views are set up here. Loading starts in onResume, so it reruns every time the
		// screen returns.
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_thick_prints);
		setBehindContentView(AppResources.Layout.side_menu);

		tryAgainDialog = findViewById(AppResources.Id.dialog_please_try_again);
		loadingDialog = new LoadingDialog(this);
		squaresLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_choose_size_set_squares);
		usualsLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_choose_size_set_usuals);
		imageLoader = new UrlImageLoader(this);
	}

	/**
	 * Runs on the UI thread through what 5. Currency and country are reread first because fillRow
	 * uses the country code.
	 */
	protected void loadProductVariants() {
		this.currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		this.selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));

		Message msg = new Message();
		// The default is 2, so a JSONException or missing extras show the retry dialog.
		msg.arg1 = 2;
		ArrayList<String> productVariantsStringArray = getIntent().getStringArrayListExtra("product_variants_string_array");
		String productString = getIntent().getStringExtra("product");
		try {
			// Without the product or the variant list the retry dialog is shown.
			if (productString != null && productVariantsStringArray != null) {
				product = new Product(new JSONObject(productString));
				squareVariants = new ArrayList<ProductVariant>();
				usualVariants = new ArrayList<ProductVariant>();
				for (String variantString : productVariantsStringArray) {
					ProductVariant variant = new ProductVariant(new JSONObject(variantString));
					// Each variant goes to exactly one of the two lists.
					if (isSquare(variant)) {
						squareVariants.add(variant);
					} else {
						usualVariants.add(variant);
					}
				}
				msg.arg1 = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The result is posted, not handled directly, so the same handler path fills the rows.
		uiHandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismissed by the next uiHandler message, whichever code it carries.
		loadingDialog.show();

		// Started without extras (product passed by the host app), the product and its variants
		// are loaded into the intent first.
		new Thread(new Runnable() {
			public void run() {
				// Failure posts arg1 2, which shows the retry dialog without parsing the extras.
				startLoadingInformations(getIntent(), new ProductVariantsCallback() {

					@Override
					public void onResult(boolean success) {
						if (success) {
							uiHandler.sendEmptyMessage(5);
						} else {
							Message msg = new Message();
							msg.arg1 = 2;
							uiHandler.sendMessage(msg);
						}
					}
				});
			}
		}).start();
	}
}
