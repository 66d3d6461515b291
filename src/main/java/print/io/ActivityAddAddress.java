/*
 * Collects one shipping address, checks it locally, has it validated by a remote service, and
 * stores it in the saved address list. onClickSaveAddress reads each field into the matching
 * String field and, if every check passes, shows the address-type panel. Its two buttons call
 * validateAddress, which builds an Address and runs RestClient.validateAddress on a worker thread.
 * The worker leaves the outcome in validationResult and posts to validationHandler, which saves
 * the address, offers the proposed correction, or shows a failure or try-again panel. When the
 * intent carries an index, the saved entry at that index is prefilled and later replaced instead
 * of a new one being appended.
 */
package print.io;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

import print.io.beans.AutocompletePlace;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Result;
import print.io.network.RestClient;
import print.io.view.AutoCompleteTextViewFont;
import print.io.view.AutoCompleteTextViewFontLight;

import unnamed.AppResources;
import unnamed.LoadingDialog;
import unnamed.Logger;
import unnamed.PlaceAutocompleteAdapter;
import unnamed.ResultCallback;
import unnamed.UsAddressHelper;

public class ActivityAddAddress extends ActivitySideMenu {

	private EditText firstNameField;
	private EditText lastNameField;
	private AutoCompleteTextViewFontLight street1Field;
	private EditText street2Field;
	private EditText cityField;
	private AutoCompleteTextViewFont stateField;
	private EditText countryField;
	private AutoCompleteTextViewFont zipField;
	private EditText phoneField;
	private EditText emailField;
	private View addressTypeLayout;

	/**
	 * Filled only by onClickSaveAddress; validateAddress, showValidationSuggestion and
	 * onClickEditAddressAttempt read these later, so they must not run before a full pass of that
	 * method.
	 */
	private String firstName;
	private String lastName;
	private String street1;
	private String street2;
	private String city;
	private String stateCode;
	private String zipCode;
	private String phone;
	private String email;
	/**
	 * Loaded only for the United States or Canada by populateStates; onClickSaveAddress uses it to
	 * turn a typed state name into its code.
	 */
	private ArrayList<print.io.beans.State> states;

	private LoadingDialog progressDialog;

	private Address address;
	/**
	 * Written by the worker thread and read by validationHandler after the message arrives; null
	 * means the last request threw.
	 */
	private Result validationResult = null;
	private UsAddressHelper usAddressHelper;
	private Address addressToEdit;
	private PlaceAutocompleteAdapter placesAdapter;
	private ProgressBar street1Progress;
	private View tryAgainView;
	/**
	 * -1 means add a new entry; a value of 0 or more names the saved entry to replace.
	 */
	private int editIndex = -1;

	private void initViews() {
		firstNameField = (EditText) findViewById(AppResources.Id.edittext_first_name);
		lastNameField = (EditText) findViewById(AppResources.Id.edittext_last_name);
		street1Field = (AutoCompleteTextViewFontLight) findViewById(AppResources.Id.autocompletetextview_street_1);
		// Picking a place puts its first term into street 1, then fetches full details to fill
		// city, state and postal code.
		street1Field.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				street1Progress.setVisibility(View.VISIBLE);
				PlaceAutocompleteAdapter adapterTemp = (PlaceAutocompleteAdapter) adapter.getAdapter();
				AutocompletePlace place = adapterTemp.getPlaces().get(position);
				street1Field.setText(place.terms[0].value);
				RestClient.getGooglePlacesDetails(place.reference, new ResultCallback<print.io.beans.Address>() {

					@Override
					public void onResult(boolean success, final print.io.beans.Address details) {
						Logger.debug("Response received:" + details.toString());
						if (success) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									street1Progress.setVisibility(View.INVISIBLE);
									// A US result switches the postal code to a numeric keyboard;
									// any other country allows letters.
									if (details.country != null && details.country.equalsIgnoreCase("US")) {
										zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
									} else {
										zipField.setInputType(InputType.TYPE_CLASS_TEXT);
									}
									cityField.setText(details.city);
									stateField.setText(details.state);
									zipField.setText(details.postalCode);
								}
							});
						}
					}
				});
			}
		});
		// The click listener above reads street1Progress only when an item is picked, after this
		// assignment has already run.
		street1Progress = (ProgressBar) findViewById(AppResources.Id.progressbar_street_1);
		street2Field = (EditText) findViewById(AppResources.Id.edittext_street_2);
		cityField = (EditText) findViewById(AppResources.Id.edittext_city);
		stateField = (AutoCompleteTextViewFont) findViewById(AppResources.Id.edittext_state);
		countryField = (EditText) findViewById(AppResources.Id.edittext_country);
		zipField = (AutoCompleteTextViewFont) findViewById(AppResources.Id.edittext_zip_code);
		phoneField = (EditText) findViewById(AppResources.Id.edittext_phone_num);
		emailField = (EditText) findViewById(AppResources.Id.edittext_email);
		addressTypeLayout = findViewById(AppResources.Id.layout_address_type);
		progressDialog = new LoadingDialog(this);

		// The country comes from the selected country and cannot be typed here, so a tap only
		// explains that with a toast.
		countryField.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Toast.makeText(ActivityAddAddress.this, AppResources.Strings.country_edit_text_warning_message, Toast.LENGTH_LONG)
						.show();
			}
		});
		tryAgainView = findViewById(AppResources.Id.dialog_please_try_again);
	}

	private void showToast(int msgResId) {
		Toast.makeText(ActivityAddAddress.this, msgResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built with the default constructor, so messages run on the thread that created the activity,
	 * not on the worker. A score of 88 or more saves the address: 90 saves, while 80 shows the
	 * suggestion panel if the proposal has city, country code and postal code, and the failure
	 * dialog otherwise.
	 */
	private Handler validationHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			progressDialog.dismiss();
			if (validationResult != null) {
				if (validationResult.getScore() >= 88) {
					ArrayList<Address> addresses = Address.loadAddresses(ActivityAddAddress.this);
					address.setCity(validationResult.getProposedAddress().getCity());
					address.setPostalCode(validationResult.getProposedAddress().getPostalCode());
					address.setState(validationResult.getProposedAddress().getStateOrProvinceCode());
					if (validationResult.getProposedAddress().getStreetLines().length > 0) {
						address.setLine1(validationResult.getProposedAddress().getStreetLines()[0]);
					}
					// loadAddresses can return null, in which case the first saved address starts
					// a new list.
					if (addresses == null) {
						addresses = new ArrayList<Address>();
					}
					// Example: editIndex 2 with five saved entries replaces entry 2 in place and
					// keeps the order; if only two entries remain, the address is appended.
					if(editIndex > -1 && addresses.size() > editIndex) {
						addresses.remove(editIndex);
						addresses.add(editIndex, address);
					} else {
						addresses.add(address);
					}
					Address.saveAddresses(ActivityAddAddress.this, addresses);
					// Overrides the RESULT_CANCELED set in onCreate so the caller learns that an
					// address was stored.
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					if (validationResult.getProposedAddress() != null && validationResult.getProposedAddress().getCity() != null && validationResult.getProposedAddress().getCountryCode() != null && validationResult.getProposedAddress().getPostalCode() != null) {
						showValidationSuggestion();
					} else {
						findViewById(AppResources.Id.dialog_validation_failed).setVisibility(View.VISIBLE);
					}
				}
			} else {
				// A null result means the request threw, so only a retry is offered.
				tryAgainView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Names, streets, city and state are uppercased; postal code, phone and email are sent as
	 * typed, and the country code comes from the selected country. The message is sent whether or
	 * not the request succeeded, so the loading dialog is always dismissed.
	 */
	private void validateAddress(final boolean isBusinessAddress) {
		
		progressDialog.show();
		hideAddressTypeLayout();
		address = new Address(firstName.toUpperCase(), lastName.toUpperCase(), street1.toUpperCase(), street2.toUpperCase(), city.toUpperCase(), stateCode.toUpperCase(), selectedCountry.getCode(), zipCode, isBusinessAddress, phone, email);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					validationResult = RestClient.validateAddress(address, ActivityAddAddress.this);
				} catch (ClientProtocolException e) {
					validationResult = null;
					e.printStackTrace();
				} catch (IOException e) {
					validationResult = null;
					e.printStackTrace();
				} catch (JSONException e) {
					validationResult = null;
					e.printStackTrace();
				}
				validationHandler.sendMessage(Message.obtain(validationHandler, 0));
			}
		}).start();
	}

	/**
	 * Null gives false; otherwise the whole text must match Android's built-in email pattern.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * Suggestions exist only for the United States and Canada, chosen by country name: isAmerica
	 * entries for the first, all others for the second. Any other country, or states that failed
	 * to load, gives an empty suggestion list.
	 */
	private void populateStates() {
		ArrayList<String> stateList = null;
		if(selectedCountry.getName().equalsIgnoreCase("United States") || selectedCountry.getName().equalsIgnoreCase("Canada")) {
			states = print.io.beans.State.loadStates(this);
			if (states != null) {
				stateList = new ArrayList<String>();
				for (print.io.beans.State state : states) {
					if (selectedCountry.getName().equalsIgnoreCase("United States")) {
						if (state.isAmerica()) {
							stateList.add(state.getName());
						}
					} else if (selectedCountry.getName().equalsIgnoreCase("Canada")) {
						if (!state.isAmerica()) {
							stateList.add(state.getName());
						}
					}
				}
			}
		}
		if (stateList == null) {
			stateList = new ArrayList<String>();
		}
		stateField.setSuggestions(stateList);
	}

	/**
	 * The country is not copied here; onResume fills it from the selected country.
	 */
	private void populateFields() {
		firstNameField.setText(addressToEdit.getFirstName());
		lastNameField.setText(addressToEdit.getLastName());
		street1Field.setText(addressToEdit.getLine1());
		street2Field.setText(addressToEdit.getLine2());
		cityField.setText(addressToEdit.getCity());
		stateField.setText(addressToEdit.getState());
		zipField.setText(addressToEdit.getPostalCode());
		phoneField.setText(addressToEdit.getPhone());
		emailField.setText(addressToEdit.getEmail());
	}

	private void hideAddressTypeLayout() {
		addressTypeLayout.setVisibility(View.GONE);
	}

	/**
	 * Fills the comparison panel with the proposal above and the user's entry below, each as
	 * street line, then "city, state zip", then the country name in capitals. A proposal without
	 * street lines shows an empty first line.
	 */
	private void showValidationSuggestion() {
		if (validationResult != null) {
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_suggested_address)).setText(validationResult.getProposedAddress().getStreetLines().length > 0 ? validationResult.getProposedAddress().getStreetLines()[0] : "");
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_suggested_city_zip)).setText(validationResult.getProposedAddress().getCity() + ", " + validationResult.getProposedAddress().getStateOrProvinceCode() + " " + validationResult.getProposedAddress().getPostalCode());
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_suggested_country)).setText(selectedCountry.getName().toUpperCase());
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_initial_address)).setText(street1);
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_initial_city_zip)).setText(city + ", " + stateCode + " " + zipCode);
			((TextView) findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.textview_initial_country)).setText(selectedCountry.getName().toUpperCase());
			findViewById(AppResources.Id.item_address_validation).setVisibility(View.VISIBLE);
			// The info icon is hidden when help is turned off.
			if (!PIO.isShowHelp()) {
				findViewById(AppResources.Id.item_address_validation).findViewById(AppResources.Id.imageview_info).setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the address-type panel first, then the coming-soon overlay, and only then
		// leaves the screen.
		if (addressTypeLayout.isShown()) {
			hideAddressTypeLayout();
		} else if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Setting the score to 100 sends the handler down the save path with the proposed values; with
	 * no result it shows try-again instead.
	 */
	public void onClickAcceptSuggestion(View view) {
		findViewById(AppResources.Id.item_address_validation).setVisibility(View.GONE);
		if (validationResult != null) {
			validationResult.setScore(100);
		}
		validationHandler.sendMessage(Message.obtain(validationHandler, 0));
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickBusinessAddress(View view) {
		validateAddress(true);
	}

	/**
	 * Restores exactly what the user typed, not the uppercased values that were sent, and closes
	 * the comparison panel.
	 */
	public void onClickEditAddressAttempt(View view) {
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		street1Field.setText(street1);
		street2Field.setText(street2);
		cityField.setText(city);
		stateField.setText(stateCode);
		countryField.setText(selectedCountry.getName());
		zipField.setText(zipCode);
		phoneField.setText(phone);
		emailField.setText(email);
		findViewById(AppResources.Id.item_address_validation).setVisibility(View.GONE);
	}

	/**
	 * Copies the proposed address into the fields for further editing. Line 1 keeps the user's
	 * value when the proposal has no street line, and line 2 is overwritten only when the proposal
	 * has a second street line.
	 */
	public void onClickEditSuggestion(View view) {
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		street1Field.setText(validationResult.getProposedAddress().getStreetLines().length > 0 ? validationResult.getProposedAddress().getStreetLines()[0] : street1);
		if (validationResult.getProposedAddress().getStreetLines().length > 1) {
			street2Field.setText(validationResult.getProposedAddress().getStreetLines()[1]);
		}
		cityField.setText(validationResult.getProposedAddress().getCity());
		stateField.setText(validationResult.getProposedAddress().getStateOrProvinceCode());
		countryField.setText(selectedCountry.getName());
		zipField.setText(validationResult.getProposedAddress().getPostalCode());
		phoneField.setText(phone);
		emailField.setText(email);
		findViewById(AppResources.Id.item_address_validation).setVisibility(View.GONE);
	}

	@Override
	public void onClickHelp(View view) {
		// The help text depends on whether the comparison panel is on screen.
		if (findViewById(AppResources.Id.item_address_validation).isShown()) {
			View helpView = findViewById(AppResources.Id.item_help);
			((TextView) helpView.findViewById(AppResources.Id.textview_help)).setText(AppResources.Strings.help_address_validation);
			helpView.setVisibility(View.VISIBLE);
		} else {
			View helpView = findViewById(AppResources.Id.item_help1);
			((TextView) helpView.findViewById(AppResources.Id.textview_help)).setText(AppResources.Strings.help_product_add_address);
			helpView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClickOk(View view) {
		// Closes every dialog and help panel this screen may have opened before the inherited
		// handling runs.
		findViewById(AppResources.Id.dialog_validation_failed).setVisibility(View.GONE);
		findViewById(AppResources.Id.item_help1).setVisibility(View.GONE);
		findViewById(AppResources.Id.item_help).setVisibility(View.GONE);
		if (tryAgainView.isShown()) {
			tryAgainView.setVisibility(View.GONE);
		}
		super.onClickOk(view);
	}

	public void onClickResidentialAddress(View view) {
		validateAddress(false);
	}

	/**
	 * Checks run in a fixed order: first name, last name, street 1, postal code, city, state,
	 * phone, email. The first failure shows a toast, outlines that field in red and returns; each
	 * field that passes gets the plain background back.
	 */
	public void onClickSaveAddress(View view) {
		firstName = firstNameField.getText().toString();
		if (firstName.length() == 0) {
			showToast(AppResources.Strings.empty_first_name);
			firstNameField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			firstNameField.setBackgroundColor(0xffefeff2);
		}

		lastName = lastNameField.getText().toString();
		if (lastName.length() == 0) {
			showToast(AppResources.Strings.empty_last_name);
			lastNameField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			lastNameField.setBackgroundColor(0xffefeff2);
		}

		street1 = street1Field.getText().toString();
		if (street1.length() == 0) {
			showToast(AppResources.Strings.empty_street);
			street1Field.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			street1Field.setBackgroundColor(0xffefeff2);
		}

		street2 = street2Field.getText().toString();

		zipCode = zipField.getText().toString();
		// An empty postal code is rejected only when the country code is US; elsewhere it passes,
		// but its red outline, if any, is not cleared.
		if (zipCode.length() == 0)
		{
			if ( selectedCountry.getCode().equalsIgnoreCase( "US" ) )
			{
				showToast(AppResources.Strings.empty_zip_code);
				zipField.setBackgroundResource(AppResources.Drawable.red_stroke);
				return;
			}
		} else {
			zipField.setBackgroundColor(0xffefeff2);
		}
		
		city = cityField.getText().toString();
		if (city.length() == 0) {
			showToast(AppResources.Strings.empty_city);
			cityField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			cityField.setBackgroundColor( 0xffefeff2 );
		}
		// For the United States and Canada, the state name the user typed is mapped to its code.
		// If no name matches, or the states did not load, the raw text is sent as the code.
		stateCode = null;
		// A name must match a state name exactly, case included, to be mapped to its code.
		if ((selectedCountry.getName().equalsIgnoreCase("United States") || selectedCountry.getName().equalsIgnoreCase("Canada")) && states != null) {
			for (print.io.beans.State state : states) {
				if (stateField.getText().toString().equals(state.getName())) {
					stateCode = state.getCode();
					break;
				}
			}
			if (stateCode == null) {
				// State code was not found, let's try to use what the user
				// entered
				stateCode = stateField.getText().toString();
			}
		} else {
			stateCode = stateField.getText().toString();
		}
		Log.d(getClass().getSimpleName(), "state code: " + stateCode);

		// An empty state blocks saving only for the United States; Canada and other countries may
		// leave it blank.
		if (stateField.getText().toString().length() == 0 && selectedCountry.getName().equalsIgnoreCase("United States")) {
			showToast(AppResources.Strings.empty_state);
			stateField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		}
		else
		{
			stateField.setBackgroundColor( 0xffefeff2 );
		}
		
		phone = phoneField.getText().toString();
		// Length counts every character, separators included: "555-1234" has 8 characters, so it
		// fails for the United States, which needs 10, and passes elsewhere, where 5 is enough.
		if ((phone.length() < 10 && selectedCountry.getName().equalsIgnoreCase("United States")) || (phone.length() < 5 && !selectedCountry.getName().equalsIgnoreCase("United States"))) {
			showToast(AppResources.Strings.empty_telephone_num);
			phoneField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			phoneField.setBackgroundColor( 0xffefeff2 );
		}

		email = emailField.getText().toString();
		if (email.length() == 0) {
			showToast(AppResources.Strings.empty_email);
			emailField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else if (!isValidEmail(email)) {
			showToast(AppResources.Strings.not_valid_mail);
			emailField.setBackgroundResource(AppResources.Drawable.red_stroke);
			return;
		} else {
			emailField.setBackgroundColor( 0xffefeff2 );
		}

		// Validation starts only once the user picks business or residential on this panel.
		addressTypeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( AppResources.Layout.activity_add_address );
		// set the Behind View
		setBehindContentView( AppResources.Layout.side_menu );

		try {
			// Throws if the intent has no extras or the index is outside the saved list. Either
			// case leaves this as an add, with addressToEdit null; in the first case editIndex
			// keeps its default of -1.
			editIndex = getIntent().getExtras().getInt("address_to_edit", -1);
			if(editIndex > -1) {
				addressToEdit = Address.loadAddresses(this).get(editIndex);
			}
		} catch (Exception e) {
			// No address to edit
		}
		initViews();
		if(selectedCountry.getCode().equalsIgnoreCase("US")) {
			usAddressHelper = new UsAddressHelper(this);
		}
		if(savedInstanceState == null) {
			placesAdapter = new PlaceAutocompleteAdapter(this, AppResources.Layout.list_item_place_autocomplete);
			placesAdapter.setCountry(selectedCountry.getCode());
		}
		street1Field.setAdapter(placesAdapter);
		populateStates();
		if(addressToEdit != null) {
			populateFields();
		}
		// Leaving without a successful save reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (selectedCountry != null) {
			countryField.setText(selectedCountry.getName());
			countryField.setFocusable(false);
			if ( selectedCountry.getCode().equalsIgnoreCase( "US" ) )
			{
				zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else
			{
				zipField.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
		// Focus starts on the first field so typing can begin at once.
		firstNameField.requestFocus();
	}
	
}
