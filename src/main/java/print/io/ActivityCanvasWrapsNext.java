/*
 * Shows the third purchase step for canvas wraps and framed prints: the user picks a wrap type or
 * frame color, then a layout, and the choice goes to the image upload screen. onCreate reads the
 * product and the chosen shape and size from the intent. Each onResume parses the product variants
 * and the price on a worker thread and posts to the handler, which builds one tile per variant
 * that matches both shape and size. Tapping a tile fetches that variant's build info on another
 * thread; the handler fills the layout grid from it, and picking a grid item builds a
 * CustomizeProduct and starts the upload for a result. Worker threads only post Messages, and the
 * handler touches the views, keyed by arg1 and, for build info replies, by the request number in
 * arg2.
 */
package print.io;

import android.annotation.SuppressLint;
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
import android.widget.FrameLayout;
import android.widget.GridView;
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
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;
import unnamed.PhoneCaseAdapter;

/***************************************************
 * Product Buy (Step 3)
 * Canvas Wraps Type selection
 ****************************************************/

public class ActivityCanvasWrapsNext extends ActivitySideMenu {

	/**
	 * Variants passed in the intent as JSON strings, rebuilt on each onResume by the worker thread
	 * and read by the handler when it lays out the tiles; stays null when the intent carries no
	 * list.
	 */
	private ArrayList<ProductVariant> productVariants				= null;
	private View tryAgainDialog;
	/**
	 * Reply for the tapped variant, set in handler case 3 and read by the grid's item click; the
	 * grid only gets items once this is set.
	 */
	private ProductBuildInfoResponse buildInfoResponse;
	private GridView caseGrid;
	private PhoneCaseAdapter gridAdapter;
	private UrlImageLoader imageLoader;
	/**
	 * Variant of the last tapped tile; once it is non-null the handler no longer auto-picks a tile
	 * on later resumes.
	 */
	private ProductVariant selectedVariant;
	private LoadingDialog progressDialog;
	/**
	 * Shape and size chosen in earlier steps, parsed from intent extras in onCreate; a variant is
	 * shown only if it has options equal to both, by name and value, ignoring case.
	 */
	private Option selectedShape;
	private Option selectedSize;
	/**
	 * Tile currently highlighted, so the next tap can clear its background.
	 */
	private View selectedView;
	private Product product 										= null;
	private TextView step1Text;
	private TextView step2Text;
	/**
	 * Price text written by the onResume worker thread before it posts arg1 1, then read in
	 * handler case 1.
	 */
	private String formattedPrice;
	/**
	 * Option name that holds the wrap type or frame color: "Frame Color" for product id 41,
	 * otherwise "Wrap Type".
	 */
	private String optionTypeName;
	/**
	 * Only tile taps increment this, and the handler compares each build info reply's arg2 against
	 * it.
	 */
	private int buildInfoRequests;
	
	/**
	 * Tile tap: takes the variant stored in the tile's tag, fetches its build info off the main
	 * thread, and moves the highlight to this tile.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			selectedVariant = (ProductVariant) v.getTag();
			Log.i("ActivityCanvasWrapsNext", "" + "\n----------SelectedProductVariant: " + selectedVariant.toString());
			
			if(selectedVariant != null) {
				progressDialog.show();
				// Requests are numbered so that the handler drops the reply to an earlier tap.
				final int request = ++buildInfoRequests;
				
				new Thread() {
					
					@Override
					public void run() {
					
						// arg1 starts at 4, the failure case, and becomes 3 only when the request
						// returns without throwing; any of the three caught exceptions leaves 4,
						// so the handler shows the try-again dialog.
						Message message = new Message();
						message.arg1 = 4;
						message.arg2 = request;
						
						try {

							message.obj = RestClient.getProductBuildInfo(selectedVariant.getSku(), ActivityCanvasWrapsNext.this, getLanguage());
							message.arg1 = 3;
						
						} catch (ClientProtocolException e) {
							
							e.printStackTrace();
						} catch (IOException e) {
							
							e.printStackTrace();
						} catch (JSONException e) {
							
							e.printStackTrace();
						}
						
						// Always posted, success or not, so the handler dismisses the progress
						// dialog shown before this thread started (at the reply to the last tap).
						handler.sendMessage(message);
					}
					
				}.start();
			}
			
			// The previous tile is cleared unless it is the tile just tapped, which keeps its
			// highlight.
			v.setBackgroundResource(AppResources.Drawable.bg_blue_phone_type);
			if(selectedView != null && selectedView != v)
				selectedView.setBackgroundColor(Color.TRANSPARENT);
			
			selectedView = v;
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 48059 is the request code used when starting the image upload; RESULT_OK from it is
		// passed back and closes this step too. A cancelled upload leaves this screen open; other
		// request codes go to the parent.
		if(requestCode == 48059) {
			
			if(resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onBackPressed() {
	
		// Back first closes the coming-soon panel if it is showing; only when it is hidden does
		// the activity close, with the slide-out animation.
		if(findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE)
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		else {
			super.onBackPressed();
			overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
		}
	}

	public void onClickBack(View v) {
		
		onBackPressed();
	}
	
	public void onClickFeatureProducts(View v) {

		startActivity(new Intent(ActivityCanvasWrapsNext.this, ActivityFeaturedProducts.class));
	}
	
	@Override
	public void onClickHelp(View v) {
		
		TextView productDescription = (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		TextView productTitle		= (TextView) findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.textview_help_bold);
		
		// Texts are set only when the help text view exists, but the panel is made visible either
		// way; the canvas text is the default and product id 41 replaces it with the framed-prints
		// text.
		if(productDescription != null) {

			productDescription.setText(getString(AppResources.Strings.help_text_canvas_choose_options_2));
			productTitle.setText(getString(AppResources.Strings.canvas_title));
			
			switch(product.getId()) {
				
				case 41:
				
					productDescription.setText(getString(AppResources.Strings.help_product_frame_print_3_4));
					productTitle.setText(getString(AppResources.Strings.framed_prints_title));
				
				break;

				default:
				break;
			}
		}
		findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClickOk(View v) {
		
		// Hides the try-again dialog shown for arg1 2 or 4 before the parent handles the click.
		if(tryAgainDialog.isShown())
			tryAgainDialog.setVisibility(View.GONE);
		
		super.onClickOk(v);
	}
	
	@Override
	public void onClickShoppingCart(View v) {
		
		startActivity(new Intent(ActivityCanvasWrapsNext.this, ActivityShoppingCart.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layout.activity_phone_case_grid);
		setBehindContentView(AppResources.Layout.side_menu);
		
		tryAgainDialog = findViewById(AppResources.Id.dialog_please_try_again);
		// Shown here and dismissed by the handler at the first message the onResume worker posts.
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		
		textViewPrice = (TextView) findViewById(AppResources.Id.textview_price);
		step1Text = (TextView) findViewById(AppResources.Id.textview_step_1);
		step2Text = (TextView) findViewById(AppResources.Id.textview_step_2);
		
		findViewById(AppResources.Id.layout_help).setVisibility(View.GONE);
		
		// The product arrives as a JSON string in the "product" extra; if it fails to parse,
		// product stays null.
		String productJsonString = getIntent().getStringExtra("product");
		try {
			product = new Product(new JSONObject(productJsonString));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		if(product.getId() == 41) {
			
			step1Text.setText(getResources().getString(AppResources.Strings.step_3_framed_prints));
			optionTypeName = "Frame Color";
		} else {
			
			step1Text.setText(getResources().getString(AppResources.Strings.step_3_canvas_wraps));
			optionTypeName = "Wrap Type";
		}
		step2Text.setText(getResources().getString(AppResources.Strings.step_4_canvas_wraps));
		
		imageLoader = new UrlImageLoader(this);
		
		caseGrid = (GridView) findViewById(AppResources.Id.gridview_phone_case);
		
		String selectedCanvasType = getIntent().getStringExtra("selected_canvas_shape");
		
		try {
			
			selectedShape = new Option(new JSONObject(selectedCanvasType));
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		String selectedCanvasSize = getIntent().getStringExtra("selected_canvas_size");
		
		try {
			selectedSize = new Option(new JSONObject(selectedCanvasSize));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		Log.i("ActivityCanvasWrapsNext", "" + "\n----------Selected shape: " + selectedShape.toString());
		Log.i("ActivityCanvasWrapsNext", "" + "\n----------Selected size: " + selectedSize.toString());
		
		// Grid item click: the design and background build infos come from the first option's
		// first space, while the subimages come from the option at the clicked position.
		caseGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				ProductBuildInfo designBuildInfo = null;
				ProductBuildInfo backgroundBuildInfo = null;
				ArrayList<ProductBuildInfo> productBuildInfos = buildInfoResponse.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
			
				// If several entries share a type, the last one wins.
				for(int i = 0; i < productBuildInfos.size(); i ++) {
					
					if(productBuildInfos.get(i).getType() == ProductBuildInfo.ProductBuildInfoType.DESIGN)
						designBuildInfo = productBuildInfos.get(i);
					else if(productBuildInfos.get(i).getType() == ProductBuildInfo.ProductBuildInfoType.IMAGE)
						backgroundBuildInfo = productBuildInfos.get(i);
				}
				
				// Without a DESIGN entry the click does nothing.
				if(designBuildInfo != null) {
				
					CustomizeProduct customizeObject = new CustomizeProduct("ID", designBuildInfo.getWidth(), designBuildInfo.getHeight(), designBuildInfo.getBackgroundImageUrl(), backgroundBuildInfo, designBuildInfo);
					
					ArrayList<CustomizeProductSubimage> subImages = customizeObject.getSubimages();
					
					ArrayList<ProductBuildInfo> designBuildInfoSubImages = buildInfoResponse.getOptions().get(position).getProductBuildInfoSpaces().get(0).getProductBuildInfos();
					
					// Every entry of the clicked option that is not DESIGN becomes a subimage
					// rectangle from its x1,y1 to x2,y2.
					for(int i= 0; i < designBuildInfoSubImages.size(); i++) {
						
						if(!designBuildInfoSubImages.get(i).getType().equals(ProductBuildInfo.ProductBuildInfoType.DESIGN))
							subImages.add(new CustomizeProductSubimage(designBuildInfoSubImages.get(i).getX1(), designBuildInfoSubImages.get(i).getY1(), designBuildInfoSubImages.get(i).getX2(), designBuildInfoSubImages.get(i).getY2()));
					}
					
					ArrayList<CustomizeProductOverlay> overlays = customizeObject.getOverlays();
					overlays.add(new CustomizeProductOverlay(designBuildInfo.getOverlayImageUrl()));
					
					Intent imageUploadIntent = new Intent(ActivityCanvasWrapsNext.this, ActivityImageUpload.class);
					
					//default when no wrap or frame color applies
					int selectedColor = -2;
					
					//for canvas wraps
					if(product.getId() == 43 || product.getId() == Constants.ProductIds.CANVAS_WRAP || product.getId() == Constants.ProductIds.CANVAS_WRAP_ALTERNATE) {
						
						// The color comes from the first variant option named by optionTypeName:
						// "Black Wrap" gives black, "White Wrap" gives white, and any other value
						// keeps -2.
						for(int i = 0; i < selectedVariant.getOptions().size(); i++) {
							
							if(selectedVariant.getOptions().get(i).getName().equalsIgnoreCase(optionTypeName)) {
								
								if(selectedVariant.getOptions().get(i).getValue().equalsIgnoreCase("Black Wrap"))
									selectedColor = Color.BLACK;
								else if(selectedVariant.getOptions().get(i).getValue().equalsIgnoreCase("White Wrap"))
									selectedColor = Color.WHITE;
								
								break;
							}
						}
					}
					//for framed prints
					else if(product.getId() == 41)
						selectedColor = Color.WHITE;
					
					// The product, variant and customization travel as JSON strings; request code
					// 48059 routes the upload's result back to onActivityResult.
					imageUploadIntent.putExtra("selected_color", selectedColor);
					imageUploadIntent.putExtra("selected_color_type", -1);
					imageUploadIntent.putExtra("product", product.toString());
					imageUploadIntent.putExtra("product_variant", selectedVariant.toString());
					imageUploadIntent.putExtra("customize_product", customizeObject.toJson().toString());
					
					startActivityForResult(imageUploadIntent, 48059);
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		
		// Currency and country are reread from the preferences on every resume, so a newly saved
		// choice is picked up when the screen returns.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
	
		new Thread() {
			
			@Override
			public void run() {
				
				Message message = new Message();
				
				try {

					// The product is parsed again from the intent, this time on the worker thread.
					String productJsonString = getIntent().getStringExtra("product");
					product = new Product(new JSONObject(productJsonString));
					
					ArrayList<String> productVariantsString = getIntent().getStringArrayListExtra("product_variants_string_array");
					
					// arg1 is 1 when the intent carries a variant list and 2, the try-again case,
					// when it does not; a variant string that fails to parse is skipped and the
					// rest are kept.
					if(productVariantsString != null) {
						
						productVariants = new ArrayList<ProductVariant>();
						
						for(String string : productVariantsString) {
							
							try {

								ProductVariant productVariant = new ProductVariant(new JSONObject(string));
								productVariants.add(productVariant);
							} catch (JSONException e) {
								
								e.printStackTrace();
							}
						}
						
						message.arg1 = 1;
					} else
						message.arg1 = 2;
					
					//updating product object
					product = new Product(new JSONObject(productJsonString));
					
					// When the inherited productsAll list holds a product with the same id, that
					// instance replaces the one parsed from the intent.
					if(productsAll != null) {
						
						for(int i = 0; i < productsAll.size(); i ++) {
							
							if(productsAll.get(i).getId() == product.getId()) {
								
								product = productsAll.get(i);
								break;
							}
						}
					}
				} catch (JSONException e) {
					
					// A parse failure posts at once and skips the price; if the first parse
					// failed, arg1 is still 0, which matches no case, so the handler only
					// dismisses the progress dialog.
					e.printStackTrace();
					handler.sendMessage(message);
					return;
				}
				
				String originalCurrency = getIntent().getStringExtra("selected_canvas_price_currency_code");
				
				try {
					
					// Converts only when the price currency differs from the user's currency; the
					// price is sent as a two-decimal string with a point, for example 49.5 becomes
					// "49.50". A failed conversion shows the try-again dialog (arg1 2), not the
					// unconverted amount.
					if(originalCurrency != null && !originalCurrency.equalsIgnoreCase(currency.getCode())) {
						formattedPrice = String.format(Locale.US, "%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.0));
						ConvertedCurrency convertedCurrency = RestClient.convertCurrency(originalCurrency, currency.getCode(), formattedPrice, ActivityCanvasWrapsNext.this);
						formattedPrice = String.format("%.02f", convertedCurrency.getPrice());
					}
					else
						formattedPrice = String.format("%.02f", getIntent().getDoubleExtra("selected_canvas_price", 0.0));
				}catch (ClientProtocolException e) {
					
					e.printStackTrace();
					message.arg1 = 2;
				} catch (IOException e) {
					
					e.printStackTrace();
					message.arg1 = 2;
				} catch (JSONException e) {
					
					e.printStackTrace();
					message.arg1 = 2;
				}
				
				// Posted with arg2 left at 0, which the handler accepts whatever the tap counter
				// is.
				handler.sendMessage(message);
			}
			
		}.start();
		
		super.onResume();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			// Messages that arrive after the activity is inactive are dropped, so views are not
			// touched then.
			// A build info reply (arg2) to a tap made before the last one is dropped.
			if(isActivityActive && (msg.arg2 == 0 || msg.arg2 == buildInfoRequests)) {
				// Dismissed for every accepted message, whichever case follows.
				progressDialog.dismiss();
				
				switch(msg.arg1) {
				
					case 1:
	
						// currency.format receives the two-decimal string set by the worker
						// thread.
						formatAndSetPriceText(currency.format(formattedPrice));
						
						LinearLayout optionsLayout = (LinearLayout) findViewById(AppResources.Id.linearlayout_photos);
						FrameLayout.LayoutParams mLayoutParams;
						// Product ids 41 and 43 get the tile row centered at wrap-content size.
						if(product.getId() == 41 || product.getId() == 43) {
							
							mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
							optionsLayout.setLayoutParams(mLayoutParams);
						}
						
						// Each resume rebuilds the tiles, so the old ones are removed first to
						// avoid duplicates.
						optionsLayout.removeAllViews();
						
						LayoutInflater inflater = LayoutInflater.from(ActivityCanvasWrapsNext.this);
						
						int colorsCounter = 0;
						
						View viewToClick = null;
						if(productVariants != null) {
							
							for(ProductVariant productVariant : productVariants) {

								boolean sizeFound = false;
								boolean shapeFound = false;
								Option colorOption = null;
								
								// Each option is checked against size first, then shape, then the
								// color name; because of the else chain one option counts for only
								// one of the three.
								for(Option option : productVariant.getOptions()) {
									
									//check size
									if(option.getName().equalsIgnoreCase(selectedSize.getName()) && option.getValue().equalsIgnoreCase(selectedSize.getValue()))
										sizeFound = true;
									//check shape
									else if(option.getName().equalsIgnoreCase(selectedShape.getName()) && option.getValue().equalsIgnoreCase(selectedShape.getValue()))
										shapeFound = true;
									else
										if(option.getName().equalsIgnoreCase(optionTypeName))
											colorOption = option;
								}
								
								// A variant needs a matching size, a matching shape and a color
								// option to get a tile.
								if(colorOption == null || !shapeFound || !sizeFound)
									continue;
								
								View caseView = inflater.inflate(AppResources.Layout.item_canvas_wrape_color, null);
								
								//initialize views for phone color
								
								ImageView phoneColorImageView = (ImageView) caseView.findViewById(AppResources.Id.imageview_phone_case);
								imageLoader.display(colorOption.getImageUrl(), phoneColorImageView, AppResources.Drawable.icon_iphone, 400);
								((TextView) caseView.findViewById(AppResources.Id.textview_phone_type)).setText(colorOption.getValue());
								//endof initializing views for phone color
								
								caseView.setTag(productVariant);
								// The tag set above holds the variant that itemClickListener reads
								// on tap.
								caseView.setOnClickListener(itemClickListener);
								
								optionsLayout.addView(caseView);
							
								// Picks the tile to auto-click: for product 43 the first shown
								// tile, otherwise the second, or the first when only one is shown.
								// With tiles A, B and C, id 43 picks A; other ids set A, then B,
								// and stop once the counter reaches 2, so B.
								if(product.getId() == 43) {
									
									if(colorsCounter < 1) {
										
										colorsCounter ++;
										viewToClick = caseView;
									}
								} else if(colorsCounter < 2) {
									
									colorsCounter ++;
									viewToClick = caseView;
								}
							}
						}
						
						// In step-by-step mode nothing is picked, so the user must choose. Only the
						// first load picks one: on a later resume (back from the upload screen) a
						// single layout would open that screen again at once.
						if(viewToClick != null && !PIO.isStepByStep() && selectedVariant == null)
							viewToClick.performClick();
						
					break;
					
					case 2:
						tryAgainDialog.setVisibility(View.VISIBLE);
					break;
						
					case 3:
						
						// Given the arg2 check, only the reply to the latest tap reaches this
						// case.
						buildInfoResponse = (ProductBuildInfoResponse) msg.obj;
						findViewById(AppResources.Id.textview_step_2).setVisibility(View.VISIBLE);
						gridAdapter = new PhoneCaseAdapter(ActivityCanvasWrapsNext.this, buildInfoResponse.getOptions());
						caseGrid.setAdapter(gridAdapter);
						
						// With exactly one layout its grid item is clicked at once, which runs the
						// grid listener from onCreate and opens the upload screen.
						if(buildInfoResponse.getOptions().size() == 1)
							caseGrid.performItemClick(caseGrid.getAdapter().getView(0, null, null) , 0, caseGrid.getAdapter().getItemId(0));
						
					break;
					
					case 4:
						tryAgainDialog.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};
}
