/*
 * Shows one product's details page and sends the user on to the screen where they pick a variant
 * or upload images. In portrait, onResume rebuilds the product from the launching intent's
 * "product" extra and binds its text and image pager. It also starts background threads that load
 * the variants, a ship price estimate and, for five product ids, upload build data. Those threads
 * report back through messageHandler, which updates the views or opens the next screen on the main
 * thread. The landscape layout only shows a full-screen image pager, built from the static
 * currentProduct and currentPageIndex left by the portrait instance. onClickChoose picks the next
 * activity by product id, and a RESULT_OK from any screen started with request code 48059 closes
 * this page with RESULT_OK.
 */
package print.io;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductOverlay;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.beans.productvariants.ShipPriceEstimate;
import print.io.network.RestClient;
import print.io.view.CustomScrollView;

import unnamed.AppResources.Anim;
import unnamed.AppResources.Drawable;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.ProductImagePagerAdapter;
import unnamed.Logger;

public class ActivityProductDetails extends ActivitySideMenu {

	/**
	 * One dot per product image type tagged AppDetails, rebuilt in landscape onCreate and in
	 * portrait onResume; the dot for the selected page is drawn green and the others white.
	 */
	private LinearLayout indicatorsLayout;
	private LayoutInflater layoutInflater;
	/**
	 * Written by the fetchShipPriceEstimate thread and read by the handler's default branch. It is
	 * not cleared between resumes, so a fetch that throws keeps whatever an earlier fetch stored,
	 * or null if none succeeded.
	 */
	private ShipPriceEstimate shipPriceEstimate = null;
	/**
	 * Looked up only when the coaster chooser dialog is first shown, so it is null before that;
	 * the click handlers check for null before hiding it.
	 */
	private View coasterDialogView;
	// FULL SIZE IMAGE VIEW
	private ImageView fullSizeImageView;
	/**
	 * Found only in the portrait branch of onCreate; several handlers show or hide it after a
	 * failed load.
	 */
	private View tryAgainView;
	/**
	 * Reused by the scroll listener so that no new Rect is allocated on every scroll event.
	 */
	private Rect hitRect = new Rect();
	private CustomScrollView scrollView;
	private View itemDetailsView, shippingInfoView;
	private ViewPager productImagesPager, fullScreenPager;
	private View buyItView, buyItHeaderView, helpView, comingSoonView;
	private View buyItButton, buyItHeaderButton;
	private Animation pulseAnimation;
	/**
	 * The run loop checks that it is still the thread held here, so assigning a new timer or null
	 * makes an older timer stop at its next wake-up without sending message 5.
	 */
	private Thread timeoutThread;
	/**
	 * Counted in loop passes rather than exact seconds; see startTimeoutThread for the trace.
	 */
	private final int timeoutSeconds = 5;
	/**
	 * Static so that the landscape instance created after rotation can build its full-screen pager
	 * from the product the portrait instance loaded, without parsing the intent again.
	 */
	private static Product currentProduct;
	/**
	 * Created in onClickChoose with the target grid activity; the variant extras are added later
	 * by startChooseActivity or by the handler's arg1=1 branch.
	 */
	private Intent chooseIntent = null;
	/**
	 * Created by startImageUpload only for its five product ids; its background thread adds the
	 * variant and customize_product extras afterwards.
	 */
	private Intent uploadIntent;
	/**
	 * Static and shared by the portrait and full-screen pagers, so the page selected in one
	 * orientation opens in the other; portrait onCreate resets it to 0.
	 */
	private static int currentPageIndex;
	/**
	 * Set when a tap on the portrait pager requests landscape, and cleared by back, by a tap on
	 * the full-screen pager, or by onClickImgFullScreen.
	 */
	private boolean isFullScreen = false;

	/**
	 * JSON strings of the loaded variants; it and productOptionStrings are assigned together only
	 * by the onResume loader, and once either is non-null the loader returns at once, so they are
	 * fetched once per instance.
	 */
	private ArrayList<String> productVariantStrings = null;
	private ArrayList<String> productOptionStrings = null;
	// Set when the variant or upload data load failed; cleared when onResume starts new loads.
	private boolean loadFailed = false;

	/**
	 * Messages are told apart by what=5 (timeout finished), arg1=1 (variants loaded), arg1=2
	 * (variant or upload data load failed), and anything else (ship estimate fetch done, with
	 * shipPriceEstimate possibly still null). The what check comes first, so a what=5 message is
	 * never read for arg1.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// message 5 is sent when the timeout thread has finished
			if (msg.what == 5) {

				// The thread that sent this has already returned, so the field is cleared and only
				// a later startTimeoutThread creates a live timer.
				timeoutThread = null;

				// onClickChoose clears isActivityActive, so a timer that fires after the user has
				// already chosen does not restart the pulse.
				if (!isActivityActive)
					return;

				// Both buttons share one Animation instance, which stopAnimations resets.
				buyItButton.startAnimation(pulseAnimation);
				buyItHeaderButton.startAnimation(pulseAnimation);

			} else if (msg.arg1 == 1) {

				// The dialog is showing only when startChooseActivity was called while the load
				// was pending. If the user has not tapped choose yet, the strings stay stored and
				// startChooseActivity uses them directly later.
				if (!isProgressDialogShowing())
					return;

				// These three ids receive only the first variant and its price instead of the full
				// variant and option lists.
				if (currentProduct.getId() == Constants.ProductIds.CANVAS_GRID
						|| currentProduct.getId() == Constants.ProductIds.CANVAS_GRID_ALTERNATE
						|| currentProduct.getId() == 62) {

					// CANVAS
					chooseIntent.putExtra("product_variant",
							productVariantStrings.get(0).toString());
					// If the JSON fails to parse, the price extra is left unset but the screen is
					// still launched.
					try {
						chooseIntent
								.putExtra(
										"selected_canvas_price",
										new ProductVariant(new JSONObject(
												productVariantStrings.get(0)))
												.getPriceInfo().getPrice());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {

					chooseIntent.putStringArrayListExtra(
							"product_variants_string_array",
							productVariantStrings);

					chooseIntent.putStringArrayListExtra(
							"product_options_string_array",
							productOptionStrings);
				}

				// Dismissed before launching so the dialog does not stay over this page when the
				// user comes back; directly, as onClickChoose has already marked the page inactive.
				progressDialog.dismiss();
				// Request code 48059 is the one onActivityResult watches for, so a successful
				// return from this screen also closes this page.
				startActivityForResult(chooseIntent, 48059);
				overridePendingTransition(Anim.slide_in_right,
						Anim.slide_out_left);

			} else if (msg.arg1 == 2) {
				// Setting loadFailed also keeps the upload intent from launching in onClickOk and
				// onClickAddMoreImages, and makes startChooseActivity show this notice instead of
				// waiting.
				loadFailed = true;
				if (isProgressDialogShowing())
					progressDialog.dismiss();
				tryAgainView.setVisibility(View.VISIBLE);
			} else {

				// The ship estimate thread posts a plain new Message, whose arg1 is 0, so it lands
				// here; startImageUpload and the variant loader send only arg1 values 1 or 2.
				if (shipPriceEstimate != null) {
					((TextView) shippingInfoView
							.findViewById(Id.textview_shipping_info_arrival_text_fill))
							.setText(shipPriceEstimate.getEstShipDays() + " "
									+ getResources().getString(
											Strings.shipping_info_arrival_text));
					// Without a minimum price the two price texts keep whatever they showed
					// before. The price goes through String.format with two decimals first, so 7.5
					// becomes "7.50" in a locale that uses a dot before currency.format adds the
					// symbol.
					if (shipPriceEstimate.getMinPrice() != null) {
						((TextView) shippingInfoView
								.findViewById(Id.textview_shipping_info_price_text_fill))
								.setText(shipPriceEstimate.getMinPrice()
										.getFormattedPrice());
						((TextView) findViewById(Id.textview_ship_cost))
								.setText(getResources().getString(
										Strings.est_ship_cost)
										+ " "
										+ currency
												.format(String.format("%.02f", shipPriceEstimate
														.getMinPrice()
														.getPrice())));
					}
					((TextView) findViewById(Id.textview_arrival))
							.setText(getResources().getString(
									Strings.est_arrival)
									+ " "
									+ PIO.formatDate(10)
									+ " "
									+ getResources().getString(
											Strings.est_arrival_days));
				} else {
					// A null estimate here means no fetch has succeeded since the page was
					// created.
					tryAgainView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Fills the name, price and description sections from the product. The description and list
	 * rows of an earlier call are removed first, so each resume shows them once.
	 */
	private void bindProductDetails(Product product) {

		((TextView) findViewById(Id.textview_product_details)).setText(product
				.getName());

		// Both branches format the product's price the same way, for example 9.9 becomes "9.90"
		// before currency.format; only the string resource wrapped around it differs.
		String startingAt = "";
		// Metal magnets use their own price label
		if (product.getId() == Constants.ProductIds.METAL_MAGNETS) {
			startingAt = getString(Strings.metal_magnets_price,
					currency.format(String.format("%.02f", product
							.getPriceInfo().getPrice())));
		} else {
			startingAt = getString(Strings.starting_at,
					currency.format(String.format("%.02f", product
							.getPriceInfo().getPrice())));
		}

		((TextView) findViewById(Id.textview_product_name)).setText(product
				.getName());
		((TextView) buyItView.findViewById(Id.textview_product_name_bottom))
				.setText(product.getName());
		((TextView) buyItHeaderView.findViewById(Id.textview_product_name_bottom))
				.setText(product.getName());

		((TextView) findViewById(Id.textview_starting_at))
				.setText(startingAt);
		((TextView) buyItView.findViewById(Id.textview_starting_at_bottom))
				.setText(startingAt);
		((TextView) buyItHeaderView.findViewById(Id.textview_starting_at_bottom))
				.setText(startingAt);
		
		

		LinearLayout itemsLayout = (LinearLayout) findViewById(Id.layout_items);
		// Cleared because onResume calls this on every resume; without it the description block
		// would be added again each time.
		itemsLayout.removeAllViews();

		View itemView = layoutInflater.inflate(
				Layout.item_product_details_description, null);

		LinearLayout contentItemsLayout = (LinearLayout) itemView
				.findViewById(Id.layout_content_items);

		((TextView) itemView.findViewById(Id.textview_content_name))
				.setText("Description");

		// Counts the Text entries first so the last one can be written without a trailing newline.
		// With three Text entries, the first two (contentTextCount 0 and 1) get "\n" added, and
		// the third (contentTextCount 2 == 3 - 1) does not.
		int linesCounter = 0;
		int contentTextCount = 0;

		for (Product.ProductInfo productInfo : product.getInfo()) {
			if (productInfo.getContentType().equalsIgnoreCase("Text"))
				linesCounter += 1;
		}

		for (Product.ProductInfo productInfo : product.getInfo()) {

			if (productInfo.getContentType().equalsIgnoreCase("Text")) {

				View contentItemView = layoutInflater.inflate(
						Layout.item_product_details_introduction, null);

				if (linesCounter - 1 == contentTextCount) {
					((TextView) contentItemView
							.findViewById(Id.textview_introduction))
							.setText(productInfo.getContent()[0]);
				} else {
					((TextView) contentItemView
							.findViewById(Id.textview_introduction))
							.setText(productInfo.getContent()[0] + "\n");
				}

				contentItemsLayout.addView(contentItemView);

				contentTextCount += 1;
			}
		}

		// The tag carries the content layout for onClickPlusMinus to show or hide. The id 1 marks
		// the block as expanded; it replaces the view's resource id, so later lookups by that
		// resource id no longer find this view.
		itemView.findViewById(Id.imageview_plus_minus)
				.setTag(contentItemsLayout);
		itemView.findViewById(Id.imageview_plus_minus)
				.setId(1);

		itemsLayout.addView(itemView);

		itemDetailsView = findViewById(Id.item_details);

		LinearLayout listItemsLayout = (LinearLayout) itemDetailsView
				.findViewById(Id.layout_list_items);
		// Emptied for the same reason as the description block above: this runs on every resume.
		listItemsLayout.removeAllViews();

		for (Product.ProductInfo productInfo : product.getInfo()) {

			if (productInfo.getContentType().equalsIgnoreCase("List")) {

				// Each List entry gives one row per content string, and every row repeats the
				// entry's key when it has one.
				for (String content : productInfo.getContent()) {

					View textItemView = layoutInflater.inflate(
							Layout.item_product_details_text, null);

					if (productInfo.getKey() != null)
						((TextView) textItemView
								.findViewById(Id.textview_details_key))
								.setText(productInfo.getKey());

					((TextView) textItemView
							.findViewById(Id.textview_details_content))
							.setText(content);

					listItemsLayout.addView(textItemView);
				}
			}
		}
	}

	/**
	 * Starts a timer thread that sends message 5 so the handler can pulse both choose buttons.
	 * With timeoutSeconds 5, i goes 1, 2, 3, 4 with a one-second sleep after each, and at i == 5
	 * the message is sent, so about four seconds pass. Assigning the field here makes any older
	 * timer fail its identity check at its next wake-up and end silently.
	 */
	private void startTimeoutThread() {

		timeoutThread = new Thread(new Runnable() {

			public void run() {
				int i = 0;
				Thread thisThread = Thread.currentThread();
				while (i < timeoutSeconds && thisThread == timeoutThread) {
					i += 1;
					if (i == timeoutSeconds) {
						messageHandler.sendEmptyMessage(5);
						return;
					}
					// An interrupt only ends the current sleep early; the loop keeps counting, so
					// it does not cancel the timer.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		timeoutThread.start();
	}

	/**
	 * Called once the user has picked an action. Together with isActivityActive being cleared in
	 * onClickChoose, this keeps the buttons still even if a pending timer fires later.
	 */
	private void stopAnimations() {

		if (buyItButton.getAnimation() != null)
			buyItButton.clearAnimation();
		
		if(buyItHeaderButton.getAnimation() != null)
			buyItHeaderButton.clearAnimation();
		
		pulseAnimation.reset();
	}

	/**
	 * For the listed ids only, creates uploadIntent carrying the product and starts a thread that
	 * fetches the first variant and its build info, then stores the variant and a CustomizeProduct
	 * layout in the intent. Success sends no message; only a failure posts arg1=2 to the handler.
	 */
	private void startImageUpload() {

		int id = currentProduct.getId();

		// This is the same id set that onResume leaves out of the variant loader, so each product
		// takes either this upload path or the choose-variants path.
		if (id == 49 || id == 50
				|| id == 48 || id == Constants.ProductIds.METAL_MAGNETS
				|| id == Constants.ProductIds.COASTERS) {

			// transfering data to the ActivityImageUploadIntent
			uploadIntent = new Intent(ActivityProductDetails.this,
					ActivityImageUpload.class);
			// putting the current product in the intent too
			uploadIntent.putExtra("product",
					currentProduct.toString());

			// The intent is returned before this thread finishes, so the variant and
			// customize_product extras may still be missing when it is launched. A failed load
			// shows the try-again notice and sets loadFailed, which keeps the intent from launching.
			new Thread(new Runnable() {

				public void run() {

					ProductVariant pv = null;
					ProductBuildInfo designBuildInfo = null;
					ProductBuildInfo imageBuildInfo = null;

					Message message = new Message();
					// Preset to the failure code; cleared once both extras are stored.
					message.arg1 = 2;

					try {
						// Only the first variant returned for the selected country, currency and
						// language is used.
						pv = RestClient.getProductVariants(
								currentProduct.getId(),
								selectedCountry.getCode(),
								currency.getCode(), getLanguage(),
								ActivityProductDetails.this)
								.getProductVariants().get(0);

						// Only the first option's first build info space is read; its entries are
						// then split by type.
						ArrayList<ProductBuildInfo> pbis = RestClient
								.getProductBuildInfo(pv.getSku(),
										ActivityProductDetails.this,
										getLanguage()).getOptions().get(0)
								.getProductBuildInfoSpaces().get(0)
								.getProductBuildInfos();
						// If several entries share a type, the last one wins; a missing DESIGN
						// entry throws NullPointerException below, which the catch turns into the
						// failure message, leaving the intent without variant data.
						for (int i = 0; i < pbis.size(); i++) {
							if (pbis.get(i).getType() == (ProductBuildInfo.ProductBuildInfoType.DESIGN))
								designBuildInfo = pbis.get(i);
							else if (pbis.get(i).getType() == (ProductBuildInfo.ProductBuildInfoType.IMAGE))
								imageBuildInfo = pbis.get(i);
						}

						// Width, height and overlay URL come from the DESIGN entry, while the
						// IMAGE entry is passed as is and may be null.
						CustomizeProduct customizeProduct = new CustomizeProduct(
								"ID", designBuildInfo.getWidth(),
								designBuildInfo.getHeight(),
								designBuildInfo.getOverlayImageUrl(),
								imageBuildInfo, designBuildInfo);

						uploadIntent.putExtra("product_variant",
								pv.toString());
						uploadIntent.putExtra("customize_product",
								customizeProduct.toJson().toString());
						// Clearing the failure code means no message is sent; the upload screen is
						// opened later by onClickOk, onClickDuplicate or onClickAddMoreImages.
						message.arg1 = 0;

					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					if (message.arg1 == 2)
						messageHandler.sendMessage(message);
				}
			}).start();

		}
	}

	/**
	 * Runs the fetch on a background thread and then posts an empty message, which reaches the
	 * handler's default branch. If one of the three caught exceptions is thrown, shipPriceEstimate
	 * keeps its previous value and the message is still sent.
	 */
	public void fetchShipPriceEstimate() {

		new Thread(new Runnable() {

			public void run() {
				try {
					shipPriceEstimate = RestClient.getShipPriceEstimate(
							currentProduct.getId(), selectedCountry.getCode(),
							currency.getCode(), getLanguage(),
							ActivityProductDetails.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				messageHandler.sendMessage(new Message());
			}
		}).start();
	}

	/**
	 * With variants already loaded the choose screen opens at once; after a failed load the
	 * try-again notice is shown, as no load is pending until the page resumes; otherwise only the
	 * progress dialog is shown and the handler's arg1=1 branch opens it when loading finishes.
	 */
	public void startChooseActivity() {

		// Only the onResume loader assigns this list, so non-null means that load has finished
		// successfully.
		if (productVariantStrings != null) {

			if (currentProduct.getId() == Constants.ProductIds.CANVAS_GRID
					|| currentProduct.getId() == Constants.ProductIds.CANVAS_GRID_ALTERNATE
					|| currentProduct.getId() == 62) {

				// CANVAS
				chooseIntent.putExtra("product_variant", productVariantStrings
						.get(0).toString());
				try {
					chooseIntent
							.putExtra(
									"selected_canvas_price",
									new ProductVariant(new JSONObject(
											productVariantStrings.get(0)))
											.getPriceInfo().getPrice());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {

				chooseIntent.putStringArrayListExtra(
						"product_variants_string_array", productVariantStrings);

				chooseIntent.putStringArrayListExtra(
						"product_options_string_array", productOptionStrings);
			}

			// Same launch path as the handler's arg1=1 branch, but without a progress dialog to
			// dismiss.
			startActivityForResult(chooseIntent, 48059);
			overridePendingTransition(Anim.slide_in_right,
					Anim.slide_out_left);

		} else if (loadFailed) {

			tryAgainView.setVisibility(View.VISIBLE);
		} else {

			showProgressDialog();
		}

	}

	/**
	 * Any screen started with code 48059 that returns RESULT_OK closes this page with RESULT_OK
	 * too, passing the success back to whoever opened it. Any other result leaves the page open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 48059) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back first leaves landscape full-screen by forcing portrait, then closes the coming-soon
	 * panel, and only then leaves the page with a reverse slide. The orientation check comes first
	 * because comingSoonView is only found in portrait onCreate.
	 */
	@Override
	public void onBackPressed() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			isFullScreen = false;
		} else if(comingSoonView.getVisibility() == View.VISIBLE){
			comingSoonView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
		}
	}

	/**
	 * This function is invoked when add more images on coasters is clicked.
	 * Only available for coasters.
	 */
	public void onClickAddMoreImages(View v) {

		if (tryAgainView.isShown())
			tryAgainView.setVisibility(View.GONE);

		if (coasterDialogView != null)
			coasterDialogView.setVisibility(View.GONE);

		// The value 4 matches the coaster type case in onClickChoose that calls this method
		// directly.
		uploadIntent.putExtra("product_coasters_type", 4);
		// After a failed load the intent lacks the variant and layout, so it is not launched.
		if (!loadFailed) {
			startActivityForResult(uploadIntent, 48059);
			overridePendingTransition(Anim.slide_in_right,
					Anim.slide_out_left);
		}
	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	/**
	 * Picks the next step by product id. Most ids build chooseIntent for a grid activity and go
	 * through startChooseActivity. Ids 49, 50, 48 and metal magnets open the help popup, whose OK
	 * leads to the upload screen, and coasters either run an upload choice directly or show the
	 * chooser dialog. An id that matches no branch only shows a toast.
	 */
	public void onClickChoose(View v) {

		// Coming-soon products only show the notify panel; the page stays active and the pulse
		// keeps running.
		if (currentProduct.isComingSoon()) {
			comingSoonView.setVisibility(View.VISIBLE);
			return;
		}

		// Set by every handled branch, so only an id that matches no branch reaches the toast.
		boolean wentIntoMainIfLoop = false;
		int id = currentProduct.getId();

		if (id == 57 || id == 58 || id == Constants.ProductIds.PHONE_CASE
				|| id == Constants.ProductIds.PHONE_CASE_ALTERNATE) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityPhoneCaseGrid.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == Constants.ProductIds.THICK_PRINT
				|| id == Constants.ProductIds.THICK_PRINT_ALTERNATE) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityThickPrintGrid.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == 49 || id == 50 || id == 48) {

			// The popup is filled only while it is hidden, so repeated taps do not rewrite it. The
			// photo count text is chosen by id: 49, 50, or any other id in this branch.
			if (helpView != null && helpView.getVisibility() == View.GONE) {

				String numberPhotoInfoText = "";

				if (currentProduct.getId() == 49) {
					numberPhotoInfoText = getString(
							Strings.number_photo_info,
							new Object[] {"Stickerbooks", "252"});
				} else if (currentProduct.getId() == 50) {
					numberPhotoInfoText = getString(
							Strings.number_photo_info,
							new Object[] {"Minibooks", "100"});
				} else {
					numberPhotoInfoText = getString(
							Strings.number_photo_info,
							new Object[] {"Tinybooks", "72"});
				}

				helpView.findViewById(Id.textview_help_bold)
						.setVisibility(View.VISIBLE);

				((TextView) helpView.findViewById(Id.textview_help_bold))
						.setText(numberPhotoInfoText);
				((TextView) helpView.findViewById(Id.textview_help))
						.setText(Strings.number_photo_info_pt2);

				helpView.setVisibility(View.VISIBLE);
			}

			wentIntoMainIfLoop = true;
		} else if (id == Constants.ProductIds.CANVAS_WRAP || id == 42
				|| id == 43 || id == 41
				|| id == Constants.ProductIds.CANVAS_WRAP_ALTERNATE) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityCanvasWrapsGrid.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == Constants.ProductIds.CANVAS_GRID || id == 62
				|| id == Constants.ProductIds.CANVAS_GRID_ALTERNATE) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityChooseGridLayout.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			// Only the canvas grid path passes the currency code alongside the product.
			chooseIntent.putExtra("selected_canvas_price_currency_code",
					currency.getCode());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == Constants.ProductIds.METAL_MAGNETS) {

			if (helpView != null && helpView.getVisibility() == View.GONE) {

				((TextView) helpView.findViewById(Id.textview_help))
						.setText(getString(Strings.metal_magnets_popup));

				helpView.setVisibility(View.VISIBLE);
			}

			wentIntoMainIfLoop = true;

		} else if (id == Constants.ProductIds.THROW_PILLOW) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityThrowPillowGrid.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == 47) {

			chooseIntent = new Intent(ActivityProductDetails.this,
					ActivityAcrylicBlocksGrid.class);
			chooseIntent.putExtra("product", currentProduct.toString());
			startChooseActivity();

			wentIntoMainIfLoop = true;

		} else if (id == Constants.ProductIds.COASTERS) {

			// A coaster type of 1 or 4 from PIO.getCoastersType runs that choice at once; any
			// other value shows the dialog so the user chooses between four different images and
			// one duplicated image.
			switch (PIO.getCoastersType()) {

			case 1:
				onClickDuplicate(v);
				break;

			case 4:
				onClickAddMoreImages(v);
				break;

			default:

				coasterDialogView = findViewById(Id.dialog_coasters);

				((TextView) coasterDialogView
						.findViewById(Id.textview_are_you_sure))
						.setText(getString(Strings.coaster_text));

				((TextView) coasterDialogView
						.findViewById(Id.textview_add_more_images))
						.setCompoundDrawablesWithIntrinsicBounds(
								0,
								Drawable.icon_coaster_4_different,
								0,
								0);

				((TextView) coasterDialogView
						.findViewById(Id.textview_duplicate))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								Drawable.icon_coaster_4_duplicated, 0,
								0);

				((TextView) coasterDialogView
						.findViewById(Id.textview_add_more_images)).setText(
						getString(Strings.coaster_4_different));
				((TextView) coasterDialogView
						.findViewById(Id.textview_duplicate)).setText(
						getString(Strings.coaster_1_duplicated));

				coasterDialogView.setVisibility(View.VISIBLE);
				break;
			}

			wentIntoMainIfLoop = true;
		}

		if (!wentIntoMainIfLoop) {
			Toast.makeText(getApplicationContext(),
					Strings.product_not_supported, Toast.LENGTH_SHORT).show();

		} else {
			// Marks the page inactive so a timer message arriving later does not restart the
			// pulse.
			isActivityActive = false;
			stopAnimations();
		}
	}

	public void onClickCloseComingSoon(View v) {
		comingSoonView.setVisibility(View.GONE);
	}

	/**
	 * This function is invoked when duplicate one image is clicked. Only
	 * available for coasters.
	 */
	public void onClickDuplicate(View v) {

		if (tryAgainView.isShown())
			tryAgainView.setVisibility(View.GONE);

		if (coasterDialogView != null)
			coasterDialogView.setVisibility(View.GONE);

		// The value 1 matches the coaster type case in onClickChoose that calls this method
		// directly.
		uploadIntent.putExtra("product_coasters_type", 1);

		String stringCustomizeProduct = uploadIntent
				.getStringExtra("customize_product");

		// Without the customize_product extra, because the upload data has not loaded yet or
		// failed to load, nothing is launched.
		if (stringCustomizeProduct != null) {

			try {

				// Adds one subimage spanning the IMAGE area's x1,y1 to x2,y2 and one overlay from
				// the DESIGN overlay URL, then writes the result back into the intent. Because the
				// changed JSON replaces the extra, calling this again on the same intent adds
				// another subimage and overlay.
				CustomizeProduct customizeProduct = new CustomizeProduct(
						new JSONObject(stringCustomizeProduct));

				customizeProduct.getSubimages().add(
						new CustomizeProductSubimage(customizeProduct
								.getProductInfoImage().getX1(),
								customizeProduct.getProductInfoImage().getY1(),
								customizeProduct.getProductInfoImage().getX2(),
								customizeProduct.getProductInfoImage().getY2()));

				customizeProduct.getOverlays().add(
						new CustomizeProductOverlay(customizeProduct
								.getProductInfoDesign().getOverlayImageUrl()));

				uploadIntent.removeExtra("customize_product");
				uploadIntent.putExtra("customize_product",
						customizeProduct.toJson().toString());

				startActivityForResult(uploadIntent, 48059);
				overridePendingTransition(Anim.slide_in_right,
						Anim.slide_out_left);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClickFeatureProducts(View v) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	/**
	 * Hides the full-size image only while the full-screen flag is set; otherwise the tap does
	 * nothing.
	 */
	public void onClickImgFullScreen(View v) {
		if (isFullScreen) {
			fullSizeImageView.setVisibility(View.GONE);
			isFullScreen = false;
		}
	}

	@Override
	public void onClickOk(View v) {
		// Only when the help popup is visible does OK continue to image upload, unless the upload
		// data failed to load; the help text is reset for the next use.
		if (helpView != null && helpView.isShown()) {
			((TextView)helpView.findViewById(Id.textview_help)).setText(Strings.help_text);
			helpView.setVisibility(View.GONE);
			if (!loadFailed) {
				startActivityForResult(uploadIntent, 48059);
				overridePendingTransition(Anim.slide_in_right,
						Anim.slide_out_left);
			}
		}
		// The try-again notice is dismissed by OK whether or not the help popup was showing.
		if (tryAgainView.isShown())
			tryAgainView.setVisibility(View.GONE);

		super.onClickOk(v);
	}

	/**
	 * Uses the view's id as a toggle: 0 means collapsed, and any other value means expanded.
	 * bindProductDetails starts it at 1 and stores the content layout in the tag, so this method
	 * needs both set there.
	 */
	public void onClickPlusMinus(View v) {

		LinearLayout contentItemsLayout = (LinearLayout) v.getTag();

		if (v.getId() == 0) {
			((ImageView) v).setImageResource(Drawable.btn_minus);
			v.setId(1);
			contentItemsLayout.setVisibility(View.VISIBLE);
		} else {
			((ImageView) v).setImageResource(Drawable.btn_plus);
			v.setId(0);
			contentItemsLayout.setVisibility(View.GONE);
		}
	}

	public void onClickSearch(View v) {

	}

	/**
	 * Rejects text without an '@' or of three characters or fewer; for example "a@b" is rejected
	 * and "a@bc" is accepted. The request runs on a background thread that only prints errors, and
	 * the field is cleared and the panel hidden without waiting for it.
	 */
	public void onClickSend(View v) {

		final String email = ((EditText) comingSoonView
				.findViewById(Id.edittext_enter_your_email)).getText().toString();

		if (!email.contains("@") || email.length() <= 3) {
			Toast.makeText(getApplicationContext(), Strings.not_valid_mail,
					Toast.LENGTH_SHORT).show();
			return;
		}

		new Thread(new Runnable() {

			public void run() {
				Log.d("THREAD", "RUN");
				try {
					RestClient.productReadyMail(email, currentProduct,
							ActivityProductDetails.this);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();

		((EditText)comingSoonView.findViewById(Id.edittext_enter_your_email)).setText("");
		comingSoonView.setVisibility(View.GONE);
	}

	@Override
	public void onClickShoppingCart(View v) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	/**
	 * Builds one of two UIs by orientation. Portrait only finds the views and sets the scroll
	 * listener, because product data is bound in onResume. Landscape builds the full-screen pager
	 * from the static currentProduct at currentPageIndex, where a tap returns to portrait. The
	 * pulse animation is loaded in both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			setContentView(Layout.activity_product_details);
			setBehindContentView(Layout.side_menu);

			tryAgainView = findViewById(Id.dialog_please_try_again);
			helpView = findViewById(Id.item_help);
			comingSoonView = findViewById(Id.item_coming_soon);

			fullScreenPager = (ViewPager) findViewById(Id.pager_fullScreen);
			currentPageIndex = 0;
			fullSizeImageView = (ImageView) findViewById(Id.imageview_full_size);

			scrollView = (CustomScrollView) findViewById(Id.scroll_view_info);
			buyItView = findViewById(Id.item_buy_it);
			buyItHeaderView = findViewById(Id.item_buy_it_header);
			shippingInfoView = findViewById(Id.item_shipping_info);
			buyItButton = buyItView.findViewById(Id.button_choose);
			buyItHeaderButton = buyItHeaderView
					.findViewById(Id.button_choose);
			// Only the header copy of the choose button gets this background; the bottom one keeps
			// its layout background.
			buyItHeaderButton
					.setBackgroundResource(Drawable.btn_blue_light);

			scrollView
					.setScrollViewChangedListener(new CustomScrollView.OnScrollViewChangedListener() {

						@Override
						public void onScrollViewChanged(int x, int y, int oldx, int oldy) {
							// getLocalVisibleRect is false once the image pager has scrolled fully
							// out of view. The header copy of the buy bar then shows in place of
							// the bottom one, and the swap reverses when the pager comes back into
							// view.
							scrollView.getHitRect(hitRect);

							if (!productImagesPager
									.getLocalVisibleRect(hitRect)) {
								buyItHeaderView.setVisibility(View.VISIBLE);
								buyItView.setVisibility(View.GONE);
							} else {
								buyItHeaderView.setVisibility(View.GONE);
								buyItView.setVisibility(View.VISIBLE);
							}
						}
					});
		} else {

			setContentView(Layout.activity_product_details);
			setBehindContentView(Layout.side_menu);
			Logger.debug(" " + (currentProduct == null));

			fullScreenPager = (ViewPager) findViewById(Id.pager_fullScreen);
			// FIT_CENTER keeps the whole image visible here, while the portrait pager uses FIT_XY
			// to fill its fixed box.
			ProductImagePagerAdapter adapter = new ProductImagePagerAdapter(
					this, currentProduct, ScaleType.FIT_CENTER);
			fullScreenPager.setAdapter(adapter);
			Logger.debug("Current " + currentPageIndex);
			fullScreenPager.setCurrentItem(currentPageIndex);
			// A tap is a down and an up less than 5 px apart horizontally. For example, a down at
			// 100 and an up at 103 returns to portrait and consumes the event, while an up at 140
			// counts as a swipe and is passed on so the pager can turn the page.
			fullScreenPager.setOnTouchListener(new OnTouchListener() {

				float downX = 0, upX = 0;
				float slop = 5;

				public boolean onTouch(View v, MotionEvent event) {

					float currentX;

					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						currentX = event.getX();
						downX = currentX;
						break;
					case MotionEvent.ACTION_UP:
						currentX = event.getX();
						upX = currentX;
						if (Math.abs(downX - upX) < slop) {
							ActivityProductDetails.this
									.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							isFullScreen = false;
							return true;
						}
						downX = 0;
						upX = 0;
						break;
					}
					return false;
				}
			});
			layoutInflater = LayoutInflater.from(this);

			indicatorsLayout = (LinearLayout) findViewById(Id.layout_indicators);
			indicatorsLayout.removeAllViews();

			// One dot is added per AppDetails type across all product images, and dots appear only
			// when there are at least two. With three AppDetails images, three dots are added and
			// the first is drawn green.
			int appDetailsTypesNumber = 0;
			if (currentProduct != null)
				for (Product.ProductImage pi : currentProduct.getProductImage())
					for (String s : pi.getTypes())
						if (s.equalsIgnoreCase("AppDetails"))
							appDetailsTypesNumber += 1;

			if (appDetailsTypesNumber > 1) {
				for (int i = 0; i < appDetailsTypesNumber; i++) {
					View iView = layoutInflater
							.inflate(Layout.item_indicator, null);
					iView.findViewById(Id.imageview_indicator)
							.setBackgroundResource(Drawable.icon_indicator_white);
					indicatorsLayout.addView(iView);
				}

				if (indicatorsLayout.getChildCount() > 0)
					indicatorsLayout.getChildAt(0)
							.findViewById(Id.imageview_indicator)
							.setBackgroundResource(Drawable.icon_indicator_green);
			}

			fullScreenPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// Storing the index lets the portrait instance and a later rotation open the
					// same page.
					currentPageIndex = position;
					Logger.debug("setting current" + position);
					if (indicatorsLayout.getChildCount() > 0) {
						for (int i = 0; i < indicatorsLayout.getChildCount(); i++) {
							indicatorsLayout.getChildAt(i)
									.findViewById(Id.imageview_indicator)
									.setBackgroundResource(Drawable.icon_indicator_white);
						}
						// Assumes the dot count equals the number of pager pages, so a selected
						// position always has a dot at that index.
						indicatorsLayout.getChildAt(position)
								.findViewById(Id.imageview_indicator)
								.setBackgroundResource(Drawable.icon_indicator_green);
					}

				}
			});
		}
		// Loaded in both orientations; only the portrait views use it, through the timer and
		// stopAnimations.
		pulseAnimation = AnimationUtils.loadAnimation(this, Anim.pulse_anim);
	}

	/**
	 * In portrait, rebuilds the whole page for the intent's product on every resume: prices, dots,
	 * pager, description, and the background loads. The timer then restarts the pulse countdown.
	 * In landscape only the superclass runs, since onCreate already built the full-screen pager.
	 */
	@Override
	protected void onResume() {

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			layoutInflater = LayoutInflater.from(this);

			// Currency and country are read back from JSON kept in shared preferences, with an
			// empty string passed when nothing is stored.
			currency = Currency.fromJsonString(getSharedPreferences()
					.getString("currency", ""));
			selectedCountry = Country.fromJsonString(getSharedPreferences()
					.getString("country", ""));

			String stringExtra = getIntent().getStringExtra("product");
			// The loads below start again, so an earlier failure no longer holds.
			loadFailed = false;

			try {
				currentProduct = new Product(new JSONObject(stringExtra));

				// An entry in productsAll with the same id replaces the product parsed from the
				// intent, so the shared list takes precedence.
				if (productsAll != null) {
					for (int i = 0; i < productsAll.size(); i++) {

						if (productsAll.get(i).getId() == currentProduct
								.getId()) {
							currentProduct = productsAll.get(i);
							break;
						}
					}
				}
				TextView retailPriceTextView = (TextView) findViewById(Id.textview_static_price);
				retailPriceTextView.setText(getString(Strings.retail_price,
						currentProduct.getRetailPrice().getFormatedPrice()));
				// Combining with the existing flags keeps the text's other paint settings and adds
				// strike-through to the retail price.
				retailPriceTextView.setPaintFlags(retailPriceTextView
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				TextView retailPriceTextViewCopy = (TextView) findViewById(Id.textview_static_price_copy);
				retailPriceTextViewCopy.setText(getString(Strings.retail_price,
						currentProduct.getRetailPrice().getFormatedPrice()));
				retailPriceTextViewCopy.setPaintFlags(retailPriceTextView
						.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

				indicatorsLayout = (LinearLayout) findViewById(Id.layout_indicators);
				indicatorsLayout.removeAllViews();

				int appDetailsTypesNumber = 0;
				if (currentProduct != null)
					for (Product.ProductImage pi : currentProduct
							.getProductImage())
						for (String s : pi.getTypes())
							if (s.equalsIgnoreCase("AppDetails"))
								appDetailsTypesNumber += 1;

				if (appDetailsTypesNumber > 1) {
					for (int i = 0; i < appDetailsTypesNumber; i++) {
						View iView = layoutInflater.inflate(
								Layout.item_indicator, null);
						iView
								.findViewById(Id.imageview_indicator)
								.setBackgroundResource(Drawable.icon_indicator_white);
						indicatorsLayout.addView(iView);
					}

					if (indicatorsLayout.getChildCount() > 0)
						indicatorsLayout.getChildAt(0)
								.findViewById(Id.imageview_indicator)
								.setBackgroundResource(Drawable.icon_indicator_green);
				}

				productImagesPager = (ViewPager) findViewById(Id.productImagesPager);
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// The pager takes the full screen width and a height of 5/7 of it; a width of 1080
				// gives 1080 / 7 * 5 = 771.43, cast to 771.
				int width = metrics.widthPixels;
				RelativeLayout.LayoutParams pagerLayoutParams = new RelativeLayout.LayoutParams(width,
						(int) ((float) width / 7 * 5));
				productImagesPager.setLayoutParams(pagerLayoutParams);
				ProductImagePagerAdapter adapter = new ProductImagePagerAdapter(
						this, currentProduct, ScaleType.FIT_XY);
				productImagesPager.setAdapter(adapter);
				productImagesPager
						.setOnPageChangeListener(new OnPageChangeListener() {

							@Override
							public void onPageScrollStateChanged(int state) {
							}

							@Override
							public void onPageScrolled(int position, float positionOffset,
									int positionOffsetPixels) {
							}

							@Override
							public void onPageSelected(int position) {
								currentPageIndex = position;
								Logger.debug("setting current" + position);
								if (indicatorsLayout.getChildCount() > 0) {
									for (int i = 0; i < indicatorsLayout
											.getChildCount(); i++) {
										indicatorsLayout
												.getChildAt(i)
												.findViewById(
														Id.imageview_indicator)
												.setBackgroundResource(Drawable.icon_indicator_white);
									}
									indicatorsLayout
											.getChildAt(position)
											.findViewById(Id.imageview_indicator)
											.setBackgroundResource(Drawable.icon_indicator_green);
								}

							}
						});
				// Uses the same 5 px tap rule as the full-screen pager, but a tap here requests
				// landscape and sets isFullScreen, which back and onClickImgFullScreen later read.
				productImagesPager.setOnTouchListener(new OnTouchListener() {

					float downX = 0, upX = 0;
					float slop = 5;

					public boolean onTouch(View v, MotionEvent event) {

						float currentX;

						switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							currentX = event.getX();
							downX = currentX;
							break;
						case MotionEvent.ACTION_UP:
							currentX = event.getX();
							upX = currentX;
							if (Math.abs(downX - upX) < slop) {
								ActivityProductDetails.this
										.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								isFullScreen = true;
								return true;
							}
							downX = 0;
							upX = 0;
							break;
						}
						return false;
					}
				});

				// Only products outside the upload path load variants; startImageUpload below
				// handles the rest.
				if (currentProduct.getId() != 49
						&& currentProduct.getId() != 50
						&& currentProduct.getId() != 48
						&& currentProduct.getId() != Constants.ProductIds.METAL_MAGNETS
						&& currentProduct.getId() != Constants.ProductIds.COASTERS) {
					new Thread(new Runnable() {

						public void run() {

							// Returns without sending any message when a previous resume already
							// loaded the lists; startChooseActivity then uses them directly.
							if (productVariantStrings != null
									|| productOptionStrings != null)
								return;

							ProductVariants pvs = null;

							Message message = new Message();
							// Starts as the failure code and changes to 1 only after both lists
							// are stored.
							message.arg1 = 2;

							try {
								pvs = RestClient.getProductVariants(currentProduct.getId(),
								selectedCountry.getCode(), currency.getCode(),
								getLanguage(), ActivityProductDetails.this);

								ArrayList<ProductVariant> productVariants = pvs.getProductVariants();

								ArrayList<ProductOption> productOptions = pvs.getProductOptions();

								ArrayList<String> pvs_list = new ArrayList<String>();
								ArrayList<String> pos_list = new ArrayList<String>();

								for (ProductVariant pv: productVariants) {
									pvs_list.add(pv.toString());
								}

								for (ProductOption po: productOptions) {
									pos_list.add(po.toString());
								}

								// Both lists are assigned before the message is sent, so the
								// handler's arg1=1 branch finds them set.
								productVariantStrings = pvs_list;
								productOptionStrings = pos_list;

								message.arg1 = 1;

							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Sent whether the load succeeded or one of the three caught
							// exceptions was thrown, so the handler either opens the choose screen
							// or shows the try-again notice.
							messageHandler.sendMessage(message);
						}
					}).start();
				}

				// The views must be bound before the ship estimate arrives, because the handler
				// writes into shippingInfoView and the price texts.
				bindProductDetails(currentProduct);
				fetchShipPriceEstimate();
				startImageUpload();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even when the product JSON failed to parse, so the pulse countdown always
			// restarts on a portrait resume.
			startTimeoutThread();
		}
		super.onResume();
	}
}
