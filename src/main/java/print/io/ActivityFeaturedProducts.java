package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;

import unnamed.AppResources;
import unnamed.LoadingDialog;
import unnamed.ProductAdapter;

/**
 * <p>
 * Home screen: the products of the feed, one per row, narrowed by a category chosen from the
 * categories drop-down. A product tap opens its details.
 * </p>
 */
public class ActivityFeaturedProducts extends ActivitySideMenu {

	private ListView productList;

	private View tryAgainView;

	private View categoriesView;

	private LoadingDialog loadingDialog;

	/** Id of the category shown; 9 is the synthetic "all" category. */
	private int selectedCategoryId = 9;

	/**
	 * arg1 1 fills the list and the categories, 2 shows try-again. Nothing is touched once the
	 * activity is inactive.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isActivityActive) {
				// Both outcomes end the load, so the dialog closes before the branch.
				loadingDialog.dismiss();
				switch (msg.arg1) {
				case 1:
					populateCategories();
					populateList();
					break;
				case 2:
					tryAgainView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * A product is matched by its first category only. A product with no categories appears only
	 * under 9 ("all"). A new adapter is built on every call, using the currency loaded in
	 * onResume.
	 */
	private void populateList() {
		ArrayList<Product> shown = new ArrayList<Product>();
		for (Product product : productsAll) {
			if (selectedCategoryId == 9 || (product.getCategoryArray().length > 0
					&& product.getCategoryArray()[0].getId() == selectedCategoryId)) {
				shown.add(product);
			}
		}
		productList.setAdapter(new ProductAdapter(this, shown, currency));
	}

	/**
	 * The drop-down rows are rebuilt from scratch each time. With no categories the menu is left
	 * empty. Each row's tag holds the category id that the click handler reads back.
	 */
	private void populateCategories() {
		LinearLayout menu = (LinearLayout) findViewById(AppResources.Id.drop_down_menu);
		menu.removeAllViews();
		if (categories == null) {
			return;
		}
		for (Product.Category category : categories) {
			TextView row = new TextView(this);
			row.setPadding(24, 16, 24, 16);
			row.setTextSize(16);
			row.setText(category.getName());
			row.setTag(category.getId());
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// This reads back the id stored in the tag by the loop above.
					selectedCategoryId = (Integer) view.getTag();
					((TextView) findViewById(AppResources.Id.text_view_categories)).setText(((TextView) view).getText());
					categoriesView.setVisibility(View.GONE);
					populateList();
				}
			});
			menu.addView(row);
		}
	}

	public void openProductDetails(String productJsonString) {
		Intent intent = new Intent(this, ActivityProductDetails.class);
		intent.putExtra("product", productJsonString);
		startActivity(intent);
		overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open categories drop-down instead of leaving the screen.
		if (categoriesView.getVisibility() == View.VISIBLE) {
			categoriesView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	public void onClickCategories(View view) {
		categoriesView.setVisibility(categoriesView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onClickCloseCategories(View view) {
		categoriesView.setVisibility(View.GONE);
	}

	public void onClickViewAllProducts(View view) {
		startActivity(new Intent(this, ActivityAllProducts.class));
	}

	@Override
	public void onClickOk(View view) {
		// The try-again dialog is hidden before the shared OK handling runs.
		if (tryAgainView.isShown()) {
			tryAgainView.setVisibility(View.GONE);
		}
		super.onClickOk(view);
	}

	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_featured_products);
		// set the Behind View
		setBehindContentView(AppResources.Layout.side_menu);
		// The zip-code database is built once, in the background, the first time the store opens.
		if (!isDbInitiated()) {
			initDb();
		}
		tryAgainView = findViewById(AppResources.Id.dialog_please_try_again);
		categoriesView = findViewById(AppResources.Id.layout_categories);
		loadingDialog = new LoadingDialog(this);
		productList = (ListView) findViewById(AppResources.Id.listview_product);
		productList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Product product = (Product) productList.getAdapter().getItem(position);
				// The product is handed over as a string extra, so only its toString() text
				// reaches the details screen.
				openProductDetails(product.toString());
			}
		});
		// A newer feed found by the background refresh replaces the list; the listener is called
		// off the UI thread.
		setOnProductsListChangeListener(new ProductsListChangeListener() {

			@Override
			public void onProductsChanged(ArrayList<Product> products) {
				// A null feed keeps the current list and posts nothing.
				if (products != null) {
					productsAll = products;
					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Currency and country are reloaded from preferences, as another screen may have changed
		// them.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
		// The dialog is shown on every resume, and the handler closes it whichever message
		// arrives.
		loadingDialog.show();
		new Thread() {

			@Override
			public void run() {
				// This runs on the worker thread. Success is judged only by productsAll being
				// non-null afterwards, so a list kept from an earlier load also counts as success.
				getAllProducts(PIO.getCountryCode());
				Message msg = new Message();
				msg.arg1 = productsAll != null ? 1 : 2;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
