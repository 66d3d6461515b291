/*
 * Lets the user pick an acrylic block variant from two horizontal rows, one for 3/4 inch thick
 * blocks and one for 1 inch blocks, and then opens the grid layout chooser for that variant. On
 * each resume, a background thread loads data and reports back through uiHandler. Message 5 makes
 * loadProductVariants read the product and variant JSON from the intent, split the variants by
 * thickness and post arg1 1. The handler then fills both rows with cards. A tapped card's variant
 * is passed to ActivityChooseGridLayout, and an OK result from it closes this screen as well.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;

import unnamed.AppResources;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

public class ActivityAcrylicBlocksGrid extends ActivitySideMenu {

	private LinearLayout firstScrollLayout, secondScrollLayout;
	/**
	 * Filled only by loadProductVariants, from the "Acrylic Block Thickness" option; variants with
	 * any other thickness value, or with no such option, appear in neither list.
	 */
	private ArrayList<ProductVariant> threeQuarterInchVariants, oneInchVariants;
	/**
	 * Set from the tag of the tapped card, just before openGridLayoutChooser reads it.
	 */
	private ProductVariant selectedProductVariant;
	private View tryAgainDialog;
	private LoadingDialog loadingDialog;
	/**
	 * Stays null if the "product" extra fails to parse, and openGridLayoutChooser dereferences it.
	 */
	private Product product = null;
	private UrlImageLoader imageLoader;
	private OnClickListener firstScrollClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Marks the tapped card blue. Cards tapped earlier keep their background until the
			// rows are rebuilt.
			view.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);
			// The tag is the ProductVariant that the handler attached when it built this card.
			selectedProductVariant = (ProductVariant) view.getTag();
			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedProductVariant.toString());

			openGridLayoutChooser();
		}
	};
	private OnClickListener secondScrollClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			view.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);
			selectedProductVariant = (ProductVariant) view.getTag();

			Log.i("ActivityThrowPillowGrid", "selectedProductVariant:" + selectedProductVariant.toString());

			openGridLayoutChooser();
		}
	};

	/**
	 * Returns the first option whose name is "Block Size", ignoring case, or null if the variant
	 * has none. The handler skips any variant that returns null, so such a variant gets no card.
	 */
	public Option findBlockSizeOption(ProductVariant pv) {
		Option option=null;
		for (Option op : pv.getOptions()) {
			if(op.getName().equalsIgnoreCase("Block Size")){
				option = op;
				break;
			}
		}
		return option;
	}

	/**
	 * Forwards the product and variant as strings, plus the variant's price and the current
	 * currency code. Uses request code 48059 so that onActivityResult can recognise the reply.
	 * Requires product and selectedProductVariant to be set.
	 */
	public void openGridLayoutChooser() {
		Intent intent = new Intent(this, ActivityChooseGridLayout.class);
		intent.putExtra("product", product.toString());
		intent.putExtra("product_variant", selectedProductVariant.toString());
		intent.putExtra("selected_canvas_price", selectedProductVariant.getPriceInfo().getPrice());
		intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
		startActivityForResult(intent, 48059);
		overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
	}

	// what == 5 reloads the variants; otherwise arg1 == 1 fills both lists and arg1 == 2 shows the retry dialog
	private Handler uiHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			// Stops before touching the views, so a message that arrives after the activity went
			// inactive changes nothing.
			if (!isActivityActive) {
				return;
			}

			// Every message ends the loading spinner, whether it leads to a reload, a filled grid
			// or the retry dialog.
			loadingDialog.dismiss();
			if (msg.what == 5) {
				loadProductVariants();
			} else {
				switch (msg.arg1) {
				case 1:
					LayoutInflater li = getLayoutInflater();
					// Both rows are cleared first, because each resume loads again and would
					// otherwise add a second set of cards.
					firstScrollLayout.removeAllViews();
					secondScrollLayout.removeAllViews();
					Option firstOption = null;
					for (int i = 0; i < threeQuarterInchVariants.size(); i++) {
						firstOption = findBlockSizeOption(threeQuarterInchVariants.get(i));
						if(firstOption == null) continue;
						View view = li.inflate(AppResources.Layout.grid_item_throw_pillow, null);

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// LinearLayout margins are given in pixels, so the gaps between cards vary
						// in dp across screen densities.
						llp.leftMargin = 10;
						llp.rightMargin = 10;
						llp.topMargin = 5;
						llp.bottomMargin = 5;
						view.setLayoutParams(llp);

						ImageView imageView = (ImageView) view.findViewById(AppResources.Id.imageview_pillow);
						TextView textViewPillowSize = (TextView) view.findViewById(AppResources.Id.textview_pillow_size);
						TextView textViewPillowPrice = (TextView) view.findViewById(AppResources.Id.textview_pillow_price);

						imageView.setTag(view.findViewById(AppResources.Id.progress));

						imageLoader.display(firstOption.getImageUrl(), imageView, AppResources.Drawable.placeholder_flag_new, 400);

						// For a country code of "US" in any case, or when the cm value is empty,
						// the size label uses the option's plain value. For any other country with
						// a non-empty cm value, it uses the cm value instead.
						if (selectedCountry.getCode().equalsIgnoreCase("us") || firstOption.getCmValue().equals("")) {
							textViewPillowSize.setText(firstOption.getValue());
						} else {
							textViewPillowSize.setText(firstOption.getCmValue());
						}

						textViewPillowPrice.setText(threeQuarterInchVariants.get(i).getPriceInfo().getFormattedPrice());

						// Stores the variant on the card so the click listener can get it back
						// with getTag.
						view.setTag(threeQuarterInchVariants.get(i));
						view.setOnClickListener(firstScrollClickListener);
						firstScrollLayout.addView(view);
					}
					// Repeats the loop above for the 1 inch list, with the second row and its own
					// listener as the target.
					for (int i = 0; i < oneInchVariants.size(); i++) {
						firstOption = findBlockSizeOption(oneInchVariants.get(i));
						if(firstOption == null) continue;
						View view = li.inflate(AppResources.Layout.grid_item_throw_pillow, null);

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						llp.leftMargin = 10;
						llp.rightMargin = 10;
						llp.topMargin = 5;
						llp.bottomMargin = 5;
						view.setLayoutParams(llp);

						ImageView imageView = (ImageView) view.findViewById(AppResources.Id.imageview_pillow);
						TextView textViewPillowSize = (TextView) view.findViewById(AppResources.Id.textview_pillow_size);
						TextView textViewPillowPrice = (TextView) view.findViewById(AppResources.Id.textview_pillow_price);

						imageView.setTag(view.findViewById(AppResources.Id.progress));

						imageLoader.display(firstOption.getImageUrl(), imageView, AppResources.Drawable.placeholder_flag_new, 400);

						if (selectedCountry.getCode().equalsIgnoreCase("us") || firstOption.getCmValue().equals("")) {
							textViewPillowSize.setText(firstOption.getValue());
						} else {
							textViewPillowSize.setText(firstOption.getCmValue());
						}

						textViewPillowPrice.setText(oneInchVariants.get(i).getPriceInfo().getFormattedPrice());

						view.setTag(oneInchVariants.get(i));
						view.setOnClickListener(secondScrollClickListener);
						secondScrollLayout.addView(view);
					}

					break;

				case 2:
					tryAgainDialog.setVisibility(View.VISIBLE);
					break;
				}
			}
		};
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK from the grid layout chooser is handled. This activity then reports OK to its
		// own caller and finishes; any other result leaves it open.
		if (requestCode == 48059) {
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
		// Back first closes the coming-soon overlay if it is visible. Otherwise it leaves with the
		// reverse of the slide used in openGridLayoutChooser.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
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
		// Both text views come from inside item_help, and only the first is checked for null
		// before both are set.
		TextView textViewHelp = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		TextView textViewHelpBold = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help_bold);
		if (textViewHelp != null) {
			textViewHelp.setText(getString(AppResources.Strings.pop_up_acrylic_block_1));
			textViewHelpBold.setText(getString(AppResources.Strings.acrylic_block_title));
		}
		findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View clickedView) {
		// Hides the retry dialog, if it is showing, before the shared OK handling runs.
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
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_acrylic_blocks_scroll_views);
		setBehindContentView(AppResources.Layout.side_menu);

		tryAgainDialog = findViewById(AppResources.Id.dialog_please_try_again);
		loadingDialog = new LoadingDialog(this);
		firstScrollLayout = (LinearLayout) findViewById(AppResources.Id.linear_layout_first_scroll);
		secondScrollLayout = (LinearLayout) findViewById(AppResources.Id.linear_layout_second_scroll);

		// No data is loaded here. Loading starts in onResume, after the loading dialog exists.
		findViewById(AppResources.Id.layout_help).setVisibility(View.GONE);
		
		imageLoader = new UrlImageLoader(this);
	}

	protected void loadProductVariants() {
		findViewById(AppResources.Id.textview_price).setVisibility(View.INVISIBLE);
		findViewById(AppResources.Id.overlay_buttons_id).setVisibility(View.GONE);

		// The info icon appears only when the PIO help flag is on.
		if (PIO.isShowHelp()) {
			findViewById(AppResources.Id.imageview_info).setVisibility(View.VISIBLE);
		}

		// Currency and country come back from JSON strings kept in shared preferences under
		// "currency" and "country".
		this.currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		this.selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
		String productString = getIntent().getStringExtra("product");
		
		// Labels are swapped for non-US countries only, in line with the metric size labels the
		// handler shows.
		if ( !selectedCountry.getCode().equalsIgnoreCase("us") ) {
			((TextView) findViewById(AppResources.Id.textview_zipper)).setText(AppResources.Strings.thick_blocks_3_4_not_usa);
			((TextView) findViewById(AppResources.Id.textview_zipper1)).setText(AppResources.Strings.thick_blocks_1_not_usa);
		}

		try {
			// The product parsed from the intent is replaced by the entry in productsAll with the
			// same id, if one exists. If none matches, the parsed copy is kept.
			this.product = new Product(new JSONObject(productString));
			
			if (productsAll != null) {
				for (int i = 0; i < productsAll.size(); i++) {
					if (productsAll.get(i).getId() == this.product.getId()) {
						this.product = productsAll.get(i);
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A fresh Message has what 0, so the handler goes on to the arg1 switch instead of
		// reloading.
		Message msg = new Message();		
		ArrayList<String> productVariantsStringArray = getIntent().getStringArrayListExtra("product_variants_string_array");
		if (productVariantsStringArray != null) {	
			oneInchVariants = new ArrayList<ProductVariant>();
			threeQuarterInchVariants = new ArrayList<ProductVariant>();
						
			for (String productVariantString : productVariantsStringArray){
				try{
					// A variant string that fails to parse is logged and skipped, and the
					// remaining strings are still handled.
					ProductVariant variant = new ProductVariant(new JSONObject(productVariantString));
					for(Option op : variant.getOptions()) {
						if(op.getName().equalsIgnoreCase("Acrylic Block Thickness")){
							if(op.getValue().equalsIgnoreCase("3/4 inch")){
								threeQuarterInchVariants.add(variant);
							}else if(op.getValue().equalsIgnoreCase("1 inch")){
								oneInchVariants.add(variant);
							}
							
							// Only the first thickness option of a variant is looked at.
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			msg.arg1 = 1;			
		} else {
			// Without the variant extra there is nothing to show, so the handler opens the retry
			// dialog.
			msg.arg1 = 2;
		}
		// Called from handleMessage, this runs on the handler's thread and posts back to the same
		// handler.
		uiHandler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The dialog stays up until the handler gets a message: 5 when the loading went through,
		// arg1 2 (the retry dialog) when it failed.
		loadingDialog.show();

		// The load runs off the main thread, and its callback only posts messages, so all view
		// work happens in uiHandler. Each resume starts a new load, including a return from the
		// chooser that did not end with OK.
		new Thread(new Runnable() {
			public void run() {
				startLoadingInformations(getIntent(), new ProductVariantsCallback() {

					@Override
					public void onResult(boolean hasNewFeaturedProducts) {
						if (hasNewFeaturedProducts) {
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
