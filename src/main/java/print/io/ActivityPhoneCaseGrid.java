/*
 * Lets the user pick a model or size of the product passed in the intent, then a design option,
 * and hands the resulting customization to the case color/style screen. A background load started
 * in onResume ends in loadProductData, which gathers the distinct options that match optionLabel
 * and posts them to messageHandler; the handler builds one tappable row per option. Tapping a row
 * fetches build info off the UI thread and fills the grid. A grid tap builds a CustomizeProduct
 * and starts the next screen for a result. All view work goes through messageHandler, which uses
 * arg1 and what to choose the step.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.CustomizeProductHolder;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;
import unnamed.PhoneCaseAdapter;

public class ActivityPhoneCaseGrid extends ActivitySideMenu{

	private GridView			phoneCaseGrid;
	private LoadingDialog		loadingDialog;
	private TextView			stepOneText, stepTwoText;
	private PhoneCaseAdapter	optionAdapter;
	/**
	 * Set only by a build info reply (arg1 3) and read by the grid click listener, so the grid
	 * must be filled before its items can be tapped.
	 */
	private ProductBuildInfoResponse	buildInfoResponse;
	/**
	 * The variant tagged on the last tapped row. The grid click listener reads it for the extras
	 * it sends.
	 */
	private ProductVariant		selectedVariant;
	
	private UrlImageLoader		imageLoader;
	/**
	 * The option name that rows are built from. It stays null for a product id that none of the
	 * branches in loadProductData covers, and then no option matches.
	 */
	private String				optionLabel;
	private Product				product								= null;
	private ArrayList<ProductVariant>	productVariants			= null;
	
	/**
	 * The highlighted row, so that the next tap can clear its background.
	 */
	private	View selectedView;
	/**
	 * Counts build info requests, starting at 0. Messages not tied to a tap keep arg2 at 0, so the
	 * handler always accepts them.
	 */
	private int buildInfoRequests;
	private View tryAgainView;

	/**
	 * Handles a tap on an option row. The row is highlighted even when its tag is null, but the
	 * build info request is sent only when the tag holds a variant.
	 */
	OnClickListener	phoneTypeClickListener	= new OnClickListener() {
		public void onClick(View v)
		{
			
			// set selected product variant
			selectedVariant = (ProductVariant) v.getTag();
			
			if(selectedVariant != null){
				// load product build info
				loadingDialog.show();
				// A new request starts on every tap with a non-null variant. Requests are
				// numbered (arg2) so that the handler drops the reply to an earlier tap.
				final int request = ++buildInfoRequests;
				new Thread() {
					@Override
					public void run()
					{
						// arg1 starts at 2 (retry view) and becomes 3 only after the call returns,
						// so any caught failure falls through to the retry view.
						Message msg = new Message();
						msg.arg1 = 2;
						msg.arg2 = request;
						try {
							
							// Runs off the UI thread, so the result is handed back through
							// messageHandler rather than by touching views here. On any of the
							// caught exceptions the message shows the retry view (arg1 2).
							msg.obj = RestClient.getProductBuildInfo(selectedVariant.getSku(), ActivityPhoneCaseGrid.this, getLanguage());
							msg.arg1 = 3;
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						messageHandler.sendMessage(msg);

					};
				}.start();
			}
			
			// Highlighting comes after the request starts, and the previous row is cleared only
			// when it is a different view. A second tap on the same row keeps it highlighted.
			v.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);
			if(selectedView!=null && selectedView != v)
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			selectedView = v;
		}
	};
	
	private Handler	messageHandler	= new Handler() {
		public void handleMessage(android.os.Message msg)
		{
			// Messages that arrive after the activity stops being active are dropped, so views are
			// not touched after it goes away; so is a build info reply to a tap made before the
			// last one.
			if (isActivityActive && (msg.arg2 == 0 || msg.arg2 == buildInfoRequests)) {
				// what 5 is sent from onResume once variants are loaded. It goes to
				// loadProductData, which in turn posts the arg1 1 or arg1 2 message that this same
				// handler processes.
				if (msg.what == 5) {
					loadProductData();
				} else {
					loadingDialog.dismiss();
					switch (msg.arg1) {
						//Build phone design options
						case 1:
							
							LinearLayout photoLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_photos);
							// Blanket rows also show a price, and their container is centered
							// horizontally instead of using its layout default.
							if (product.getId() == Constants.ProductIds.FLEECE_BLANKET || product.getId() == Constants.ProductIds.WOVEN_BLANKET)
							{
								LayoutParams layoutparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								
								layoutparams.gravity = Gravity.CENTER_HORIZONTAL;
								photoLayout.setLayoutParams(layoutparams);
							}
							
							View selectedTypeView = null;
							LayoutInflater inflater = LayoutInflater.from(ActivityPhoneCaseGrid.this);
							// The options come from loadProductData, already free of duplicates
							// and sorted. Rows are added in that order.
							ArrayList<Option> uniqueOptions = (ArrayList<Option>)msg.obj;
							int insertedRows = 0;
							for(int i = 0; i<uniqueOptions.size();i++){
								Option option = uniqueOptions.get(i);
								if(productVariants != null) {
									for(ProductVariant variant : productVariants){
										for(Option opt : variant.getOptions()){
											// Each option gets a row from the first variant, in
											// productVariants order, that carries it under
											// optionLabel. Later variants with the same option are
											// caught by the text check below.
											if(opt.getName().equalsIgnoreCase(optionLabel) && opt.equals(option)){
												//add option to layout
												boolean exists = false;
												// The check compares the text the option would show
												// under the country's measurement code (its cm value
												// when the code is cm and that value is not empty)
												// with each existing row's text. When
												// loadProductData runs again after a later resume,
												// this keeps rows from being added twice.
												for(int j = 0; j<photoLayout.getChildCount();j++){
													TextView tv = (TextView)photoLayout.getChildAt(j).findViewById(AppResources.Id.textview_phone_type);

													String shownValue = "";
													if (selectedCountry.getMeasurementCode().equalsIgnoreCase("cm") && !option.getCmValue().equals(""))
													{
														shownValue = option.getCmValue();
													}
													else
														shownValue = option.getValue();
													
													if(shownValue.equalsIgnoreCase(tv.getText().toString())){
														exists = true;
														break;
													}
												}
												
												if(!exists){
													View newType = inflater.inflate(AppResources.Layout.item_phone_case, null);
													ImageView imageView = (ImageView) newType.findViewById(AppResources.Id.imageview_phone_case);
													imageLoader.display(option.getImageUrl(), imageView, AppResources.Drawable.icon_iphone, 400);
													
													String priceInfo = null;
													
													// Blanket rows show the variant's price formatted to
													// two decimals and passed through currency.format,
													// so a price of 59.5 is formatted from "59.50".
													// Other products show only the option value.
													if (product.getId() != Constants.ProductIds.FLEECE_BLANKET && product.getId() != Constants.ProductIds.WOVEN_BLANKET)
													{
														((TextView)newType.findViewById(AppResources.Id.textview_phone_type)).setText(option.getValue());
													}
													else
													{
														TextView textViewPrice = (TextView)newType.findViewById(AppResources.Id.textview_canvas_wrape_price);
														textViewPrice.setVisibility(View.VISIBLE);
														priceInfo = currency.format(String.format("%.02f",variant.getPriceInfo().getPrice()));
														textViewPrice.setText(priceInfo);
														TextView textViewPhoneType = (TextView)newType.findViewById(AppResources.Id.textview_phone_type);
														
														// The US shows the option's value. Every other
														// country shows its cm value.
														if (selectedCountry.getCode().equalsIgnoreCase("us"))															
															textViewPhoneType.setText(option.getValue());
														else													
															textViewPhoneType.setText(option.getCmValue());
														
														
													}
													
													
													// The tag carries the variant to
													// phoneTypeClickListener, which reads it back with
													// getTag.
													newType.setTag(variant);
													newType.setOnClickListener(phoneTypeClickListener);
													
													photoLayout.addView(newType);
													// The first inserted row becomes the default choice.
													// A row whose variant SKU equals
													// PIO.getProductSkuFromApp() replaces it. For rows
													// A, B and C where B matches, A is chosen first,
													// then B takes over, and C changes nothing.
													if(selectedTypeView == null && insertedRows < 2){
														selectedTypeView = newType;
														insertedRows++;
													}
													if(PIO.getProductSkuFromApp() != null && PIO.getProductSkuFromApp().equalsIgnoreCase(variant.getSku())){
														selectedTypeView = newType;
														insertedRows = 3;
													}
												}
												// Stops scanning this variant's options once one
												// matches, then moves on to the next variant.
												break;
											}
										}
									}
								}
							}
							// Outside step-by-step mode the chosen row is clicked automatically,
							// which starts its build info request at once.
							if(selectedTypeView != null && !PIO.isStepByStep()){
								selectedTypeView.performClick();
							}
							

							break;
						case 3:
							// Fills the grid with one item per build option in the reply.
							buildInfoResponse = (ProductBuildInfoResponse) msg.obj;
							findViewById(AppResources.Id.textview_step_2).setVisibility(View.VISIBLE);
							optionAdapter = new PhoneCaseAdapter(ActivityPhoneCaseGrid.this, buildInfoResponse.getOptions());
							phoneCaseGrid.setAdapter(optionAdapter);
							break;
						case 2:
							tryAgainView.setVisibility(View.VISIBLE);
							break;
					}	
				}
			}
		};
	};


	/**
	 * Must run on the UI thread, since it sets views; it is reached through the what 5 message. It
	 * reads currency and country from shared preferences as JSON, then parses the product from the
	 * intent extra.
	 */
	private void loadProductData()
	{
		currency					= Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry					= Country.fromJsonString(getSharedPreferences().getString("country", ""));
		
		String productString = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productString));
			
			// Uses the entry in productsAll with the same id in place of the intent's copy, when
			// one exists.
			if (productsAll != null)
			for ( int i = 0; i < productsAll.size(); i++)
				if (productsAll.get(i).getId() == product.getId())
				{
					product = productsAll.get(i);
					break;
				}
			
			formatAndSetPriceText(product.getPriceInfo().getFormatedPrice());
			
			// The product id chooses the step texts and the option name used to filter variants.
			// Blanket products also hide the price and overlay buttons and show the info icon.
			if(product.getId() == 57 || product.getId() == Constants.ProductIds.PHONE_CASE || product.getId() == Constants.ProductIds.PHONE_CASE_ALTERNATE){
				stepOneText.setText(getResources().getString(AppResources.Strings.step_1_phone));
				optionLabel = "Phone Model for Case";
			}
			else if(product.getId() == 58){
				stepOneText.setText(getResources().getString(AppResources.Strings.step_1_tablet));
				optionLabel = "Tablet Model for Case";
			} else if (product.getId() == Constants.ProductIds.FLEECE_BLANKET || product.getId() == Constants.ProductIds.WOVEN_BLANKET) {
				stepOneText.setText(getResources().getString(AppResources.Strings.step_1_flece_blanket));
				stepTwoText.setText(getResources().getString(AppResources.Strings.step_2_flece_blanket));
				findViewById(AppResources.Id.textview_price).setVisibility(View.INVISIBLE);
				findViewById(AppResources.Id.overlay_buttons_id).setVisibility(View.GONE);
				findViewById(AppResources.Id.imageview_info).setVisibility(View.VISIBLE);
				optionLabel = "Blanket Size";
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// product variants
		Message msg = new Message();
		ArrayList<String> productsVariantsStringArray = getIntent().getStringArrayListExtra(
				"product_variants_string_array");
		// Options are kept only once, as judged by Option.equals, and then sorted by Option's own
		// ordering. A variant string that fails to parse is skipped, and the others are still
		// used.
		ArrayList<Option> uniqueOptions = new ArrayList<Option>();
		if (productsVariantsStringArray != null) {
			productVariants = new ArrayList<ProductVariant>();
			for (String productVariantString : productsVariantsStringArray) {
				try {
					ProductVariant pv = new ProductVariant(new JSONObject(productVariantString));
					productVariants.add(pv);
					for(Option option : pv.getOptions())
						if(option.getName().equalsIgnoreCase(optionLabel))
							if(!uniqueOptions.contains(option)){
								uniqueOptions.add(option);
							}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			Collections.sort(uniqueOptions);
			msg.obj = uniqueOptions;
			msg.arg1 = 1;
		} else {// no variants: show the retry dialog
			msg.arg1 = 2;
		}	
		messageHandler.sendMessage(msg);
	}
	
	/**
	 * A RESULT_OK from the color/style screen also finishes this screen with RESULT_OK, passing
	 * success back to whatever started it. Any other result leaves the user here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// request code of the case color/style screen
		if (requestCode == 48059)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the coming soon panel when it is showing. Only otherwise does it
		// leave, with a slide animation.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
			overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
		}
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	public void onClickFeatureProducts(View v)

	{
		Intent intent = new Intent(ActivityPhoneCaseGrid.this, ActivityFeaturedProducts.class);
		startActivity(intent);
	}
	
	@Override
	public void onClickHelp(View v)
	{
		TextView textViewHelp = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		TextView textViewHelpTitle = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help_bold);
		
		// The canvas text is the default, and product ids 57 and 58 and the blanket ids replace
		// it. The help panel is shown even when product is still null.
		if(textViewHelp != null && product != null)
		{
			textViewHelp.setText(getString(AppResources.Strings.help_text_canvas_select_photos));
			textViewHelpTitle.setText(getString(AppResources.Strings.canvas_title));
			
			int productId = product.getId();
			if(productId == Constants.ProductIds.WOVEN_BLANKET)
			{
				textViewHelp.setText(getString(AppResources.Strings.help_product_woven_blanket_1_2));
				textViewHelpTitle.setText(getString(AppResources.Strings.woven_blanket_title));
			}
			else if (productId == 58)
			{
				textViewHelp.setText(getString(AppResources.Strings.help_product_tablet_cases_1_2));
				textViewHelpTitle.setText(getString(AppResources.Strings.tablet_case_title));
			}
			else if (productId == 57)
			{
				textViewHelp.setText(getString(AppResources.Strings.help_product_phone_case_1_2));
				textViewHelpTitle.setText(getString(AppResources.Strings.phone_case_title));
			}
			else if (productId == Constants.ProductIds.FLEECE_BLANKET)
			{
				textViewHelp.setText(getString(AppResources.Strings.help_product_fleece_blanket_1_2));
				textViewHelpTitle.setText(getString(AppResources.Strings.fleece_blanket_title));
			}
		}
		findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View view)
	{
		// The retry view is hidden before the inherited handling runs.
		if(tryAgainView.isShown())
			tryAgainView.setVisibility(View.GONE);
		super.onClickOk(view);
	}
	
	@Override
	public void onClickShoppingCart(View v)
	{
		Intent intent = new Intent(ActivityPhoneCaseGrid.this, ActivityShoppingCart.class);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_phone_case_grid);
		setBehindContentView(AppResources.Layout.side_menu);
		
		tryAgainView = findViewById(AppResources.Id.dialog_please_try_again);
		loadingDialog = new LoadingDialog(ActivityPhoneCaseGrid.this);
		// The dialog stays up until the handler dismisses it on its first message.
		loadingDialog.show();
		
		textViewPrice = (TextView)findViewById(AppResources.Id.textview_price);
		stepOneText = (TextView) findViewById(AppResources.Id.textview_step_1);
		stepTwoText = (TextView) findViewById(AppResources.Id.textview_step_2);
		
		imageLoader = new UrlImageLoader(ActivityPhoneCaseGrid.this);
		findViewById(AppResources.Id.layout_help).setVisibility(View.GONE);		
		phoneCaseGrid = (GridView) findViewById(AppResources.Id.gridview_phone_case);
		phoneCaseGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The DESIGN and IMAGE infos always come from the first option's first build
				// space, whichever item is tapped. When several infos have one type, the last one
				// wins.
				ArrayList<ProductBuildInfo> productBuildInfos =   buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
				
				ProductBuildInfo buildInfo = null;
				ProductBuildInfo imageBuildInfo = null;
				for (int i = 0; i < productBuildInfos.size(); i++) {
					ProductBuildInfo productBuildInfo = productBuildInfos.get(i);
					if (productBuildInfo.getType() == ProductBuildInfoType.DESIGN) {
						buildInfo = productBuildInfo;
					} else if (productBuildInfo.getType() == ProductBuildInfoType.IMAGE) {
						imageBuildInfo = productBuildInfo;
					}
				}
				
				
				// Nothing happens when no DESIGN info exists.
				if (buildInfo != null) {
					CustomizeProduct customizeProduct = new CustomizeProduct("ID", buildInfo.getWidth(), buildInfo.getHeight(), buildInfo.getBackgroundImageUrl(), imageBuildInfo, buildInfo);

					ArrayList<CustomizeProductSubimage> subimages = customizeProduct.getSubimages();
					
					
					ProductBuildOption buildOption = buildInfoResponse.getOptions().get(position);
					ArrayList<ProductBuildInfo> infos = buildOption.getProductBuildInfoSpaces().get(0).getProductBuildInfos();
					for(int i = 0; i<infos.size();i++){
						// Each non-DESIGN info of the tapped option adds a subimage from its x1,
						// y1, x2 and y2 corners.
						if(!infos.get(i).getType().equals(ProductBuildInfoType.DESIGN))
							subimages.add(new CustomizeProductSubimage(infos.get(i).getX1(), 
									infos.get(i).getY1(), 
									infos.get(i).getX2(), 
									infos.get(i).getY2()));
					}
					ArrayList<CustomizeProductOverlay> overlays = customizeProduct.getOverlays();
					overlays.add(new CustomizeProductOverlay(buildInfo.getOverlayImageUrl()));

					Intent intent = new Intent(ActivityPhoneCaseGrid.this, ActivityCaseColorStyle.class);
					
					
					// The customization is stored in the shared holder and also sent as JSON in
					// the intent.
					CustomizeProductHolder.customizeProduct = customizeProduct;
					
					intent.putExtra("product", product.toString());
					intent.putExtra("product_variant", selectedVariant.toString());		
					intent.putExtra("customize_product", customizeProduct.toJson().toString());
					Log.i("CaseGridDebug","selectedProductVariant:" + selectedVariant.toString());
					
					// Only blanket products pass the selected variant's price and the currency
					// code.
					if (product.getId() == Constants.ProductIds.FLEECE_BLANKET || product.getId() == Constants.ProductIds.WOVEN_BLANKET)
					{
						intent.putExtra("selected_canvas_price", selectedVariant.getPriceInfo().getPrice());
						intent.putExtra("selected_canvas_price_currency_code",currency.getCode());
					}
					// 48059 is the request code that onActivityResult checks.
					startActivityForResult(intent, 48059);
					overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
				}
				
			}
		});
	}
	
	/**
	 * Runs on every resume, so the load is repeated each time the screen returns. Only a
	 * successful load posts what 5, and the handler drops it if the activity is no longer active.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				startLoadingInformations(getIntent(), new ProductVariantsCallback() {
					@Override
					public void onResult(boolean isVaraiantsLoaded)
					{
						if (isVaraiantsLoaded)
							messageHandler.sendEmptyMessage(5);
					}
				});
			};
		}).start();
	}	
}
