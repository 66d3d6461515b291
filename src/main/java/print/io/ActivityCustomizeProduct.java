/*
 * Lets a user lay photos out on a printable product, preview the result and put it in the shopping
 * cart. onCreate reads the product, variant, layout and colors either from a "cart_item" parcel or
 * from separate intent extras, then initializes the CustomizeProductView and calls
 * setupEditLayout, which switches between a read-only preview with detail hints and the editable
 * screen. A load listener counts photos as they become ready and starts a random arrangement
 * through getShuffledIndexes and resetAndReturn. onClickOrder saves a PNG of the product and
 * stores a CartItem. For the throw pillow, finishing the front side opens a second instance of
 * this activity for the back side, and the text of textview_back_front_side tells later steps
 * which side is on screen.
 */
package print.io;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.superactivities.SuperActivityCustomizeProduct;
import print.io.view.CustomizeProductView;

import unnamed.AppResources;
import unnamed.ResponseCallback;
import unnamed.FacebookShareHelper;
import unnamed.ImageLoader;
import unnamed.Logger;

public class ActivityCustomizeProduct extends SuperActivityCustomizeProduct {

	/**
	 * Raw JSON for the product, kept as a string so it can be stored unchanged in the CartItem
	 * built by onClickOrder.
	 */
	private String productString;
	/**
	 * Raw JSON for the chosen variant. It is parsed into productVariant in onCreate and replaced
	 * when the color/style screen returns a new one.
	 */
	private String productVariantString;
	/**
	 * Index of the cart item being edited, or -1 for a new item; onClickOrder removes the old
	 * entry and adds the new one back at this same index.
	 */
	private int cartItemPosition;
	private Product product;
	private ProductVariant productVariant;
	private CustomizeProduct customizeProduct;
	/**
	 * Defaults to -2, which setupEditLayout reads as "no color chosen" and so leaves out the hex
	 * color hint.
	 */
	private int selectedColor = -2;
	/**
	 * Defaults to -1; this and selectedColor are passed to CustomizeProductView.init and copied
	 * into every CartItem built here.
	 */
	private int selectedColorType = -1;
	private View editToolsView;
	private View optionsView;

	/**
	 * Incremented by the load listener for each ready photo and compared with
	 * selectedPhotos.size() to decide when an automatic arrangement may run.
	 */
	private int downloadedImages = 0;
	private boolean sharedOnFacebook = false;
	/**
	 * True when the "from" extra is set, meaning a front-side instance launched this one to edit
	 * the throw pillow's back side.
	 */
	private boolean fromFrontSide = false;
	/**
	 * Set when product details fail to download, so the next onClickOk closes the activity instead
	 * of only hiding the dialogs.
	 */
	private boolean finishOnOk = false;
	/**
	 * Makes the share question appear at most once per instance; the second pass through
	 * onClickOrder skips the dialog and places the order.
	 */
	private boolean askedToShare = false;
	/**
	 * Read from the auto-arrange extra, which defaults to true; it is false when the activity is
	 * recreated from a preview or returns from the option screen.
	 */
	private boolean autoArrange;

	/**
	 * Puts all four tabs back into their unselected look: a colored icon and text on a transparent
	 * background. Each tab handler calls this first and then repaints the tapped tab with a white
	 * icon on that tab's color.
	 */
	private void resetTabBar() {
		TextView photosTab = (TextView) findViewById(AppResources.Id.tab_bar)
				.findViewById(AppResources.Id.textview_photos);
		TextView editToolsTab = (TextView) findViewById(AppResources.Id.tab_bar)
				.findViewById(AppResources.Id.textview_edit_tools);
		TextView optionsTab = (TextView) findViewById(AppResources.Id.tab_bar)
				.findViewById(AppResources.Id.textview_options);
		TextView layoutTab = (TextView) findViewById(AppResources.Id.tab_bar)
				.findViewById(AppResources.Id.textview_layout);

		photosTab.setSelected(false);
		editToolsTab.setSelected(false);
		optionsTab.setSelected(false);
		layoutTab.setSelected(false);

		photosTab.setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_abc_blue, 0, 0);
		photosTab.setTextColor(this.getResources().getColor(
				AppResources.Color.blue_light));
		photosTab.setBackgroundResource(AppResources.Drawable.bg_selector_transparent);

		editToolsTab.setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_effects_green2, 0, 0);
		editToolsTab.setTextColor(this.getResources().getColor(
				AppResources.Color.green));
		editToolsTab.setBackgroundResource(AppResources.Drawable.bg_selector_transparent);

		optionsTab.setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_layout_red2, 0, 0);
		optionsTab.setTextColor(this.getResources().getColor(AppResources.Color.orange));
		optionsTab.setBackgroundResource(AppResources.Drawable.bg_selector_transparent);

		layoutTab.setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_options_purple2, 0, 0);
		layoutTab.setTextColor(this.getResources().getColor(AppResources.Color.purple));
		layoutTab.setBackgroundResource(AppResources.Drawable.bg_selector_transparent);
	}

	/**
	 * Writes the current product bitmap as a PNG into the saved-images folder and returns the full
	 * path. The name is the product id, then a random long, then appendix. For example, product 41
	 * and a draw of -123 with appendix "front_side" give "41-123front_side.png". Draws repeat
	 * until the existence check finds no file. If writing fails, dialog_info is shown and the path
	 * is still returned, even though no file may exist there.
	 */
	public String saveProductImage(String appendix) {
		String imageName = null;
		String imagePath = null;
		Random random = new Random();
		Bitmap bmp = customizeProductView.getProductBitmap();
		String path = Constants.PREF_SAVED_IMAGES_PATH;
		// pick a random name that does not exist yet in the images folder
		while (imageName == null) {
			imagePath = new StringBuilder(String.valueOf(product.getId())).append(random.nextLong())
					.toString();
			if (!new File(new StringBuilder(String.valueOf(path)).append("/").append(imagePath)
					.toString()).exists()) {
				imageName = new StringBuilder(String.valueOf(imagePath)).append(appendix)
						.toString();
			}
		}
		// The folder is created on first use so the FileOutputStream below can open the file.
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, new StringBuilder(String.valueOf(imageName)).append(".png")
				.toString());
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			findViewById(AppResources.Id.dialog_info).setVisibility(View.VISIBLE);
			e.printStackTrace();
		} catch (IOException e) {
			findViewById(AppResources.Id.dialog_info).setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
		// The returned path is rebuilt from the constant and the chosen name, and matches the File
		// written above.
		return new StringBuilder(String.valueOf(Constants.PREF_SAVED_IMAGES_PATH)).append("/")
				.append(imageName).append(".png").toString();
	}

	/**
	 * Clears every placed image, then fills the slots in order using the shuffled holder indexes.
	 * Each slot is highlighted before placeImage, which appears to be how placeImage knows the
	 * target slot. It ends by hiding the auto-arrange prompt.
	 */
	public void resetAndReturn() {
		customizeProductView.resetSubimages();
		Log.d(new StringBuilder(String.valueOf(getClass().getSimpleName()))
				.append("*****************autoArrangeImages").toString(), new StringBuilder(
				"Subimages().size(): ").append(this.customizeProduct.getSubimages().size()).toString());
		ArrayList list = getShuffledIndexes();
		// The loop runs while i is at most the slot count. Whenever the list has no entry for i,
		// get throws and the catch falls back to holder 0.
		for (int i = 0; i <= this.customizeProduct.getSubimages().size(); i++) {
			this.customizeProductView.setHighlightedSubimage(i);
			int position;
			try {
				position = ((Integer) list.get(i)).intValue();
			} catch (Exception exception) {
				position = 0;
			}
			Log.d(getClass().getSimpleName(), new StringBuilder("on field: ").append(i)
					.append(" set image with index: ").append(position).toString());
			// Slots whose chosen photo has not loaded yet are skipped, so calling this before all
			// photos are ready leaves some slots empty.
			if (this.loadedHolders.size() > position) {
				customizeProductView.placeImage(
						this.loadedHolders.get(position).image,
						loadedHolders.get(position));
			}
		}
		hideAutoArrangeLayout();
	}

	/**
	 * Returns one loaded-holder index per subimage slot, in random order. The list is built from a
	 * shuffled pool of indexes and repeats the pool when there are more slots than photos.
	 */
	public ArrayList<Integer> getShuffledIndexes() {
		ArrayList list = new ArrayList(this.customizeProduct.getSubimages().size());
		ArrayList indexes = new ArrayList();
		// On the throw pillow's back side, the pool starts with holders whose photo id does not
		// appear in the front-side layout. Used photos are added only when there are too few
		// unused ones to fill every slot.
		if ((this.product.getId() == Constants.ProductIds.THROW_PILLOW) && (fromFrontSide)) {
			try {
				// The front-side layout comes from the "customize_product" extra, which the front
				// instance sets to its finished layout before starting this one.
				CustomizeProduct frontSideProduct = new CustomizeProduct(
						getIntent().getStringExtra(
								"customize_product"));
				int i = 0;
				Iterator iterator = this.loadedHolders.iterator();
				while (iterator.hasNext()) {
					SuperActivityCustomizeProduct.ThumbnailHolder holder = (SuperActivityCustomizeProduct.ThumbnailHolder) iterator
							.next();
					int k = 0;
					// Linear search of the front layout for this holder's photo id. When k reaches
					// the subimage count, no match was found.
					while ((k < frontSideProduct.getSubimages().size())
							&& (holder.photo.getId() != frontSideProduct
									.getSubimages().get(k).photoData.getId())) {
						k++;
					}
					// photos not used on the front side come first
					if (k == frontSideProduct.getSubimages().size()) {
						indexes.add(Integer.valueOf(i));
					}
					i++;
				}
				// Tops the pool up with holder indexes not already in it, in ascending order,
				// until it covers every slot or all holders are used.
				if (indexes.size() < this.customizeProduct.getSubimages().size()) {
					for (int j = 0; (indexes.size() < this.customizeProduct.getSubimages().size())
							&& (j < this.loadedHolders.size()); j++) {
						if (!indexes.contains(Integer.valueOf(j))) {
							indexes.add(Integer.valueOf(j));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// Outside the back-side case, the pool is every index of selectedPhotos.
			for (int i = 0; i < this.selectedPhotos.size(); i++) {
				indexes.add(Integer.valueOf(i));
			}
		}
		// Seeding from nanoTime gives a different order on each call, so repeated Randomize taps
		// give new layouts.
		Collections.shuffle(indexes, new Random(System.nanoTime()));
		// Slots past the pool size reuse pool entries cyclically. With a shuffled pool of [2, 0,
		// 1] and 5 slots, the result is 2, 0, 1, 2, 0. An empty pool gives an empty list, and
		// resetAndReturn then falls back to holder 0 for every slot.
		for (int i = 0; i < this.customizeProduct.getSubimages().size(); i++) {
			if (indexes.size() > i) {
				list.add(indexes.get(i));
			} else {
				if (indexes.size() == 0) {
					continue;
				}
				list.add(indexes.get(i % indexes.size()));
			}
		}
		return list;
	}

	/**
	 * Hides the choice between random and manual arrangement. It starts the help video only while
	 * the "play__help_video" preference is true; that preference defaults to false and is cleared
	 * when the video returns RESULT_OK.
	 */
	public void hideAutoArrangeLayout() {
		findViewById(AppResources.Id.layout_auto_arrange).setVisibility(View.GONE);
		if (getSharedPreferences().getBoolean("play__help_video", false)) {
			startHelpVideo(null);
		}
	}

	/**
	 * Sets up the screen for preview mode, which shows detail fields with hints filled from the
	 * variant options, or for edit mode, which shows the photo strip, overlay buttons and tab bar.
	 * Preview mode is chosen by the preview extra read in onCreate.
	 */
	public void setupEditLayout() {
		if (previewMode) {
			this.photosScrollView.setVisibility(View.INVISIBLE);
			findViewById(AppResources.Id.overlay_buttons).setVisibility(View.GONE);
			findViewById(AppResources.Id.layout_shopping_cart).setVisibility(View.GONE);
			findViewById(AppResources.Id.dummy).setVisibility(View.GONE);
			findViewById(AppResources.Id.imageview_info).setVisibility(View.GONE);
			findViewById(AppResources.Id.layout_double_tap).setVisibility(View.GONE);
			findViewById(AppResources.Id.layout_double_click).setVisibility(View.GONE);
			findViewById(AppResources.Id.tab_bar).setVisibility(View.INVISIBLE);

			// The phone and grid type rows appear for every product except the shower curtain,
			// product 62 and the message grid product. Those three show the image count in the
			// case type field further down.
			if ((this.product.getId() != Constants.ProductIds.SHOWER_CURTAIN)
					&& (!(this.product.getId() == 62))
					&& (this.product.getId() != Constants.ProductIds.MESSAGE_GRID_PRODUCT)) {
				this.previewDetailsLayout.findViewById(
						AppResources.Id.phone_and_grid_type_txt_view).setVisibility(View.VISIBLE);
				this.previewDetailsLayout
						.findViewById(AppResources.Id.phone_and_grid_type_edit_text)
						.setVisibility(View.VISIBLE);
			}

			// The "see other side" button is offered only for a throw pillow from the cart whose
			// back image path is not empty.
			if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
				CartItem cartItem = (CartItem) getIntent().getParcelableExtra("cart_item");
				if ((cartItem != null)
						&& (!cartItem
								.getProductImageBack()
								.equals(""))) {
					this.previewDetailsLayout.findViewById(
							AppResources.Id.button_see_other_side).setVisibility(View.VISIBLE);
				}
			}
			this.previewDetailsLayout.setVisibility(View.VISIBLE);

			// The eight detail views are looked up once. The null check on phoneTypeEditText
			// stands in for all of them, because they are always assigned together.
			if (this.phoneTypeEditText == null) {
				this.phoneTypeEditText = ((EditText) this.previewDetailsLayout.findViewById(AppResources.Id.edittext_phone_type));
				phoneTypeLabel = ((TextView) this.previewDetailsLayout.findViewById(AppResources.Id.dummy_phone_type));
				gridTypeEditText = ((EditText) this.previewDetailsLayout.findViewById(AppResources.Id.edittext_grid_type));
				gridTypeLabel = (TextView) this.previewDetailsLayout.findViewById(AppResources.Id.dummy_grid_type);
				caseColorEditText = ((EditText) this.previewDetailsLayout.findViewById(AppResources.Id.edittext_case_color));
				caseColorLabel = (TextView) this.previewDetailsLayout.findViewById(AppResources.Id.dummy_case_color);
				caseTypeEditText = (EditText) this.previewDetailsLayout.findViewById(AppResources.Id.edittext_case_type);
				caseTypeLabel = (TextView) this.previewDetailsLayout.findViewById(AppResources.Id.dummy_case_type);
			}

			// These three names are matched, ignoring case, against the variant's option names to
			// decide which option fills the phone type, case color and case type hints.
			String phoneTypeOptionName = "";
			String caseColorOptionName = "";
			String caseTypeOptionName = "";
			if (this.product != null) {
				int productId = this.product.getId();

				// Picks the labels and option names for each product id. Where a label is not set
				// here, the layout's own label text stays in place.
				if (productId == 57) {
					phoneTypeOptionName = "Phone Model for Case";
					caseColorOptionName = "";
					caseTypeOptionName = "Case Style";
				} else {
					if (productId == 58) {
						phoneTypeOptionName = "Tablet Model for Case";
						caseColorOptionName = "";
						caseTypeOptionName = "Case Style";
					} else {
						if (productId == 43) {
							phoneTypeLabel.setText(AppResources.Strings.device_type_canvas);
							caseColorLabel.setText(AppResources.Strings.canvas_size);
							caseTypeLabel.setText(AppResources.Strings.canvas_wrap_type);
							phoneTypeOptionName = "Shape";
							caseColorOptionName = "Canvas Size";
							caseTypeOptionName = "Wrap Type";
						} else {
							if (productId == 41) {
								phoneTypeLabel.setText(AppResources.Strings.device_type_framed_prints);
								caseColorLabel.setText(AppResources.Strings.framed_prints_size);
								caseTypeLabel.setText(AppResources.Strings.framed_prints_wrap_type);
								phoneTypeOptionName = "Print Type";
								caseColorOptionName = "Print Size";
								caseTypeOptionName = "Frame Color";
							} else {
								if (productId == 42) {
									phoneTypeLabel.setText(AppResources.Strings.device_type_metal_prints);
									caseColorLabel.setText(AppResources.Strings.metal_prints_size);
									caseTypeLabel.setText(AppResources.Strings.secret_message);
									phoneTypeOptionName = "Shape";
									caseColorOptionName = "Metal Print Size";
									caseTypeOptionName = "";
								} else {
									if (productId == Constants.ProductIds.ACRYLIC_PRINTS) {
										phoneTypeLabel.setText(AppResources.Strings.device_type_acrylic_prints);
										caseColorLabel.setText(AppResources.Strings.acrylic_prints_size);
										caseTypeLabel.setText(AppResources.Strings.acrylic_prints__wrap_type);
										phoneTypeOptionName = "Shape";
										caseColorOptionName = "Print Size";
										caseTypeOptionName = "Thickness";
									} else {
										if ((productId == Constants.ProductIds.FLEECE_BLANKET)
												|| (productId == Constants.ProductIds.BLANKET)) {
											phoneTypeLabel.setText(AppResources.Strings.device_type_flece_blanket);
											caseColorLabel.setText(AppResources.Strings.flece_blankets_color);
											caseTypeLabel.setText(AppResources.Strings.secret_message);
											phoneTypeOptionName = "Blanket Size";
											caseColorOptionName = "";
											caseTypeOptionName = "";
										} else {
											if (productId == Constants.ProductIds.SHOWER_CURTAIN) {
												caseColorLabel.setText(AppResources.Strings.shower_curtain_color);
												caseTypeLabel.setText(AppResources.Strings.grid_type);
												phoneTypeOptionName = "";
												caseColorOptionName = "";
												caseTypeOptionName = "";
											} else {
												if (productId == 62) {
													caseColorLabel.setText(AppResources.Strings.secret_message);
													caseTypeLabel.setText(AppResources.Strings.grid_type);
													caseColorEditText.setHint(AppResources.Strings.we_love_you);
													phoneTypeOptionName = "";
													caseColorOptionName = "";
													caseTypeOptionName = "";
												} else {
													if (productId == Constants.ProductIds.THROW_PILLOW) {
														phoneTypeLabel.setText(AppResources.Strings.throw_pillow_type);
														caseColorLabel.setText(AppResources.Strings.background_color);
														caseTypeLabel.setText(AppResources.Strings.throw_pillow_size);
														phoneTypeOptionName = "Pillow Type";
														caseColorOptionName = "";
														caseTypeOptionName = "Pillow Size";
													} else {
														if (productId == 47) {
															phoneTypeLabel.setText(AppResources.Strings.device_type_acrylic_blocks);
															caseColorLabel.setText(AppResources.Strings.acrylic_prints_size);
															caseTypeLabel.setText(AppResources.Strings.secret_message);
															phoneTypeOptionName = "Acrylic Block Thickness";
															caseColorOptionName = "Block Size";
															caseTypeOptionName = "";
														} else {
															if (productId == Constants.ProductIds.WOOD_PRINTS) {
																phoneTypeLabel.setText(AppResources.Strings.device_type_wood_prints);
																caseColorLabel.setText(AppResources.Strings.wood_prints_size);
																caseTypeLabel.setText(AppResources.Strings.secret_message);
																phoneTypeOptionName = "Shape";
																caseColorOptionName = "Wood Size";
																caseTypeOptionName = "";
															} else {
																// For the beach bag, the case type and case color
																// rows are hidden entirely; only the bag size is
																// shown.
																if (productId == Constants.ProductIds.BEACH_BAG) {
																	phoneTypeLabel.setText(AppResources.Strings.beach_bag_size);
																	caseColorLabel.setText(AppResources.Strings.background_color);
																	caseTypeLabel.setText(AppResources.Strings.secret_message);
																	this.findViewById(
																			AppResources.Id.case_type_edit_text_layout)
																			.setVisibility(View.GONE);
																	this.findViewById(
																			AppResources.Id.case_color_edit_text_layout)
																			.setVisibility(View.GONE);
																	phoneTypeOptionName = "Bag Size";
																	caseColorOptionName = "";
																	caseTypeOptionName = "";
																} else {
																	if (productId == Constants.ProductIds.MESSAGE_GRID_PRODUCT) {
																		caseColorLabel.setText(AppResources.Strings.secret_message);
																		caseTypeLabel.setText(AppResources.Strings.grid_type);
																		caseColorEditText.setHint(AppResources.Strings.we_love_you);
																		phoneTypeOptionName = "";
																		caseColorOptionName = "";
																		caseTypeOptionName = "";
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Fills the hints from the variant's options. For each option, the phone type name
				// is tested first, then the case color name, then the case type name.
				if ((this.product.getId() != Constants.ProductIds.SHOWER_CURTAIN)
						&& (!(this.product.getId() == 62))
						&& (this.product.getId() != Constants.ProductIds.MESSAGE_GRID_PRODUCT)) {
					if (this.productVariant != null) {
						Iterator optionIterator = productVariant.getOptions().iterator();
						while (optionIterator.hasNext()) {
							Option option = (Option) optionIterator.next();
							if (option.getName().equalsIgnoreCase(phoneTypeOptionName)) {
								// For blankets, the beach bag and product 47, the size hint uses
								// the option's plain value for the US and its cm value for every
								// other country. The continue skips the remaining name checks for
								// this option.
								if ((this.product.getId() == Constants.ProductIds.FLEECE_BLANKET)
										|| (this.product.getId() == Constants.ProductIds.BLANKET)
										|| (this.product.getId() == Constants.ProductIds.BEACH_BAG)
										|| (this.product.getId() == 47)) {
									this.phoneTypeEditText
											.setHint(selectedCountry
													.getCode()
													.equalsIgnoreCase(
															"US") ? option
													.getValue()
													: option
															.getCmValue());
									continue;
								}
								this.phoneTypeEditText.setHint(option.getValue());
								continue;
							}

							if (option.getName().equalsIgnoreCase(caseColorOptionName)) {
								// The cm value is used only outside the US and only when the
								// option has one; an empty cm value falls back to the plain value.
								if ((selectedCountry.getCode().equalsIgnoreCase(
										"us"))
										|| (option.getCmValue().equals(
												""))) {
									this.caseColorEditText.setHint(option.getValue());
								} else {
									this.caseColorEditText.setHint(option.getCmValue());
								}
							} else {
								if (option.getName().equalsIgnoreCase(
										caseTypeOptionName)) {
									// Only the throw pillow's size switches units by country;
									// other products always show the plain value.
									if (this.product.getId() == Constants.ProductIds.THROW_PILLOW) {
										this.caseTypeEditText
												.setHint(this.selectedCountry
														.getCode()
														.equalsIgnoreCase("us") ? option
														.getValue()
														: option
																.getCmValue());
									} else {
										this.caseTypeEditText.setHint(option.getValue());
									}
								}
							}
						}
					}
					// Products without a case type option show the we_love_you string as the case
					// type hint.
					if (caseTypeOptionName.equals("")) {
						this.caseTypeEditText.setHint(AppResources.Strings.we_love_you);
					}
				}
				// With no case color option and a chosen color, the hint becomes the color's hex
				// ARGB. For example, opaque black (-16777216) becomes "#ff000000", because
				// toHexString prints negative ints as 8 unsigned digits.
				if ((caseColorOptionName.equals("")) && (this.selectedColor != -2)) {
					this.caseColorEditText.setHint(new StringBuilder("#").append(
							Integer.toHexString(this.selectedColor)).toString());
				}
			}

			// Shows the slot count with a singular or plural word, for example "1 image" or "4
			// images". The grid type field is used normally, and the case type field for the three
			// products excluded above. A count of 0 leaves the hint as it was.
			if ((this.customizeProduct != null) && (this.customizeProduct.getSubimages() != null)) {
				if (this.customizeProduct.getSubimages().size() == 1) {
					if ((this.product.getId() != Constants.ProductIds.SHOWER_CURTAIN)
							&& (!(this.product.getId() == 62))
							&& (this.product.getId() != Constants.ProductIds.MESSAGE_GRID_PRODUCT)) {
						this.gridTypeEditText.setHint(
								new StringBuilder(String.valueOf(customizeProduct.getSubimages()
										.size())).append(" ").append(
												getString(AppResources.Strings.image))
										.toString());
					} else {
						this.caseTypeEditText.setHint(new StringBuilder(String.valueOf(customizeProduct
								.getSubimages().size()))
								.append(" ").append(
										getString(AppResources.Strings.image))
								.toString());
					}
				} else if (this.customizeProduct.getSubimages().size() > 1) {
					if ((this.product.getId() != Constants.ProductIds.SHOWER_CURTAIN)
							&& (!(this.product.getId() == 62))
							&& (this.product.getId() != Constants.ProductIds.MESSAGE_GRID_PRODUCT)) {
						this.gridTypeEditText.setHint(new StringBuilder(String.valueOf(customizeProduct
								.getSubimages().size())).append(" ").append(
								getString(AppResources.Strings.images))
								.toString());
					} else {
						this.caseTypeEditText.setHint(new StringBuilder(String.valueOf(customizeProduct
								.getSubimages().size()))
								.append(" ").append(
										getString(AppResources.Strings.images))
								.toString());
					}
				}
			}

			TextView orderTextView = (TextView) findViewById(AppResources.Id.textview_order);
			// In preview the order button reads "edit"; onClickOrder in preview mode reopens this
			// screen for editing.
			orderTextView.setText(AppResources.Strings.edit);

			if (this.product.getId() == Constants.ProductIds.THROW_PILLOW) {
				findViewById(AppResources.Id.textview_back_front_side)
						.setVisibility(View.VISIBLE);
			} else if (this.product.getId() == Constants.ProductIds.BEACH_BAG) {
				((TextView) findViewById(AppResources.Id.textview_dotted_line))
						.setText(AppResources.Strings.beach_bag_customize_info_text);
				findViewById(AppResources.Id.textview_dotted_line)
						.setVisibility(View.VISIBLE);
			} else if ((this.product.getId() == 57) || (this.product.getId() == 58)) {
				((TextView) findViewById(AppResources.Id.textview_dotted_line))
						.setText(AppResources.Strings.phone_tablet_customize_info_text);
				findViewById(AppResources.Id.textview_dotted_line)
						.setVisibility(View.VISIBLE);
			}

		} else {
			// In edit mode, the photo strip is shown only when PIO allows photos on the customize
			// screen.
			if (PIO.isShowPhotosInCustomize()) {
				photosScrollView.setVisibility(View.VISIBLE);
			} else {
				photosScrollView.setVisibility(View.GONE);
			}

			previewDetailsLayout.setVisibility(View.GONE);

			findViewById(AppResources.Id.overlay_buttons).setVisibility(
					View.VISIBLE);
			findViewById(AppResources.Id.layout_shopping_cart).setVisibility(
					View.VISIBLE);
			findViewById(AppResources.Id.dummy).setVisibility(View.VISIBLE);
			findViewById(AppResources.Id.imageview_info).setVisibility(
					View.VISIBLE);

			// An item reopened from its cart preview is saved rather than bought.
			((TextView) findViewById(AppResources.Id.textview_order))
					.setText(getIntent().getBooleanExtra("com.picture.app.created_from_preview", false)
							? AppResources.Strings.save : AppResources.Strings.buy_it);

			findViewById(AppResources.Id.tab_bar).setVisibility(View.VISIBLE);

			if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
				findViewById(AppResources.Id.textview_back_front_side).setVisibility(
						View.VISIBLE);

				// A back-side instance labels itself back_side. A front side that has a non-empty
				// back layout, either from the cart item or the background extra, gets a "next"
				// button, because onClickOrder will then move on to the back side.
				if (fromFrontSide) {
					((TextView) findViewById(AppResources.Id.textview_back_front_side))
							.setText(AppResources.Strings.back_side);
				} else {
					String backProductJson = null;
					CartItem cartItem = (CartItem) getIntent().getParcelableExtra("cart_item");
					if (cartItem == null) {
						backProductJson = getIntent().getStringExtra(
								"customize_product_background");
					} else {
						// A cart item stores the front layout at index 0 and the back layout at
						// index 1.
						backProductJson = cartItem.getCustomizeProductStringArray()
								.get(1);
					}
					if ((backProductJson != null) && (!backProductJson.equals(""))) {
						((TextView) findViewById(AppResources.Id.textview_order)).setText(AppResources.Strings.next);
					}
				}
			} else {
				// Products 43 and 41 hide the dotted-line hint. Products 57 and 58 also show an
				// image-manipulation hint above the touch image view.
				if ((product.getId() == 43) || (product.getId() == 41)) {
					findViewById(AppResources.Id.textview_dotted_line).setVisibility(
							View.GONE);
				} else if ((product.getId() == 57) || (product.getId() == 58)) {
					((TextView) findViewById(AppResources.Id.textview_dotted_line))
							.setText(AppResources.Strings.phone_tablet_customize_info_text);
					findViewById(AppResources.Id.textview_dotted_line)
							.setVisibility(View.VISIBLE);

					((TextView) this.editImageLayout.findViewById(
							AppResources.Id.textview_info_above_touchimageview))
							.setText(getString(AppResources.Strings.phone_and_tablet_info_text_image_manip));
					this.editImageLayout.findViewById(
							AppResources.Id.textview_info_above_touchimageview)
							.setVisibility(View.VISIBLE);
				} else if (product.getId() == Constants.ProductIds.BEACH_BAG) {
					((TextView) findViewById(AppResources.Id.textview_dotted_line))
							.setText(AppResources.Strings.beach_bag_customize_info_text);
					findViewById(AppResources.Id.textview_dotted_line)
							.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 56797 is the help-video request from startHelpVideo; RESULT_OK from it stops the video
		// from playing again automatically.
		if (requestCode == 56797) {
			if (resultCode == RESULT_OK) {
				getSharedPreferences().edit().putBoolean("play__help_video", false).commit();
			}
		} else if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				getIntent().putExtra("com.picture.app.edit.auto_arrange", false);
				getIntent().putExtra("com.picture.app.created_from_preview", true);
				getIntent().putExtra("com.picture.app.preview", false);
				getIntent().putExtra("com.picture.app.edit", true);

				CartItem cartItem = (CartItem) getIntent().getParcelableExtra("cart_item");
				ArrayList productStrings = new ArrayList();

				// updateProduct must run before getProduct so the stored layout includes the
				// user's latest changes.
				customizeProductView.updateProduct();
				customizeProduct = customizeProductView.getProduct();

				if (cartItem != null) {
					// The product string comes from Product.toString(), while onCreate parses
					// productString as JSON, so this relies on toString producing that JSON.
					cartItem.setProductString(product.toString());
					cartItem.setProductVariantString(data.getStringExtra("product_variant"));

					// The side label decides which slot gets the current layout. On the front side
					// the list becomes [current, stored back]; on the back side it becomes [front
					// from the extra, current].
					if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
						if (((TextView) findViewById(AppResources.Id.textview_back_front_side))
								.getText().equals(
										getResources().getString(AppResources.Strings.front_side))) {
							productStrings.add(customizeProduct.toJson().toString());
							productStrings.add(cartItem
									.getCustomizeProductStringArray().get(1));
						} else {
							productStrings.add(getIntent().getStringExtra("customize_product"));
							productStrings.add(customizeProduct.toJson().toString());
						}
					} else {
						productStrings.add(this.customizeProduct.toJson().toString());
					}
					cartItem.setCustomizeProductStringArray(productStrings);
					// The fallbacks -2 and -1 match the field defaults, meaning no color chosen.
					cartItem.setSelectedColor(data.getIntExtra("selected_color", -2));
					cartItem.setSelectedColorType(data.getIntExtra("selected_color_type", -1));
					getIntent().putExtra("cart_item", cartItem);
				} else {
					// Without a cart item, a new one is built from the returned variant. If the
					// variant JSON cannot be parsed, the previous productVariant supplies the
					// price.
					this.productVariantString = data.getStringExtra("product_variant");
					if (this.productVariantString != null) {
						try {
							productVariant = new ProductVariant(new JSONObject(productVariantString));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
							TextView sideTextView = (TextView) findViewById(AppResources.Id.textview_back_front_side);
							if (sideTextView.getText().equals(
									getResources().getString(AppResources.Strings.front_side))) {
								productStrings.add(this.customizeProduct.toJson().toString());
								productStrings.add(getIntent().getStringExtra(
										"customize_product_background"));
							} else {
								productStrings.add(getIntent().getStringExtra("customize_product"));
								productStrings.add(this.customizeProduct.toJson().toString());
							}
						} else {
							productStrings.add(customizeProduct.toJson().toString());
						}
						// The image paths are left empty; onClickOrder saves real images when the
						// item is finally ordered.
						cartItem = new CartItem(product.getId(),
								product.getName(), "", "", 1, productVariant.getPriceInfo().getPrice(),
								productStrings, productString, productVariantString, data.getIntExtra("selected_color", -2),
								data.getIntExtra("selected_color_type", -1), -1);
						cartItem.setSelectedPhotosNames(new ArrayList());
						cartItem.setSelectedPhotosJson(new ArrayList());
						getIntent().putExtra("cart_item", cartItem);
					}
				}
				recreate();
			}
		} else if (requestCode == 48059) {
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
		// While the "coming soon" overlay is visible, Back only dismisses it instead of leaving
		// the screen.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(AppResources.Anim.slide_in_left,
					AppResources.Anim.slide_out_right);
		}
	}

	/**
	 * In preview mode the product bitmap is recycled before leaving. onClickOrder does the same
	 * before recreating from preview.
	 */
	public void onClickBack(View view) {
		if (previewMode) {
			customizeProductView.getProductBitmap().recycle();
		}
		onBackPressed();
	}

	/**
	 * Only products 57 and 58, the blankets, the shower curtain and the throw pillow open the
	 * color/style screen; all others get a toast. The current product, variant and colors are sent
	 * along, and the result returns to onActivityResult under request 1.
	 */
	public void onClickChangeBackground(View view) {
		optionsView.setVisibility(View.GONE);

		if ((product.getId() == 57)
				|| (product.getId() == 58)
				|| (product.getId() == Constants.ProductIds.FLEECE_BLANKET)
				|| (product.getId() == Constants.ProductIds.BLANKET)
				|| (product.getId() == Constants.ProductIds.SHOWER_CURTAIN)
				|| (product.getId() == Constants.ProductIds.THROW_PILLOW)) {
			Intent caseColorStyle = new Intent(ActivityCustomizeProduct.this,
					ActivityCaseColorStyle.class);
			caseColorStyle.putExtra("requestCode", 1);
			caseColorStyle.putExtra("product", product.toString());
			caseColorStyle.putExtra("product_variant", productVariant.toString());
			caseColorStyle.putExtra("selected_color", selectedColor);
			caseColorStyle.putExtra("selected_color_type", selectedColorType);

			ActivityCustomizeProduct.this.startActivityForResult(caseColorStyle, 1);
		} else {
			Toast.makeText(getApplicationContext(), AppResources.Strings.feature_not_available,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hides the info panel inside the edit layout and puts the info tab back to its
	 * blue-on-transparent look.
	 */
	public void onClickClose(View view) {
		this.editImageLayout.findViewById(AppResources.Id.layout_info).setVisibility(View.GONE);

		TextView infoTextView = (TextView) this.editImageLayout.findViewById(AppResources.Id.textview_info);
		infoTextView.setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_info_blue, 0, 0);
		infoTextView.setBackgroundColor(Color.TRANSPARENT);
		infoTextView.setTextColor(getResources().getColor(AppResources.Color.blue_light));
	}

	/**
	 * Highlights the edit tools tab in green and hides the options panel. The feature itself only
	 * shows a coming-soon toast.
	 */
	public void onClickEditTools(View view) {
		resetTabBar();
		view.setSelected(true);

		optionsView.setVisibility(View.GONE);

		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_effects_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		((TextView) view).setBackgroundColor(getResources().getColor(
				AppResources.Color.green));

		Toast.makeText(getApplicationContext(), AppResources.Strings.coming_soon,
				Toast.LENGTH_SHORT).show();
	}

	public void onClickFeatureProducts(View view) {
		Intent intent = new Intent(ActivityCustomizeProduct.this, ActivityFeaturedProducts.class);
		startActivity(intent);
	}

	@Override
	public void onClickHelp(View view) {
		((TextView) findViewById(AppResources.Id.item_help)
				.findViewById(AppResources.Id.textview_help))
				.setText(getString(AppResources.Strings.help_text_canvas_customize));
		findViewById(AppResources.Id.item_help).findViewById(AppResources.Id.button_watch_video)
				.setVisibility(View.VISIBLE);
		findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
	}

	public void onClickInfo(View view) {
		startHelpVideo(null);
	}

	/**
	 * Acts as a toggle for the edit tools panel. Its visibility is recorded before resetTabBar and
	 * the hide below, so a tap while the panel is open leaves it closed and a tap while closed
	 * opens it.
	 */
	public void onClickLayout(View view) {
		boolean toolsShown = editToolsView.isShown();
		resetTabBar();
		editToolsView.setVisibility(View.GONE);

		optionsView.setVisibility(View.GONE);

		view.setSelected(true);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_options_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		((TextView) view).setBackgroundColor(getResources().getColor(
				AppResources.Color.purple));

		if (!toolsShown) {
			editToolsView.setVisibility(View.VISIBLE);
		} else {
			editToolsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Choosing manual placement just closes the auto-arrange prompt and leaves the slots empty for
	 * drag and drop.
	 */
	public void onClickManualDragDrop(View view) {
		hideAutoArrangeLayout();
	}

	/**
	 * Declines sharing and runs onClickOrder again. askedToShare is already true, so this time the
	 * order goes through.
	 */
	public void onClickNo(View view) {
		sharedOnFacebook = false;
		findViewById(AppResources.Id.dialog_want_to_share).setVisibility(View.GONE);
		onClickOrder(null);
	}

	@Override
	public void onClickOk(View view) {
		findViewById(AppResources.Id.dialog_info).setVisibility(View.GONE);
		findViewById(AppResources.Id.item_help).setVisibility(View.GONE);
		if (finishOnOk) {
			finish();
		}
	}

	/**
	 * Highlights the options tab in orange and hides the edit tools panel. Like the photos and
	 * edit tools tabs, it only shows a coming-soon toast.
	 */
	public void onClickOptions(View view) {
		resetTabBar();

		editToolsView.setVisibility(View.GONE);

		view.setSelected(true);

		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_layout, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		((TextView) view).setBackgroundColor(getResources().getColor(
				AppResources.Color.orange));

		Toast.makeText(getApplicationContext(), AppResources.Strings.coming_soon,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Takes one of four paths. In preview it reopens in edit mode. A throw pillow front side with
	 * a back layout continues to the back side. The first completed order asks about sharing.
	 * Otherwise it saves the product image, replaces or adds the cart item and opens the cart. An
	 * incomplete layout shows dialog_info.
	 */
	public void onClickOrder(View view) {
		if (previewMode) {
			// The extras are switched so recreate() builds a non-auto-arranged edit screen from
			// the same cart item. The bitmap is recycled first because the recreated activity
			// draws a new one.
			getIntent().putExtra("com.picture.app.preview", false);
			getIntent().putExtra("com.picture.app.edit", true);
			getIntent().putExtra("cart_item", (CartItem) getIntent().getParcelableExtra("cart_item"));
			getIntent().putExtra("com.picture.app.edit.auto_arrange", false);
			getIntent().putExtra("com.picture.app.created_from_preview", true);
			customizeProductView.getProductBitmap().recycle();
			recreate();
		} else if (customizeProductView.isComplete()) {
			if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
				TextView sideTextView = (TextView) findViewById(AppResources.Id.textview_back_front_side);
				CartItem cartItem = (CartItem) this.getIntent().getParcelableExtra("cart_item");
				String backProductJson;
				if (cartItem == null) {
					backProductJson = getIntent().getStringExtra("customize_product_background");
				} else {
					backProductJson = cartItem.getCustomizeProductStringArray().get(1);
				}

				// the front side is done and a back side exists: continue with the back side
				if ((sideTextView.getText().equals(
						getResources().getString(AppResources.Strings.front_side)))
						&& (backProductJson != null) && (!backProductJson.equals(""))) {
					Intent intent = new Intent(ActivityCustomizeProduct.this,
							ActivityCustomizeProduct.class);
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("customize_product", customizeProductView.getProduct().toJson().toString());
					intent.putExtra("product_image_url", saveProductImage("front_side"));
					intent.putExtra("from", true);
					if (cartItem != null) {
						intent.putExtra("cart_item", cartItem);
						intent.putExtra("cart_item_position",
								getIntent().getIntExtra("cart_item_position", -1));
						intent.putExtra("com.picture.app.edit.auto_arrange", false);
					}

					startActivityForResult(intent, 48059);
					return;
				}
			}

			if (!askedToShare) {
				askedToShare = true;
				findViewById(AppResources.Id.dialog_want_to_share).setVisibility(View.VISIBLE);
				return;
			}

			Logger.debug("JSON pre");
			try {
				Logger.debug(new StringBuilder("JSON:\n").append(
						customizeProductView.getProduct().toJson().toString(2)).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.debug("JSON done");

			// updateProduct runs before getProduct so the stored JSON matches what is on screen;
			// the debug log above prints getProduct before this update.
			customizeProductView.updateProduct();
			this.customizeProduct = customizeProductView.getProduct();

			// The old entry is removed here and the new item is inserted at the same index below,
			// so an edited item keeps its place in the cart.
			if (cartItemPosition != -1) {
				shoppingCart.removeItem(cartItemPosition);
			}

			String productImagePath = "";
			String productImagePathBack = "";

			// Non-pillow products save one image. A pillow with no back layout saves only
			// "front_side". A back-side instance takes the front image path from the
			// "product_image_url" extra and saves the back image now.
			if (product.getId() != Constants.ProductIds.THROW_PILLOW) {
				productImagePath = saveProductImage("");
			} else if (((TextView) findViewById(AppResources.Id.textview_back_front_side)).getText()
					.equals(getResources().getString(AppResources.Strings.front_side))) {
				productImagePath = saveProductImage("front_side");
			} else {
				productImagePath = getIntent().getStringExtra("product_image_url");
				productImagePathBack = saveProductImage("back_side");
			}

			ArrayList productStrings = new ArrayList();

			// A throw pillow always stores two layouts, front then back. A front-only pillow
			// stores "" as its back, which the front/back checks elsewhere treat as "no back
			// side".
			if (product.getId() == Constants.ProductIds.THROW_PILLOW) {
				TextView sideTextView = (TextView) findViewById(AppResources.Id.textview_back_front_side);
				if (sideTextView.getText().equals(
						getResources().getString(AppResources.Strings.back_side))) {
					productStrings.add(getIntent().getStringExtra("customize_product"));
					productStrings.add(customizeProduct.toJson().toString());
				} else {
					productStrings.add(customizeProduct.toJson().toString());
					productStrings.add("");
				}
			} else {
				productStrings.add(customizeProduct.toJson().toString());
			}

			CartItem item = new CartItem(product.getId(),
					product.getName(), productImagePath, productImagePathBack, 1,
					productVariant.getPriceInfo().getPrice(), productStrings, productString,
					productVariantString, selectedColor, selectedColorType, 1);

			// Names and JSON of photos from both bundles are gathered side by side, selected
			// photos first, so list entry i of each belongs to the same photo. They are stored
			// only if there is at least one.
			Bundle photos = super.getIntent().getBundleExtra("photos");
			Bundle preselectedPhotos = super.getIntent().getBundleExtra("preselectedPhotos");

			ArrayList photoNames = new ArrayList();
			ArrayList photoJsons = new ArrayList();

			if (photos != null) {
				Iterator photoIterator = photos.keySet().iterator();
				while (photoIterator.hasNext()) {
					String name = (String) photoIterator.next();
					GenericPhoto photo = (GenericPhoto) photos
							.getParcelable(name);
					photoNames.add(name);
					photoJsons.add(photo
							.toJson().toString());
				}
			}
			if (preselectedPhotos != null) {
				Iterator preselectedIterator = preselectedPhotos.keySet().iterator();
				while (preselectedIterator.hasNext()) {
					String name = (String) preselectedIterator.next();
					GenericPhoto photo = (GenericPhoto) preselectedPhotos
							.getParcelable(name);
					photoNames.add(name);
					photoJsons.add(photo
							.toJson().toString());
				}
			}
			if (photoNames.size() != 0) {
				item.setSelectedPhotosNames(photoNames);
				item.setSelectedPhotosJson(photoJsons);
			}

			// cartItemPosition is reset after reinsertion so a later order from this instance adds
			// a new item.
			if (cartItemPosition != -1) {
				shoppingCart.addItem(item, this.cartItemPosition);
				cartItemPosition = -1;
			} else {
				shoppingCart.addItem(item);
			}

			// The cart is saved before the cart screen opens. RESULT_OK lets a waiting front-side
			// instance finish as well.
			saveShopingCart();
			onClickShoppingCart(null);
			setResult(RESULT_OK);
			overridePendingTransition(AppResources.Anim.slide_in_right,
					AppResources.Anim.slide_out_left);
			finish();
		} else {
			findViewById(AppResources.Id.dialog_info).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Highlights the photos tab in blue and hides both panels; the action itself only shows a
	 * coming-soon toast.
	 */
	public void onClickPhotos(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);

		optionsView.setVisibility(View.GONE);

		view.setSelected(true);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0,
				AppResources.Drawable.icon_abc_white2, 0, 0);
		((TextView) view).setTextColor(Color.WHITE);
		((TextView) view).setBackgroundColor(getResources().getColor(
				AppResources.Color.blue_light));

		Toast.makeText(getApplicationContext(), AppResources.Strings.coming_soon,
				Toast.LENGTH_SHORT).show();
	}

	public void onClickPreviewWall(View view) {
		Intent intent = new Intent(ActivityCustomizeProduct.this,
				ActivityPreviewOnWall.class);
		ActivityCustomizeProduct.this.startActivity(intent);
	}

	/**
	 * In preview or auto-arrange mode with several slots, arrangement waits behind a progress
	 * dialog until every selected photo is ready. The load listener in onCreate calls back here
	 * once the count matches and the dialog is showing. With one slot, or outside those modes, it
	 * arranges at once.
	 */
	public void onClickRandomAutoArrange(View view) {
		Log.d(getClass().getSimpleName(), new StringBuilder(
				"***************onClickRandomAutoArrange   downloadedImages =").append(this.downloadedImages)
				.append("  selectedPhotos.size() =").append(this.selectedPhotos.size()).toString());
		if ((previewMode) || (autoArrange)) {
			if (this.customizeProduct.getSubimages().size() != 1) {
				if (this.downloadedImages < this.selectedPhotos.size()) {
					showProgressDialog();
				} else {
					resetAndReturn();
					dismissProgressDialog();
				}
			} else {
				resetAndReturn();
				dismissProgressDialog();
			}
		} else {
			resetAndReturn();
		}
	}

	/**
	 * Randomize resets the tabs, closes the edit tools panel and rearranges through the same path
	 * as the automatic arrangement.
	 */
	public void onClickRandomize(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);

		onClickRandomAutoArrange(null);
	}

	public void onClickRotate(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);
	}

	public void onClickSearch(View view) {
	}

	/**
	 * The button's tag holds the side currently shown and starts as true (front) in onCreate, so
	 * the first tap switches to the back. The count hint is then taken from the matching layout in
	 * the cart item: index 0 for the front, 1 for the back.
	 */
	public void onClickSeeOtherSide(View view) {
		boolean frontSide = !((Boolean) view.getTag()).booleanValue();
		view.setTag(Boolean.valueOf(frontSide));
		customizeProductView.setBitmapForOderSide(frontSide);
		((TextView) findViewById(AppResources.Id.textview_back_front_side))
				.setText(frontSide ? AppResources.Strings.front_side
						: AppResources.Strings.back_side);
		try {
			CartItem cartItem = (CartItem) this.getIntent().getParcelableExtra("cart_item");

			String productJson = null;

			if (frontSide) {
				productJson = cartItem.getCustomizeProductStringArray().get(0);
			} else {
				productJson = cartItem.getCustomizeProductStringArray().get(1);
			}
			CustomizeProduct sideProduct = new CustomizeProduct(productJson);
			if ((sideProduct != null)
					&& (sideProduct.getSubimages() != null)) {
				if (sideProduct.getSubimages().size() == 1) {
					this.gridTypeEditText.setHint(new StringBuilder(String.valueOf(sideProduct.getSubimages().size()))
							.append(" ").append(getString(AppResources.Strings.image))
							.toString());
				} else if (sideProduct.getSubimages().size() > 1) {
					this.gridTypeEditText.setHint(new StringBuilder(String.valueOf(sideProduct.getSubimages().size()))
							.append(" ").append(getString(AppResources.Strings.images))
							.toString());
				}
			}
		} catch (Exception e) {
			// no cart item or unreadable product: keep the current hint
			return;
		}
	}

	@Override
	public void onClickShoppingCart(View view) {
		// Opens the cart on top of this screen; onClickOrder calls this and then finishes, leaving
		// the cart visible.
		Intent intent = new Intent(ActivityCustomizeProduct.this, ActivityShoppingCart.class);
		startActivity(intent);
	}

	/**
	 * Closes the edit tools panel and shows a coming-soon toast for text.
	 */
	public void onClickTextTool(View view) {
		resetTabBar();
		editToolsView.setVisibility(View.GONE);

		Toast.makeText(getApplicationContext(), AppResources.Strings.add_text_comming_soon,
				Toast.LENGTH_SHORT).show();
	}

	public void onClickYes(View view) {
		// The callback runs the same steps whether sharing succeeded or not: it marks the item as
		// shared, hides the dialog and continues onClickOrder, which no longer asks because
		// askedToShare is set.
		FacebookShareHelper.share(this, this.facebookHelper, Session.getActiveSession(), new ResponseCallback() {
			@Override
			public void onResponse(boolean success, String message) {
				ActivityCustomizeProduct.this.sharedOnFacebook = true;
				ActivityCustomizeProduct.this.findViewById(AppResources.Id.dialog_want_to_share).setVisibility(View.GONE);
				ActivityCustomizeProduct.this.onClickOrder(null);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag is set before super.onCreate.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// setBehindContentView supplies the side menu layout that sits behind the main content.
		setContentView(AppResources.Layout.activity_customize_product);
		setBehindContentView(AppResources.Layout.side_menu);

		this.dragLayer = (RelativeLayout) findViewById(AppResources.Id.root_layout);
		this.editImageLayout = ((RelativeLayout) findViewById(AppResources.Id.edit_image));
		this.photosScrollView = ((HorizontalScrollView) findViewById(AppResources.Id.layout_photos));
		this.thumbnailStrip = ((LinearLayout) findViewById(AppResources.Id.linearlayout_photos));
		this.previewDetailsLayout = ((LinearLayout) findViewById(AppResources.Id.layout_preview_details));
		// The "see other side" button starts tagged as showing the front; onClickSeeOtherSide
		// flips this tag.
		this.previewDetailsLayout.findViewById(AppResources.Id.button_see_other_side).setTag(
				Boolean.valueOf(true));

		editToolsView = findViewById(AppResources.Id.edit_tools);
		optionsView = findViewById(AppResources.Id.options);

		// When PIO hides options, the tab bar is shrunk to a height of 1 instead of being removed
		// from the layout.
		if (!PIO.isShowOptionsInCustomize()) {
			View tabBar = findViewById(AppResources.Id.tab_bar);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabBar
					.getLayoutParams();
			layoutParams.height = 1;
			tabBar.setLayoutParams(layoutParams);
		}
		try {
			Intent intent = getIntent();
			Logger.debug(new StringBuilder("product string extra:").append(
					intent.getStringExtra("product_variant")).toString());
			String productJson;
			CartItem cartItem = (CartItem) intent.getParcelableExtra("cart_item");
			this.cartItemPosition = intent.getIntExtra("cart_item_position", -1);

			// Defaults: product-edit mode on, preview off, auto-arrange on. Recreations from
			// preview or the option screen overwrite these extras.
			this.isProductMode = intent.getBooleanExtra("com.picture.app.edit", true);
			this.previewMode = intent.getBooleanExtra("com.picture.app.preview", false);
			this.autoArrange = intent.getBooleanExtra("com.picture.app.edit.auto_arrange", true);

			findViewById(AppResources.Id.tab_bar).findViewById(AppResources.Id.textview_photos)
					.setSelected(true);

			if (intent.getBooleanExtra("com.picture.app.created_from_preview", false)) {
				((TextView) findViewById(AppResources.Id.textview_order)).setText(AppResources.Strings.save);
			}
			this.fromFrontSide = getIntent().getBooleanExtra("from", false);
			boolean frontSide = false;
			// From a cart item, a back-side instance edits layout 1 and a normal instance edits
			// layout 0. frontSide records which one and is passed to the view. Without a cart
			// item, the layout, product, variant and colors come from separate extras, and a
			// back-side instance reads the background layout.
			if (cartItem != null) {
				if (this.fromFrontSide) {
					productJson = cartItem.getCustomizeProductStringArray().get(1);
					frontSide = false;
				} else {
					productJson = cartItem.getCustomizeProductStringArray().get(0);
					frontSide = true;
				}
				if (productJson != null) {
					this.customizeProduct = new CustomizeProduct(productJson);
				}
				this.productString = cartItem.getProductString();
				this.productVariantString = cartItem.getProductVariantString();
				this.selectedColor = cartItem.getSelectedColor();
				this.selectedColorType = cartItem.getSelectedColorType();
			} else {
				if (this.fromFrontSide) {
					productJson = intent.getStringExtra("customize_product_background");
				} else {
					productJson = intent.getStringExtra("customize_product");
				}
				if (productJson != null) {
					this.customizeProduct = new CustomizeProduct(productJson);
				}
				this.productString = intent.getStringExtra("product");
				this.productVariantString = intent.getStringExtra("product_variant");
				this.selectedColor = intent.getIntExtra("selected_color", -2);
				this.selectedColorType = intent.getIntExtra("selected_color_type", -1);
				frontSide = true;
			}
			// Product and variant are parsed only when their strings exist. A JSONException skips
			// everything after it in this block, but setupEditLayout still runs.
			if (this.productString != null) {
				this.product = new Product(new JSONObject(this.productString));
			}
			if (this.productVariantString != null) {
				this.productVariant = new ProductVariant(new JSONObject(this.productVariantString));
			}
			// The view is initialized only when a layout was found; editing is enabled whenever
			// the screen is not in preview.
			if (this.customizeProduct != null) {
				this.customizeProductView = ((CustomizeProductView) findViewById(AppResources.Id.customize_product_view));
				this.customizeProductView.init(this.dragLayer, this.customizeProduct, this.editImageLayout,
						cartItem, (!this.previewMode), this.selectedColor, this.selectedColorType, frontSide);
				// A layout that is neither a preview nor from the cart is a new product, and the
				// view prepares it for first use.
				if ((!this.previewMode) && (cartItem == null)) {
					isNewProduct = true;
					customizeProductView.prepareNewProduct();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		setupEditLayout();

		if (!this.previewMode) {
			// The counter is reset before any photo loads. A single-slot product shows the
			// progress dialog at once, since it is arranged automatically once every photo is
			// ready.
			if (this.autoArrange) {
				this.downloadedImages = 0;
				if (this.customizeProduct.getSubimages().size() == 1) {
					showProgressDialog();
				}
				setLoadListener(new SuperActivityCustomizeProduct.LoadListener() {
					@Override
					public void onPhotoReady() {
						ActivityCustomizeProduct.this.downloadedImages = (1 + ActivityCustomizeProduct.this.downloadedImages);
						Log.i("Demo-Dev", new StringBuilder("***************downloadedImages:").append(
								ActivityCustomizeProduct.this.downloadedImages).append("   selectedphotos:")
								.append(ActivityCustomizeProduct.this.selectedPhotos.size()).toString());

						// arrange once every selected photo has been loaded
						if ((ActivityCustomizeProduct.this.downloadedImages == ActivityCustomizeProduct.this.selectedPhotos.size())) {
							// A single-slot product is always arranged when the last photo
							// arrives. A multi-slot product is arranged only if
							// onClickRandomAutoArrange is already waiting behind the progress
							// dialog.
							if (ActivityCustomizeProduct.this.customizeProduct.getSubimages().size() == 1) {
								ActivityCustomizeProduct.this.onClickRandomAutoArrange(null);
							} else if (ActivityCustomizeProduct.this.progressDialog != null
									&& ActivityCustomizeProduct.this.progressDialog.isShowing()) {
								ActivityCustomizeProduct.this.onClickRandomAutoArrange(null);
							}
						}
					}
				});
			}
			// PIO decides whether the preselected photos or the user's selected photos are loaded
			// first, which sets their order in the loaded holders used for arranging.
			if (PIO.isPassedImageFirstInPhotoSources()) {
				loadPhotos(this.preselectedPhotos);
				loadPhotos(this.selectedPhotos);
			} else {
				loadPhotos(this.selectedPhotos);
				loadPhotos(this.preselectedPhotos);
			}

			// Multi-slot products in auto-arrange mode are either arranged at once or get the
			// prompt offering random or manual placement, depending on PIO.
			if ((this.customizeProduct.getSubimages().size() != 1) && (this.autoArrange)) {
				if (PIO.isAutoArrange()) {
					onClickRandomAutoArrange(null);
				} else {
					findViewById(AppResources.Id.layout_auto_arrange).setVisibility(View.VISIBLE);
				}
			}

		} else {
			findViewById(AppResources.Id.layout_double_click).setVisibility(View.GONE);
		}

		// If product details fail to download, the help panel shows the error and the next OK
		// closes the activity.
		this.customizeProductView.setDownloadFailInterface(new CustomizeProductView.DownloadFailInterface() {
			@Override
			public void onDownloadFailed() {
				((TextView) ActivityCustomizeProduct.this.findViewById(AppResources.Id.item_help)
						.findViewById(AppResources.Id.textview_help))
						.setText(AppResources.Strings.problem_downloading_product_details);
				ActivityCustomizeProduct.this.findViewById(AppResources.Id.item_help)
						.setVisibility(View.VISIBLE);
				ActivityCustomizeProduct.this.finishOnOk = true;
			}
		});
	}

	/**
	 * Recycles the product bitmap and releases the view only when a bitmap exists, then drops the
	 * view reference and clears and shuts down the shared ImageLoader before the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		Log.i("-----onDestroy--------", "-------------  Bitmap recycle -------------");
		if ((this.customizeProductView != null) && (this.customizeProductView.getProductBitmap() != null)) {
			Log.i("-----onDestroy--------", "-------------  Bitmap recycle -------------");
			this.customizeProductView.getProductBitmap().recycle();
			customizeProductView.release();
		}
		this.customizeProductView = null;
		ImageLoader.clearCache();
		ImageLoader.shutdown();
		super.onDestroy();
	}

	public void startHelpVideo(View view) {
		Intent helpIntent = new Intent(this, ActivityAnimatedHelp.class);
		StringBuilder uriBuilder = new StringBuilder("android.resource://");
		uriBuilder.append(getPackageName());
		uriBuilder.append("/");
		uriBuilder.append(AppResources.Raw.customize_help_video);
		helpIntent.putExtra("video_to_play", uriBuilder.toString());
		startActivityForResult(helpIntent, 56797);
		overridePendingTransition(AppResources.Anim.fade_in, AppResources.Anim.fade_out);
	}

}
