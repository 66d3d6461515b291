/*
 * Lets the user pick a shopping currency from a list that is fetched from the server on a
 * background thread, with a search box that filters the list as text is typed. The load thread
 * stores the result in currencies and reports through loadCurrenciesHandler. That handler either
 * installs a CurrencyListAdapter or shows the try-again view. Tapping a currency clears the cached
 * product list, saves the currency and recalculates cart prices on a second thread.
 * changeCurrencyHandler then opens the featured products screen and finishes with RESULT_OK.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.AppResources;
import unnamed.CurrencyListAdapter;
import unnamed.Logger;
import unnamed.LoadingDialog;

/**
 * This activity shows user list of currencies
 * he can use in shopping.
 */
public class ActivityCurrency extends ActivitySideMenu{

	private LoadingDialog progressDialog;
	private ListView currencyList;
	/**
	 * Written by the load thread and read by loadCurrenciesHandler on the main thread. It stays
	 * null if the fetch throws.
	 */
	protected ArrayList<Currency> currencies = null;
	/**
	 * Set in the item click before saveCurrency, which reads it, so that order must be kept.
	 */
	protected Currency selectedCurrency;
	private View pleaseTryAgainDialog;
	private EditText searchEditText;

    @Override
    public void onClickOk(View v) {
        // Hides the try-again view before the inherited OK handling runs.
        if (pleaseTryAgainDialog.isShown()) {
            pleaseTryAgainDialog.setVisibility(View.GONE);
        }
        super.onClickOk(v);
    }

    /**
	 * Initialization in onCreate
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_currency);
        //set the Menu content
        setBehindContentView(AppResources.Layout.side_menu);

        //initialize objects
        pleaseTryAgainDialog = findViewById(AppResources.Id.dialog_please_try_again);
        progressDialog = new LoadingDialog(ActivityCurrency.this);
		// Shown until the load succeeds. On failure the handler shows the try-again view and does
		// not dismiss this dialog.
		progressDialog.show();
		currencyList = (ListView) ActivityCurrency.this.findViewById(AppResources.Id.listview_choose_currency);
		
		//set click listener for list
		currencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the row from the adapter, which the search box filters, rather than
				// indexing currencies directly.
				Currency c = (Currency) currencyList.getAdapter().getItem(position);
				if (c != null){
					progressDialog.show();
					//mark that products from server should be loaded again
					SharedPreferences s = getSharedPreferences();
					Editor e = s.edit();
					e.putString("products_all", "");
					e.commit();
					selectedCurrency = c;
					Logger.debug("Currency:" + selectedCurrency.toString());
					saveCurrency();
					// Also clears the inherited in-memory product lists, alongside the emptied
					// preference entry.
					products = null;
					productsAll = null;
					//recalculate cart prices with new currency, then close the activity
					new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // If this returns false, no message is sent, so changeCurrencyHandler
                            // never runs and the progress dialog stays showing.
                            boolean ready = calculateNewPricesForItemsInShoppingCart();
                            if (ready) {
                                Message m = new Message();
                                // arg1 2 is the value changeCurrencyHandler treats as success;
                                // anything else finishes with RESULT_CANCELED.
                                m.arg1 = 2;
                                changeCurrencyHandler.sendMessage(m);
                            }
                        }
                    }).start();
				}
			}
		});
		
		searchEditText = (EditText) findViewById(AppResources.Id.edittext_search);
		//add text watcher to the edit text view
		searchEditText.addTextChangedListener(searchWatcher);
        //set action listener for keyboard
        searchEditText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Returning true consumes the editor action, so the default handling for it does
				// not run.
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                return true;
            }
        });
		//prepare and load currencies
		new Thread(new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                // arg1 starts at 1 and becomes 2 only after getAllCurrencies returns without
                // throwing. Any of the three caught exceptions leaves it at 1, and the message is
                // sent in either case.
                m.arg1 = 1;
                try {
                    currencies = RestClient.getAllCurrencies(ActivityCurrency.this, getLanguage());
                    m.arg1 = 2;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The handler was created on the main thread as a field, so handleMessage runs
                // there and may touch views.
                loadCurrenciesHandler.sendMessage(m);
            }
        }).start();
    	
    }

	/**
	 * Handles after loading currencies
	 * fills the list or shows the try again dialog
	 */
	private Handler loadCurrenciesHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only 2 counts as success. Any other value takes the failure branch.
			if (msg.arg1 == 2) {
				progressDialog.dismiss();
				CurrencyListAdapter adapter = new CurrencyListAdapter(ActivityCurrency.this, currencies);
				currencyList.setAdapter(adapter);
			} else {
				//loading failed
				pleaseTryAgainDialog.setVisibility(View.VISIBLE);
			}
			
		}
		
	};
	
	/**
	 * Handles after changing currency
	 * and closes the activity
	 */
	private Handler changeCurrencyHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            // Skips all UI work if the activity is no longer active when the recalculation thread
            // finishes.
            if (isActivityActive) {
                if (msg.arg1 == 2) {
                    progressDialog.dismiss();
                    // Starts the featured products screen before finishing, so it takes this
                    // screen's place.
                    Intent featured = new Intent(ActivityCurrency.this, ActivityFeaturedProducts.class);
                    startActivity(featured);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    progressDialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
		}
	};
	
	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			CurrencyListAdapter adapter = 
					(CurrencyListAdapter)currencyList.getAdapter();
			// Before currencies have loaded, or after the load failed, the list has no adapter and
			// there is nothing to filter.
			if (adapter != null) {
				// Filters with the full current text on every change, so clearing the box filters
				// with an empty sequence.
				adapter.getFilter().filter(s);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	};

	public void onClickSearch(View v) {
		InputMethodManager imm = (InputMethodManager) this.getSystemService( Context.INPUT_METHOD_SERVICE );
		// SHOW_FORCED toggles the keyboard. The focus request is posted so it runs after the
		// current click handling.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		findViewById(AppResources.Id.edittext_search).post(new Runnable() {
		    @Override
		    public void run() {
		    	findViewById(AppResources.Id.edittext_search).requestFocus();
		    }
		});
	}
	
	@Override
	public void onClickClearText(View v) {
		searchEditText.setText("");
	}

	@Override
	protected void onDestroy() {
		((EditText) findViewById(AppResources.Id.edittext_search)).removeTextChangedListener(searchWatcher);
		super.onDestroy();
	}
	
	/**
	 * Saves the selected currency
	 */
	@Override
	protected void saveCurrency(){
		Editor e = getSharedPreferences().edit();
		// Stores the currency's string form under "currency". commit writes synchronously, so the
		// value is saved before the recalculation thread starts.
		e.putString("currency", selectedCurrency.toString());
		e.commit();
	}
	

}
