/*
 * Shows every product for the selected country and currency in a grid. Each onResume rereads
 * currency and country from shared preferences, clears the grid, shows a loading dialog and loads
 * the products on a worker thread. The worker takes the already loaded productsAll when present,
 * otherwise fetches from RestClient, then posts the outcome to the handler on the main thread.
 * Tapping a cell opens the details screen with that product passed as a string.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.LoadingDialog;
import unnamed.ProductGridAdapter;

/**
 * <p>
 * Activity responsible for showing all products
 * </p>
 */
public class ActivityAllProducts extends ActivitySideMenu {

	/**
	 * Replaced by the worker thread; populateGrid reads it only after the handler receives the
	 * success message.
	 */
	protected ArrayList<Product> products;

	private GridView productGrid;

	private View tryAgainView;

	private LoadingDialog progressDialog;

	/**
	 * Messages carry the outcome in arg1: 1 fills the grid, 2 shows try-again. Nothing is touched
	 * once the activity is inactive; the loading dialog left showing then is dismissed by the next
	 * onResume.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if ( isActivityActive )
			{
				progressDialog.dismiss();
			  	switch (msg.arg1) {
			  		case 1:
			  			populateGrid();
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
	 * <p>
	 * Populates the grid view using products values
	 * </p>
	 */
	private void populateGrid() {
		   // A new adapter over the fetched list, priced in the currency read at resume.
		   productGrid.setAdapter( new ProductGridAdapter( this, products, currency ) );
	}

	public void openProductDetails(String productJsonString) {
		   Intent intent = new Intent( this, ActivityProductDetails.class );
		   // ActivityProductDetails reads the product from the "product" extra.
		   intent.putExtra("product", productJsonString);
		   startActivity( intent );
		   overridePendingTransition(AppResources.Anim.slide_in_right, AppResources.Anim.slide_out_left);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Reverses the slide used when the screen opened.
		overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
	}

	public void onClickFeatureProducts(View view) {
		startActivity(new Intent(this, ActivityFeaturedProducts.class));
	}

	@Override
	public void onClickOk(View view) {
		if ( tryAgainView.isShown() )
		{
			tryAgainView.setVisibility( View.GONE );
		}
		super.onClickOk(view);
	}

	public void onClickSearch(View view) {
	}

	@Override
	public void onClickShoppingCart(View view) {
		startActivity(new Intent(this, ActivityShoppingCart.class));
	}

	public void onClickViewAllProducts(View view) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(AppResources.Layout.activity_all_products);
		   // set the Behind View
		   setBehindContentView(AppResources.Layout.side_menu);
		   tryAgainView = findViewById(AppResources.Id.dialog_please_try_again);
		   findViewById(AppResources.Id.overlay_buttons).setVisibility(View.GONE);
		   productGrid = (GridView) this.findViewById( AppResources.Id.gridview_product );
		   productGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The product's toString() text is what travels to the details screen.
				Product product = (Product) productGrid.getAdapter().getItem(position);
				openProductDetails(product.toString());
			}
		});
	}

	@Override
	protected void onResume() {
		// An empty string is read when a preference is missing.
		currency = Currency.fromJsonString(getSharedPreferences().getString("currency", ""));
		selectedCountry = Country.fromJsonString(getSharedPreferences().getString("country", ""));
		// An empty adapter clears the previous grid while the new load runs.
		productGrid.setAdapter( new ProductGridAdapter( this, new ArrayList<Product>(), currency ) );
		// An earlier load's dialog may still show: its message is ignored while the screen is inactive.
		if ( progressDialog != null )
			progressDialog.dismiss();
		progressDialog = new LoadingDialog(this);
		progressDialog.show();
		this.products = new ArrayList<Product>();
		Thread t = new Thread() {

			@Override
			public void run() {
				Message msg = new Message();
				// Preset to the failure code so any caught exception leaves it; it becomes 1 only
				// after products is assigned.
				msg.arg1 = 2;
				try {
					// Products already loaded elsewhere are reused and no request is made.
					if ( productsAll != null ) {
						products = productsAll;
					} else {
						products = RestClient.getAllProducts(selectedCountry.getCode(), currency.getCode(), getLanguage(), ActivityAllProducts.this);
					}
					msg.arg1 = 1;
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}

		};
		t.start();
		super.onResume();
	}

}
