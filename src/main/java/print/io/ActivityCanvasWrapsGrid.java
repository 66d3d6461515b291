/*
 * Lets the user pick a shape and then a size for a print product, then opens the next screen with
 * the chosen options and price. onResume loads data on a worker thread, and when that succeeds
 * messageHandler runs loadCanvasData on the UI thread. loadCanvasData parses the product and its
 * variants from the launching Intent and posts a message whose arg1 picks what the handler draws.
 * Clicking a shape filters the variants on another thread and posts the matching sizes back.
 * Clicking a size reads its price, finds the matching variant for some product ids, and starts the
 * next activity for a result. The listeners and the handler share the selection fields, and
 * RESULT_OK from the next screen closes this one too.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Drawable;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.UrlImageLoader;
import unnamed.LoadingDialog;

public class ActivityCanvasWrapsGrid extends ActivitySideMenu {

	/**
	 * Runs on the UI thread once the handler gets the what=5 message. It fills product, the option
	 * names and productVariants, then posts arg1 1 when the variants extra is present or 2 when it
	 * is absent, so the handler either draws the shape row or shows the try-again view.
	 */
	protected void loadCanvasData() {
		// Currency and country are kept as JSON strings in shared preferences; case 3 later reads
		// the country to choose inch or centimetre labels.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));

		String productJsonString = getIntent().getStringExtra("product");

		try {
			product = new Product(new JSONObject(productJsonString));
			// When the shared productsAll list holds a product with the same id, that instance
			// replaces the one parsed from the Intent, so the rest of the screen works with the
			// list's object.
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

		if (product.getId() == 43) {
			stepOneLabel.setText(getResources().getString(Strings.step_1_canvas_wraps));
		} else if (product.getId() == Constants.ProductIds.ACRYLIC_PRINTS || product.getId() == 42
				|| product.getId() == Constants.ProductIds.WOOD_PRINTS) {
			stepOneLabel.setText(getResources().getString(Strings.step_1_acrylic_metal));
		} else if (product.getId() == 41) {
			stepOneLabel.setText(getResources().getString(Strings.step_1_framed_prints));
		}

		// These names are matched case-insensitively against option names. The shape name picks
		// which ProductOption becomes the shape row in case 1, and both names pair shapes with
		// sizes in shapeClickListener and case 3. The defaults stay unless the id matches one of
		// the branches below.
		shapeOptionName = "Shape";
		sizeOptionName = "Canvas Size";

		if (product.getId() == 41) {
			shapeOptionName = "Print Type";
			sizeOptionName = "Print Size";
		} else if (product.getId() == Constants.ProductIds.ACRYLIC_PRINTS) {
			sizeOptionName = "Print Size";
		} else if (product.getId() == 42) {
			sizeOptionName = "Metal Print Size";
		} else if (product.getId() == Constants.ProductIds.WOOD_PRINTS) {
			sizeOptionName = "Wood Size";
		}

		Message msg = new Message();
		ArrayList<String> productVariantsStringArray = getIntent().getStringArrayListExtra(
				"product_variants_string_array");
		if (productVariantsStringArray != null) {
			productVariants = new ArrayList<ProductVariant>();
			// A variant string that fails to parse is skipped, so productVariants can hold fewer
			// entries than the extra.
			for (String productVariantString : productVariantsStringArray) {
				try {
					ProductVariant productVariant = new ProductVariant(new JSONObject(productVariantString));
					productVariants.add(productVariant);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			msg.arg1 = 1;
		} else {
			msg.arg1 = 2;
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// This is the request code sizeClickListener starts the next screen with. On RESULT_OK
		// this screen passes RESULT_OK to its own caller and closes, so finishing the flow unwinds
		// the chain. Any other result leaves it open and is not passed to super.
		if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// An open coming-soon overlay is closed first; only when it is hidden does back leave the
		// screen, with a slide-out transition.
		if (findViewById(Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
		}
	}

	public void onClickBack(android.view.View v) {
		onBackPressed();
	}

	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(ActivityCanvasWrapsGrid.this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickHelp(View view) {
		TextView textviewHelp = (TextView) findViewById(Id.item_help).findViewById(Id.textview_help);
		TextView textviewHelpBold = (TextView) findViewById(Id.item_help)
				.findViewById(Id.textview_help_bold);

		// The canvas texts are set first and replaced only when the product id matches a branch,
		// so any other id shows the canvas help.
		if (textviewHelp != null) {
			textviewHelp.setText(getString(Strings.help_text_canvas_choose_options_1));
			textviewHelpBold.setText(getString(Strings.canvas_title));

			if (product.getId() == Constants.ProductIds.WOOD_PRINTS) {
				textviewHelp.setText(getString(Strings.help_product_wood_prints_step_1_2));
				textviewHelpBold.setText(getString(Strings.wood_prints_title));
			} else if (product.getId() == 42) {
				textviewHelp.setText(getString(Strings.help_product_metal_prints_step_1_2));
				textviewHelpBold.setText(getString(Strings.metal_prints_title));
			} else if (product.getId() == Constants.ProductIds.ACRYLIC_PRINTS) {
				textviewHelp.setText(getString(Strings.help_product_acrylic_print_1_2));
				textviewHelpBold.setText(getString(Strings.acrylic_prints_title));
			} else if (product.getId() == 41) {
				textviewHelp.setText(getString(Strings.help_product_frame_print_1_2));
				textviewHelpBold.setText(getString(Strings.framed_prints_title));
			}
		}

		findViewById(Id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View view) {
		// Hides the try-again view, which cases 2 and 4 show, before the base handling runs.
		if (tryAgainView.isShown()) {
			tryAgainView.setVisibility(View.GONE);
		}

		super.onClickOk(view);
	}

	@Override
	public void onClickShoppingCart(android.view.View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	/**
	 * Attached to each shape view built in case 1, whose tag holds its Option. It highlights the
	 * clicked view and computes that shape's sizes off the UI thread.
	 */
	View.OnClickListener shapeClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The dialog stays up until the handler finishes case 3 or 4, since every dispatched
			// case ends by dismissing it.
			loadingDialog.show();
			selectedShape = (Option) v.getTag();
			Thread thread = new Thread(new Runnable() {

				public void run() {
					Message msg = new Message();
					// arg1 stays 4, which shows try-again, when no shape is selected or no
					// variants were parsed. It becomes 3 only after the size list is built.
					msg.arg1 = 4;

					// The list is filled here and handed to the UI thread in the message, so a
					// later click never changes the list case 3 is reading.
					ArrayList<Option> sizeOptions = new ArrayList<Option>();
					msg.obj = sizeOptions;
					if (selectedShape != null && productVariants != null) {
						for (ProductVariant productVariant : productVariants) {
							for (Option option : productVariant.getOptions()) {
								// For each variant whose shape option value equals the selected
								// shape, the first option named like sizeOptionName is taken. The
								// contains check, which relies on Option.equals, keeps a size that
								// several variants share from being added twice.
								if (option.getName().equalsIgnoreCase(shapeOptionName)
										&& option.getValue().equalsIgnoreCase(selectedShape.getValue())) {
									for (Option newOption : productVariant.getOptions()) {
										if (newOption.getName().equalsIgnoreCase(sizeOptionName)) {
											if (!sizeOptions.contains(newOption)) {
												sizeOptions.add(newOption);
											}
											break;
										}
									}
									break;
								}
							}
						}

						// Sorting uses Option's natural order, and case 3 draws the size row in
						// that order.
						Collections.sort(sizeOptions);
						msg.arg1 = 3;
					}
					messageHandler.sendMessage(msg);
				}
			});
			thread.start();

			// The highlight moves from the previous shape view to this one; clicking the same view
			// again keeps it highlighted.
			v.setBackgroundResource(Drawable.bg_blue_phone_type);
			if (selectedShapeView != null && selectedShapeView != v) {
				selectedShapeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedShapeView = v;
		}
	};

	/**
	 * Attached to each size view built in case 3. It reads the price back from the view's text and
	 * starts the next screen with the selection.
	 */
	View.OnClickListener sizeClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			selectedSize = (Option) v.getTag();

			v.setBackgroundResource(Drawable.bg_blue_phone_type);
			if (selectedSizeView != null && selectedSizeView != v) {
				selectedSizeView.setBackgroundColor(Color.TRANSPARENT);
			}
			selectedSizeView = v;

			// Removing the {1} placeholder from the currency format leaves only the symbol text,
			// which is then stripped from the shown price before parsing. For example, with format
			// "${1}" the text "$12.50" becomes "12.50" and parses as 12.5.
			String currencyCode = currency.getFormat().replace("{1}", "");
			double selectedOptionDoublePrice = 0.0d;

			String priceString = ((TextView) v.findViewById(Id.textview_canvas_wrape_price)).getText().toString();
			try {
				selectedOptionDoublePrice = Double.parseDouble(priceString.replace(currencyCode, ""));
			} catch (NumberFormatException e) {
				selectedOptionDoublePrice = Double.parseDouble((priceString.replace(currencyCode, "")).replace(",",
						"."));
			}

			Intent intent = null;

			// For these ids the next screen is ActivityCanvasWrapsNext, and the raw variants extra
			// from this screen's Intent is passed on unchanged.
			if (product.getId() == 43 || product.getId() == 41 || product.getId() == Constants.ProductIds.CANVAS_WRAP || product.getId() == Constants.ProductIds.CANVAS_WRAP_ALTERNATE) {
				intent = new Intent(ActivityCanvasWrapsGrid.this, ActivityCanvasWrapsNext.class);

				intent.putStringArrayListExtra(
						"product_variants_string_array",
						getIntent().getStringArrayListExtra("product_variants_string_array"));

			} else if (product.getId() == Constants.ProductIds.ACRYLIC_PRINTS || product.getId() == 42
					|| product.getId() == Constants.ProductIds.WOOD_PRINTS) {
				if (productVariants != null) {
					for (ProductVariant productVariant : productVariants) {
						boolean isShapeIn = false;
						boolean isSizeIn = false;

						// A variant matches when one of its options equals the selected size by
						// name and value and another equals the selected shape. Because of the
						// else-if, an option that matches both counts only toward size. The first
						// matching variant is kept in selectedVariant.
						for (Option option : productVariant.getOptions()) {
							if (option.getName().equalsIgnoreCase(selectedSize.getName())
									&& option.getValue().equalsIgnoreCase(selectedSize.getValue())) {
								isSizeIn = true;
							} else if (option.getName().equalsIgnoreCase(selectedShape.getName())
									&& option.getValue().equalsIgnoreCase(selectedShape.getValue())) {
								isShapeIn = true;
							}
						}

						if (isShapeIn && isSizeIn) {
							selectedVariant = productVariant;
							break;
						}
					}
				}

				intent = new Intent(ActivityCanvasWrapsGrid.this, ActivityChooseGridLayout.class);
				intent.putExtra("product_variant", selectedVariant.toString());
			}

			// The price goes as a double with its currency code; the product, shape and size go as
			// their toString forms.
			intent.putExtra("selected_canvas_price", selectedOptionDoublePrice);
			intent.putExtra("selected_canvas_price_currency_code", currency.getCode());

			intent.putExtra("product", product.toString());

			intent.putExtra("selected_canvas_shape", selectedShape.toString());
			intent.putExtra("selected_canvas_size", selectedSize.toString());
			// The result comes back to onActivityResult under this request code.
			startActivityForResult(intent, 48059);
			overridePendingTransition(Anim.slide_in_right, Anim.slide_out_left);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layout.activity_canvas_wraps);
		setBehindContentView(Layout.side_menu);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		tryAgainView = findViewById(Id.dialog_please_try_again);
		loadingDialog = new LoadingDialog(ActivityCanvasWrapsGrid.this);
		// This dialog is dismissed by the handler at the end of whichever arg1 case it handles.
		loadingDialog.show();
		imageLoader = new UrlImageLoader(this);
		stepOneLabel = (TextView) findViewById(Id.textview_step_1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading runs on a worker thread each time the screen resumes. Only a true callback
		// result posts what=5; nothing is posted here when the result is false.
		showProgressDialog();

		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				startLoadingInformations(ActivityCanvasWrapsGrid.this.getIntent(), new ProductVariantsCallback() {
					@Override
					public void onResult(boolean areProductVariantsDownloaded) {
						if (areProductVariantsDownloaded) {
							messageHandler.sendEmptyMessage(5);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Set in loadCanvasData; its id selects the step label, help text, option names and next
	 * screen.
	 */
	private Product product = null;

	private UrlImageLoader imageLoader;

	private View selectedSizeView;
	private View selectedShapeView;

	private String shapeOptionName;
	private String sizeOptionName;
	/**
	 * Taken from the tag of the clicked view. selectedShape is also read by the worker thread that
	 * shapeClickListener starts.
	 */
	private Option selectedShape;
	private Option selectedSize;
	private ArrayList<ProductVariant> productVariants = null;
	/**
	 * Replaced in case 3 with the list the shape worker built and sent as the message object.
	 */
	private ArrayList<Option> sizeOptions;
	/**
	 * Looked up only for the ids that go to ActivityChooseGridLayout, and it keeps its previous
	 * value when no variant matches.
	 */
	private ProductVariant selectedVariant;

	private TextView stepOneLabel;

	private View tryAgainView;

	private LoadingDialog loadingDialog;

	/**
	 * Handles the messages posted by onResume, loadCanvasData and the shape worker on the thread
	 * that created the activity. Messages that arrive while isActivityActive is false are dropped.
	 * The what=5 message starts loadCanvasData; all others keep the default what of 0 and are
	 * dispatched by arg1.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isActivityActive) {
				return;
			}

			if (msg.what == 5) {
				dismissProgressDialog();
				loadCanvasData();
			} else {
				LayoutInflater inflater = LayoutInflater.from(ActivityCanvasWrapsGrid.this);

				switch (msg.arg1) {
				case 1:
					View viewToClick = null;
					LinearLayout linearLayoutShape = (LinearLayout) findViewById(Id.linearlayout_choose_shape);
					linearLayoutShape.removeAllViews();

					ArrayList<String> productOptionsStringArray = getIntent().getStringArrayListExtra(
							"product_options_string_array");
					if (productOptionsStringArray != null) {
						int i = 0;
						for (String productOptionString : productOptionsStringArray) {
							try {
								ProductOption pOption = new ProductOption(new JSONObject(productOptionString));
								if (pOption.getName().equalsIgnoreCase(shapeOptionName)) {
									ArrayList<Option> options = pOption.getValues();
									if (options != null) {
										for (Option option : options) {
											View view = inflater.inflate(Layout.item_canvas_wrape_shape, null);
											ImageView image = (ImageView) view.findViewById(Id.imageview_shape);
											imageLoader.display(option.getImageUrl(), image,
													Drawable.placeholder_flag_new, 400);

											((TextView) view.findViewById(Id.textview_shape)).setText(option.getValue());
											view.setTag(option);
											view.setOnClickListener(shapeClickListener);
											linearLayoutShape.addView(view);

											// The counter lets viewToClick take the first and then
											// the second shape view, so with two or more shapes
											// the second is preselected, and with a single shape
											// that one is.
											if (i < 2) {
												viewToClick = view;
												i++;
											}
										}
									}

									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					if (viewToClick != null && !PIO.isStepByStep()) {
						// preselect a shape unless running step by step
						viewToClick.performClick();
					}
					break;
				case 2:
					tryAgainView.setVisibility(View.VISIBLE);
					break;
				case 3:
					sizeOptions = (ArrayList<Option>) msg.obj;
					findViewById(Id.textview_step_2).setVisibility(View.VISIBLE);
					LinearLayout linearLayoutSize = (LinearLayout) findViewById(Id.linearlayout_choose_size);
					linearLayoutSize.removeAllViews();

					// For each sorted size, the loop scans the variants that carry the selected
					// shape and contain an option equal to that size.
					for (int j = 0; j < sizeOptions.size(); j++) {
						Option sizeOption = sizeOptions.get(j);
						for (ProductVariant productVariant : productVariants) {
							boolean isShapeIn = false;
							for (Option option : productVariant.getOptions()) {
								if (option.getName().equalsIgnoreCase(shapeOptionName)
										&& option.getValue().equalsIgnoreCase(selectedShape.getValue())) {
									isShapeIn = true;
									break;
								}
							}
							if (isShapeIn) {
								for (Option single : productVariant.getOptions()) {
									if (single.equals(sizeOption)) {
										boolean isViewAdded = false;
										for (int k = 0; k < linearLayoutSize.getChildCount(); k++) {
											String sizeStr = single.getValue();
											if (sizeStr
													.equalsIgnoreCase(((Option) linearLayoutSize.getChildAt(k)
															.getTag()).getValue())) {
												isViewAdded = true;
												break;
											}
										}

										// A view is added only if no child of the row already
										// shows the same value. Each size therefore appears once,
										// priced with two decimals through currency.format from
										// the first variant found for it, and sizeClickListener
										// later parses that text back.
										if (!isViewAdded) {
											View view = inflater.inflate(Layout.item_canvas_wrape_size, null);

											ImageView image = (ImageView) view
													.findViewById(Id.imageview_canvas_wrape_size);
											imageLoader.display(single.getImageUrl(), image,
													Drawable.placeholder_canvas_wraps, 600);

											// Sizes show in inches for the US, or when cmValue is
											// empty; otherwise centimetres are used.
											boolean isImperial = true;
											if (!selectedCountry.getCode().equalsIgnoreCase("us")) {
												if (!single.getCmValue().equals("")) {
													isImperial = false;
												}
											}

											// For id 41, the first space-separated token is split
											// on x, and each side is enlarged by 6 when imperial
											// or 15 when metric to label the frame. For example,
											// "8x10 in" gives "14x16 in " plus the frame string,
											// and "20x25 cm" gives "35x40 cm ". The value must
											// start with two integers joined by x.
											if (product.getId() == 41) {

												String[] sizes;

												if (isImperial) {
													sizes = single.getValue().split(" ");
												} else {
													sizes = single.getCmValue().split(" ");
												}

												String[] dimensions = sizes[0].split("x");

												int[] sizesFrame = new int[2];
												sizesFrame[0] = Integer.valueOf(dimensions[0]);
												sizesFrame[1] = Integer.valueOf(dimensions[1]);
												TextView frameSizeTextView = (TextView) view
														.findViewById(Id.textview_canvas_wrape_size_1);
												frameSizeTextView.setVisibility(View.VISIBLE);
												String sizeUnit;
												if (sizes.length > 1) {
													sizeUnit = sizes[1] + " ";
												} else {
													sizeUnit = "";
												}
												frameSizeTextView.setText((sizesFrame[0] + (isImperial ? 6 : 15))
														+ "x" + (sizesFrame[1] + (isImperial ? 6 : 15)) + " "
														+ sizeUnit + getString(Strings.frame));
												((TextView) view.findViewById(Id.textview_canvas_wrape_size))
														.setText((isImperial ? single.getValue() : single.getCmValue())
																+ " " + getString(Strings.print));
											} else {
												((TextView) view.findViewById(Id.textview_canvas_wrape_size))
														.setText(isImperial ? single.getValue() : single.getCmValue());
											}

											((TextView) view.findViewById(Id.textview_canvas_wrape_price)).setText(currency
													.format(String.format(
															"%.02f",
															new Object[] { productVariant.getPriceInfo().getPrice() })));

											// The tagged Option is what sizeClickListener reads
											// and what the duplicate check compares against.
											view.setTag(single);
											view.setOnClickListener(sizeClickListener);
											linearLayoutSize.addView(view);
										}
									}
								}
							}
						}
					}
					break;
				case 4:
					tryAgainView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				// The dialog is dismissed after every arg1 case, including unknown values.
				loadingDialog.dismiss();
			}
		}
	};

}
