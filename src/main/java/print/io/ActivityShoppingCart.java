/*
 * Shows the shopping cart as a list with subtotal and total, lets each row be dragged left to
 * reveal edit and delete actions, and sends the user on toward shipping. Swipe state is kept in
 * swipedPosition and itemSwiped. toggleSwipe and dragSwipeLayout map cart positions to visible
 * child views, and refreshCart rebuilds the adapter and resets that state after each change.
 * Deleting goes through a confirmation overlay, removes the item and its image file, then saves
 * the cart. Proceeding starts an image upload task held in a static field and opens the address
 * chooser. onResume cancels that task when the user comes back.
 */
package print.io;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Currency;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;

import unnamed.R;
import unnamed.ShoppingCartAdapter;
import unnamed.UploadImagesTask;
import unnamed.ViewAnimUtils;

public class ActivityShoppingCart extends ActivitySideMenu {
	
	private TextView totalPriceTextView;
	/**
	 * helpDialogEnabled decides whether proceeding first shows the help overlay. It starts false
	 * and changes only through setHelpDialogEnabled. itemSwiped is true while swipedPosition names
	 * a row held open.
	 */
	private boolean helpDialogEnabled, itemSwiped;
	private int swipedPosition;
	private ShoppingCartAdapter cartAdapter;
	private ListView listView;
	/**
	 * Static so the upload outlives this activity instance while later screens run.
	 * proceedToShipping cancels any earlier task before starting one, and onResume cancels it, so
	 * at most one task is referenced.
	 */
	public static UploadImagesTask checkoutTask;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52428 matches the code the later checkout step finishes with. A RESULT_OK is handed on
		// upward and this screen closes too.
		switch(requestCode) {
		// Request code used when a later checkout step finishes the flow
		case 52428:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	public void onClickDeleteItem(View view) {
		// Acts on the last row swiped open. swipedPosition is -1 after refreshCart, so a delete
		// must always follow a swipe (onResume keeps it while the confirmation is open).
		int selectedItem = swipedPosition;
		// getProductImage is treated as a file path. The file is deleted before the item is
		// removed, and a path that does not exist is simply skipped.
		String productImage = shoppingCart.getItems().get(selectedItem).getProductImage();
		
		File file = new File(productImage);
		if (file.exists()) {
			file.delete();
		}
		
		shoppingCart.removeItem(selectedItem);
		// The cart is saved right after removal so the deletion survives a restart. refreshCart
		// then swaps in a fresh adapter and totals.
		cartAdapter.notifyDataSetChanged();
		saveShopingCart();
		
		refreshCart();
	}
	
	@Override
	public void onBackPressed() {
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Picks the editor from the product id. The listed ids open the customize screen, the
	 * sticker-book ids open the sticker book, and the multi-type product chooses by product type 1
	 * or any other. Any other id shows a toast and nothing is started.
	 */
	public void onClickEditItem(int itemIndex, boolean forPreview) {
		Intent intent = null;
		
		CartItem selectedItem = shoppingCart.getItems().get(itemIndex);
		
		if ((selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_1) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_2) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_3) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_4) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_5) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_6) ||
		    (selectedItem.getProductId() == Constants.ProductIds.CUSTOMIZABLE_PRODUCT_7) ||
		    (selectedItem.getProductId() == 62) ||
		    (selectedItem.getProductId() == 57) ||
		    (selectedItem.getProductId() == 58) ||
		    (selectedItem.getProductId() == 43) ||
		    (selectedItem.getProductId() == 41) ||
		    (selectedItem.getProductId() == 47) ||
		    (selectedItem.getProductId() == 42)) {
			intent = new Intent(this, ActivityCustomizeProduct.class);
		} else if ((selectedItem.getProductId() == Constants.ProductIds.STICKER_BOOK_PRODUCT_1) ||
				   (selectedItem.getProductId() == Constants.ProductIds.STICKER_BOOK_PRODUCT_2) ||
				   (selectedItem.getProductId() == Constants.ProductIds.STICKER_BOOK_PRODUCT_3) ||
				   (selectedItem.getProductId() == 49) ||
				   (selectedItem.getProductId() == 48) ||
				   (selectedItem.getProductId() == 50)) {
			intent = new Intent(this, ActivityStickerBook.class);
		} else if (selectedItem.getProductId() == Constants.ProductIds.MULTI_TYPE_PRODUCT) {
			if (selectedItem.getProductType() == 1) {
				intent = new Intent(this, ActivityCustomizeProduct.class);
			} else {
				intent = new Intent(this, ActivityStickerBook.class);
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
		}
		
		if (intent == null) {
			return;
		}
		intent.putExtra("cart_item", selectedItem);
		intent.putExtra("cart_item_position", itemIndex);
		// The edit and preview flags are always opposite. auto_arrange is set to false only when
		// opening for editing.
		intent.putExtra("com.picture.app.edit", !forPreview);
		intent.putExtra("com.picture.app.preview", forPreview);
		if (!forPreview) intent.putExtra("com.picture.app.edit.auto_arrange", false);
		
		Bundle photosBundle = new Bundle();
		// The names list and the JSON list are read at the same index and the loop runs over the
		// names' size. Each parsed photo is stored under its name, and an entry that fails to
		// parse is left out of the bundle.
		for (int i = 0; i < selectedItem.getSelectedPhotosNames().size(); i++) {
			try {
				GenericPhoto genericPhoto = new GenericPhoto(
						new JSONObject(selectedItem.getSelectedPhotosJson().get(i)));
				photosBundle.putParcelable(selectedItem.getSelectedPhotosNames().get(i), genericPhoto);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		intent.putExtra("photos", photosBundle);
		
		startActivity(intent);
	}
	
	public void refreshCart() {
		swipedPosition = -1;
		itemSwiped = false;
		
		// A new adapter is built on every refresh and given the total TextView, so it can update
		// the total itself.
		cartAdapter = new ShoppingCartAdapter(this, shoppingCart, currency, totalPriceTextView);
		listView.setAdapter(cartAdapter);
		
		((TextView) findViewById(R.id.textview_sub_total_price)).
			setText(currency.format(String.format("%.2f", shoppingCart.getTotalPrice())));
		totalPriceTextView.setText(currency.format(String.format("%.2f", shoppingCart.getTotalPrice())));
		
		int itemsCount = shoppingCart.getItems().size();
		// The shipping button is only ever hidden here, never shown again, so an emptied cart
		// keeps it hidden for the rest of this instance.
		if (itemsCount == 0) {
			findViewById(R.id.button_shipping_method).setVisibility(View.GONE);
		}
	}
	
	public void toggleSwipe(int position) {
		// Converts a cart position into a child index among the visible rows. With first visible
		// position 3, no headers and position 5, the child is 2. Rows off screen have no child, so
		// the call returns.
		int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		int wantedChild = position - first;
		
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) return;
		
		View wantedView = listView.getChildAt(wantedChild);
		RelativeLayout swipeLayout = (RelativeLayout) wantedView.findViewById(R.id.swipe_layout_product);
		
		LinearLayout deleteLayout = (LinearLayout) wantedView.findViewById(R.id.layout_delete);
		LinearLayout editLayout = (LinearLayout) wantedView.findViewById(R.id.layout_edit);
		
		// The row snaps open only if it was dragged at least the delete area's width. With a
		// delete width of 100, an x of -60 snaps back to 0, while -120 opens to -(edit + delete).
		if (swipeLayout.getX() > -deleteLayout.getWidth()) {
			swipeLayout.setX(0);
			// itemSwiped is cleared only when the row closing is the one recorded as open. Closing
			// some other row leaves the open one's state alone.
			if (swipedPosition == position) {
				itemSwiped = false;
			}
			
			editLayout.setOnClickListener(null);
			deleteLayout.setOnClickListener(null);
			editLayout.setClickable(false);
			deleteLayout.setClickable(false);
			
		} else if (swipeLayout.getX() <= -deleteLayout.getWidth()) {
			// Close the row that was swiped open before
			if (itemSwiped && (position != swipedPosition)) {
				int openChild = swipedPosition - first;
				
				if (openChild >= 0 && openChild < listView.getChildCount()) {
					View openView = listView.getChildAt(openChild);
					RelativeLayout openSwipeLayout = (RelativeLayout) openView.findViewById(R.id.swipe_layout_product);
					
					LinearLayout openDeleteLayout = (LinearLayout) openView.findViewById(R.id.layout_delete);
					LinearLayout openEditLayout = (LinearLayout) openView.findViewById(R.id.layout_edit);
					ViewAnimUtils.animateResetX(openSwipeLayout);
					openEditLayout.setOnClickListener(null);
					openDeleteLayout.setOnClickListener(null);
					openEditLayout.setClickable(false);
					openDeleteLayout.setClickable(false);
				}
			}
			
			swipeLayout.setX(-(editLayout.getWidth() + deleteLayout.getWidth()));
			swipedPosition = position;
			itemSwiped = true;
			
			editLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Reads swipedPosition at click time, which equals this row's position because
					// opening a row records it.
					onClickEditItem(swipedPosition, false);
				}
			});
			
			deleteLayout.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					showDeleteConfirmation();
				}
			});
			
			
		}
	}
	
	public void dragSwipeLayout(float xVal, int position) {
		int first = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		int wantedChild = position - first;
		
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) return;
		
		View wantedView = listView.getChildAt(wantedChild);
		RelativeLayout swipeLayout = (RelativeLayout) wantedView.findViewById(R.id.swipe_layout_product);
		
		LinearLayout deleteLayout = (LinearLayout) wantedView.findViewById(R.id.layout_delete);
		LinearLayout editLayout = (LinearLayout) wantedView.findViewById(R.id.layout_edit);
		
		// A positive xVal moves the row left. A move whose target falls outside -(edit + delete)
		// to 1 is ignored rather than clamped: with edit 80 and delete 100, x -170 plus an xVal of
		// 20 gives -190, so the row stays at -170.
		float targetX = swipeLayout.getX() - xVal;
		
		if ((targetX >= -(editLayout.getWidth() + deleteLayout.getWidth())) && (targetX <= 1)) {
			swipeLayout.setX(targetX);
		}
	}
	
	public void setDisallowIntercept(boolean disallowIntercept) {
		// Lets a row keep receiving a horizontal drag instead of the ListView taking the touch as
		// a scroll.
		listView.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
	
	public void showDeleteConfirmation() {
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.VISIBLE);
	}
	
	public void onClickYesDeleteConfirmation(View view) {
		// Deletes first, while swipedPosition still names the confirmed row, then hides the
		// overlay.
		onClickDeleteItem(view);
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
	}
	
	public void onClickNoDeleteConfirmation(View view) {
		findViewById(R.id.dialog_delete_confirmation).setVisibility(View.GONE);
	}
	
	public void setHelpDialogEnabled(boolean helpDialogEnabled) {
		this.helpDialogEnabled = helpDialogEnabled;
	}
	
	private void proceedToShipping() {
		// Any earlier upload is cancelled before a new one is built from the current cart items,
		// so only the newest task runs.
		if (checkoutTask != null) {
			checkoutTask.cancel(true);
			checkoutTask = null;
			checkoutTask = new UploadImagesTask(shoppingCart.getItems(), getApplicationContext());
		} else {
			checkoutTask = new UploadImagesTask(shoppingCart.getItems(), getApplicationContext());
		}
		checkoutTask.execute();
		startActivity(new Intent(this, ActivityChooseShippingAddress.class));
	}
	
	public void onClickNoDialogHelp(View view) {
		findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
		proceedToShipping();
	}
	
	/**
	 * Yes saves the cart before proceeding, while No proceeds without saving.
	 */
	public void onClickYesDialogHelp(View view) {
		findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
		saveShopingCart();
		proceedToShipping();
	}
	
	/**
	 * Finishing removes the cart from the back stack, so the product list does not return here on
	 * back.
	 */
	public void onClickAddMoreProducts(View view) {
		startActivity(new Intent(this, ActivityAllProducts.class));
		finish();
	}
	
	public void onClickBack(View view) {
		onBackPressed();
	}
	
	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
		finish();
	}
	
	public void onClickShippingMethod(View view) {
		if (shoppingCart.getItems().size() > 0) {
			if (helpDialogEnabled) {
				findViewById(R.id.layout_dialog_help).setVisibility(View.VISIBLE);
			} else {
				proceedToShipping();
			}
		} else {
			Toast.makeText(
					getApplicationContext(), R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		setBehindContentView(R.layout.side_menu);
		
		swipedPosition = -1;
		
		listView = (ListView) findViewById(R.id.listview_shopping_cart);
		totalPriceTextView = (TextView) findViewById(R.id.textview_price);
		// A footer row at the end of the list offers the same action as onClickAddMoreProducts.
		View footerView = ((LayoutInflater) getApplicationContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.item_add_more_products, null, false);
		footerView.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onClickAddMoreProducts(null);
			}
		});
		
		footerView.setBackgroundResource(android.R.drawable.list_selector_background);
		listView.addFooterView(footerView);
		
		// Pan mode moves the window so the focused view stays visible, instead of resizing the
		// layout when the keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	public void onClickShoppingCart(View view) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The currency is re-read from shared preferences on every resume, so a change made on
		// another screen applies here. It is read before refreshCart, which formats prices with
		// it.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		// A delete confirmation left open keeps the row it was opened for.
		int confirmedPosition = swipedPosition;
		refreshCart();
		if (findViewById(R.id.dialog_delete_confirmation).getVisibility() == View.VISIBLE) {
			swipedPosition = confirmedPosition;
		}
		// Coming back to the cart abandons the upload that proceedToShipping started.
		if (checkoutTask != null) {
			checkoutTask.cancel(true);
			checkoutTask = null;
		}
	}
}
