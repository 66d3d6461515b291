/*
 * Robolectric tests drive the shipping-address screens against a local server that setUp starts
 * for each test. They cover the choice screen, which opens the add screen when nothing is saved,
 * and the add screen's autocomplete, field checks, residential or business choice and suggestion
 * dialog. They also cover choosing, editing and deleting saved rows. Each test checks both the
 * views and what Address.loadAddresses reads back. The helpers follow the screen's own order: fill
 * the fields, press save so the address-type panel appears, pick a type, then wait with
 * TestSupport.waitUntil for results produced off the main thread. Tests that point "pio.server" at
 * a closed port rely on tearDown restoring the URL that setUp recorded.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import print.io.beans.productvariants.Address;
import unnamed.AppResources.Id;
import unnamed.AppResources.Layout;
import unnamed.AppResources.Strings;
import unnamed.PlaceAutocompleteAdapter;

/** Jobs 25 and 26: choosing a saved address, adding one with autocomplete and validation, deleting. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    /**
     * URL returned by startServer, kept so tearDown can point "pio.server" back at it after a test
     * has redirected it.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // Order matters: the server comes first, then the country the screens read, then a
        // one-item saved cart.
        server = TestSupport.startServer();
        TestSupport.chooseCountry("US");
        CartTest.saveCart(CartTest.cartItem(41, "FP-RECT-8x10-BLACK"));
    }

    @After
    public void tearDown() {
        // Undoes any test that set "pio.server" to an address where nothing answers, so the next
        // test starts against the live server.
        System.setProperty("pio.server", server);
    }

    /**
     * Launches the choice screen fresh; with no saved address it immediately starts the add screen
     * for a result.
     */
    private static ActivityChooseShippingAddress openChoice() {
        return TestSupport.launch(ActivityChooseShippingAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityChooseShippingAddress.class));
    }

    /** With no saved address the choice screen opens the add screen for a new one. */
    private static ActivityAddAddress openAdd(ActivityChooseShippingAddress choice) {
        // Peeks at the intent the choice screen started for a result without consuming it, so
        // follow can still launch it.
        Intent next = shadowOf(choice).peekNextStartedActivityForResult().intent;
        // -1 asks for a new address instead of an index into the saved list; the default of 0
        // makes a missing extra fail this check.
        assertEquals(-1, next.getIntExtra("address_to_edit", 0));
        return TestSupport.follow(choice, ActivityAddAddress.class);
    }

    /**
     * Sets the text directly, without key events, so no typing listeners beyond text change fire.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Name, phone and email are always filled with fixed valid values; passing "" for the others
     * lets a test leave them empty.
     */
    private static void fill(ActivityAddAddress add, String street, String city, String state, String zip) {
        type(add, Id.edittext_first_name, "Ann");
        type(add, Id.edittext_last_name, "Lee");
        type(add, Id.autocompletetextview_street_1, street);
        type(add, Id.edittext_city, city);
        type(add, Id.edittext_state, state);
        type(add, Id.edittext_zip_code, zip);
        type(add, Id.edittext_phone_num, "2125550100");
        type(add, Id.edittext_email, "ann@example.com");
    }

    private static void saveResidential(ActivityAddAddress add) {
        // Save runs the field checks first; only when they pass does the address-type panel
        // appear.
        add.onClickSaveAddress(null);
        // A visible panel proves the checks passed; choosing residential then starts validation
        // and saving.
        assertEquals(View.VISIBLE, add.findViewById(Id.layout_address_type).getVisibility());
        add.onClickResidentialAddress(null);
    }

    /**
     * Polls because the views it waits for are shown only after background work finishes.
     */
    private static void waitForShown(final Activity a, final int id) {
        TestSupport.waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAutocompletedAddressIsValidatedSavedChosenAndReviewed() throws Exception {
        ActivityChooseShippingAddress choice = openChoice();
        final ActivityAddAddress add = openAdd(choice);
        fill(add, "", "", "", "");
        final AutoCompleteTextView street = (AutoCompleteTextView) add.findViewById(Id.autocompletetextview_street_1);
        // The autocomplete field shows its suggestion list only while it has focus.
        street.requestFocus();
        street.setText("1 Main");
        // Suggestions arrive asynchronously, so the loop keeps re-showing the drop-down and
        // selecting row 0 until a row exists to select; until then getListSelection reports no
        // selection.
        TestSupport.waitUntil(() -> {
            street.showDropDown();
            street.setListSelection(0);
            return street.getListSelection() == 0;
        });
        // Picking the suggestion starts a place-details lookup that fills city and zip, so a
        // non-empty zip means the lookup has finished.
        street.performCompletion();
        TestSupport.waitUntil(() -> CartTest.text(add, Id.edittext_zip_code).length() > 0);
        // The field keeps the suggestion's mixed case, while the saved record below holds the
        // validated upper-case form.
        assertEquals("1 Main St", street.getText().toString());
        assertEquals("New York", CartTest.text(add, Id.edittext_city));

        saveResidential(add);
        // The screen finishes only after validation and saving succeed, so isFinishing marks
        // completion.
        TestSupport.waitUntil(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Address saved = Address.loadAddresses(add).get(0);
        // Street, state and zip come back normalised by validation: upper case and a two-letter
        // state.
        assertEquals("1 MAIN ST", saved.getLine1());
        assertEquals("NY", saved.getState());
        assertEquals("10001", saved.getPostalCode());
        // Residential was chosen, so the business flag is false.
        assertFalse(saved.isBusinessAddress());

        choice = openChoice();
        // The reopened list shows the saved address as its first row.
        View row = ((android.view.ViewGroup) choice.findViewById(Id.layout_shipping_address)).getChildAt(0);
        assertEquals("ANN LEE", ((TextView) row.findViewById(Id.textview_name)).getText().toString());
        // A swipe of 0 acts as a tap that chooses the row; the larger swipes in other tests
        // uncover the edit and delete buttons instead.
        CartTest.swipe(row, 0);
        ActivityShipmentReview review = TestSupport.follow(choice, ActivityShipmentReview.class);
        assertTrue(choice.isFinishing());
        // Index 0 into the saved list, passed under the "choosen_address" key spelled as the
        // screens use it.
        assertEquals(0, review.getIntent().getIntExtra("choosen_address", -1));
        assertEquals("1 MAIN ST", ((TextView) review.findViewById(Id.layout_included_address).findViewById(Id.textview_address)).getText().toString());
    }

    @Test
    public void aSuggestionIsAcceptedOrRejected() throws Exception {
        ActivityAddAddress add = openAdd(openChoice());
        // The typed zip differs from the one validation returns, which makes the suggestion dialog
        // appear instead of a save.
        fill(add, "1 Main Street", "New York", "New York", "10002");
        saveResidential(add);
        waitForShown(add, Id.item_address_validation);
        // The dialog shows the typed city line as typed and the suggested one upper-cased with a
        // two-letter state.
        assertEquals("New York, NY 10002", ((TextView) add.findViewById(Id.textview_initial_city_zip)).getText().toString());
        assertEquals("NEW YORK, NY 10001", ((TextView) add.findViewById(Id.textview_suggested_city_zip)).getText().toString());

        // Editing the attempt hides the dialog, keeps the typed zip and saves nothing;
        // loadAddresses returns null while no address is stored.
        add.onClickEditAddressAttempt(null);
        assertEquals(View.GONE, add.findViewById(Id.item_address_validation).getVisibility());
        assertEquals("10002", CartTest.text(add, Id.edittext_zip_code));
        assertNull(Address.loadAddresses(add));
        assertFalse(add.isFinishing());

        // Saving again reruns validation and brings the dialog back; accepting stores the
        // suggested zip and finishes with RESULT_OK.
        saveResidential(add);
        waitForShown(add, Id.item_address_validation);
        add.onClickAcceptSuggestion(null);
        TestSupport.waitUntil(add::isFinishing);
        assertEquals("10001", Address.loadAddresses(add).get(0).getPostalCode());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    @Test
    public void aSuggestionWithoutAStreetLineKeepsTheTypedStreet() throws Exception {
        ActivityAddAddress add = openAdd(openChoice());
        // For this address the suggestion holds no street line, so editing the suggestion must
        // keep the typed street while taking the suggested city.
        fill(add, "5 Elm Rd", "Boise", "Idaho", "83702");
        saveResidential(add);
        waitForShown(add, Id.item_address_validation);
        assertEquals("BOISE, ID 83702", ((TextView) add.findViewById(Id.textview_suggested_city_zip)).getText().toString());
        add.onClickEditSuggestion(null);
        assertEquals("5 Elm Rd", CartTest.text(add, Id.autocompletetextview_street_1));
        assertEquals("BOISE", CartTest.text(add, Id.edittext_city));
    }

    @Test
    public void placeSuggestionsChangeOnlyWhenTheListIsTold() throws Exception {
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(RuntimeEnvironment.getApplication(), Layout.list_item_place_autocomplete);
        adapter.setCountry("US");
        final int[] told = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });
        android.widget.Filter filter = adapter.getFilter();
        // the half of the filtering that runs on the filter's worker thread (Robolectric runs both halves at once)
        java.lang.reflect.Method work = android.widget.Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        work.setAccessible(true);
        work.invoke(filter, "1 Main");
        assertEquals(0, adapter.getCount());
        // filter runs both halves; the observer is told exactly once and the adapter then has
        // rows.
        filter.filter("1 Main");
        assertEquals(1, told[0]);
        assertTrue(adapter.getCount() > 0);
    }

    @Test
    public void emptyRequiredFieldsAndAFailedValidationSaveNothing() throws Exception {
        ActivityAddAddress add = openAdd(openChoice());
        // Checks go in field order, so an empty form reports the first name first.
        add.onClickSaveAddress(null);
        assertEquals(add.getString(Strings.empty_first_name), ShadowToast.getTextOfLatestToast());
        fill(add, "1 Main St", "New York", "New York", "");
        add.onClickSaveAddress(null);
        assertEquals(add.getString(Strings.empty_zip_code), ShadowToast.getTextOfLatestToast());
        type(add, Id.edittext_zip_code, "10001");
        // A three-digit phone is rejected with the same message as an empty one.
        type(add, Id.edittext_phone_num, "555");
        add.onClickSaveAddress(null);
        assertEquals(add.getString(Strings.empty_telephone_num), ShadowToast.getTextOfLatestToast());
        // Failed checks never show the address-type panel.
        assertEquals(View.GONE, add.findViewById(Id.layout_address_type).getVisibility());

        type(add, Id.edittext_phone_num, "2125550100");
        // Nothing listens on port 1, so validation fails: the try-again dialog appears, nothing is
        // saved and the screen stays open.
        System.setProperty("pio.server", "http://127.0.0.1:1");
        saveResidential(add);
        waitForShown(add, Id.dialog_please_try_again);
        assertNull(Address.loadAddresses(add));
        assertFalse(add.isFinishing());
    }

    @Test
    public void onlyAddressesOfTheChosenCountryAreListedAndTheTappedOneIsReviewed() throws Exception {
        ArrayList<Address> addresses = new ArrayList<Address>();
        // The Canadian address is stored first, so the US address sits at index 1 of the saved
        // list.
        addresses.add(new Address("BO", "KIM", "290 BREMNER BLVD", "", "TORONTO", "ON", "CA", "M5V 3L9", false, "4165550100", "b@c.co"));
        addresses.add(new Address("ANN", "LEE", "1 MAIN ST", "", "NEW YORK", "NY", "US", "10001", false, "2125550100", "a@b.co"));
        Address.saveAddresses(RuntimeEnvironment.getApplication(), addresses);
        ActivityChooseShippingAddress choice = openChoice();
        android.view.ViewGroup rows = (android.view.ViewGroup) choice.findViewById(Id.layout_shipping_address);
        // Only addresses of the chosen country are shown, so just one row appears.
        assertEquals(1, rows.getChildCount());

        CartTest.swipe(rows.getChildAt(0), 0);
        ActivityShipmentReview review = TestSupport.follow(choice, ActivityShipmentReview.class);
        // The review receives the address's index in the full saved list, 1, not its row position
        // 0.
        assertEquals(1, review.getIntent().getIntExtra("choosen_address", -1));
        assertEquals("ANN LEE", ((TextView) review.findViewById(Id.layout_included_address).findViewById(Id.textview_name)).getText().toString());
    }

    @Test
    public void aSwipedAddressIsEditedInPlace() throws Exception {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(new Address("BO", "KIM", "100 MARKET ST", "", "SAN FRANCISCO", "CA", "US", "94105", false, "4155550100", "b@c.co"));
        addresses.add(new Address("ANN", "LEE", "1 MAIN ST", "", "NEW YORK", "NY", "US", "10001", false, "2125550100", "a@b.co"));
        Address.saveAddresses(RuntimeEnvironment.getApplication(), addresses);
        ActivityChooseShippingAddress choice = openChoice();
        View row = ((android.view.ViewGroup) choice.findViewById(Id.layout_shipping_address)).getChildAt(1);
        // A 300 swipe uncovers the row's edit and delete buttons.
        CartTest.swipe(row, 300);
        row.findViewById(Id.layout_edit).performClick();
        ActivityAddAddress add = TestSupport.follow(choice, ActivityAddAddress.class);
        assertEquals("1 MAIN ST", CartTest.text(add, Id.autocompletetextview_street_1));

        // Only street and zip change; the rest of the second address is kept.
        type(add, Id.autocompletetextview_street_1, "350 5th Avenue");
        type(add, Id.edittext_zip_code, "10118");
        add.onClickSaveAddress(null);
        add.onClickBusinessAddress(null);
        TestSupport.waitUntil(add::isFinishing);
        // The edit replaces index 1 in place: the count stays 2 and the first address is
        // untouched, while the street comes back normalised.
        addresses = Address.loadAddresses(add);
        assertEquals(2, addresses.size());
        assertEquals("350 5TH AVE", addresses.get(1).getLine1());
        assertTrue(addresses.get(1).isBusinessAddress());
        assertEquals("100 MARKET ST", addresses.get(0).getLine1());
    }

    @Test
    public void anAddressAddedWithoutExtrasIsAppended() throws Exception {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(new Address("BO", "KIM", "100 MARKET ST", "", "SAN FRANCISCO", "CA", "US", "94105", false, "4155550100", "b@c.co"));
        Address.saveAddresses(RuntimeEnvironment.getApplication(), addresses);
        // Launched with no "address_to_edit" extra, so the screen treats the form as a new
        // address.
        ActivityAddAddress add = TestSupport.launch(ActivityAddAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAddAddress.class));
        fill(add, "350 5th Avenue", "New York", "New York", "10118");
        saveResidential(add);
        TestSupport.waitUntil(add::isFinishing);
        addresses = Address.loadAddresses(add);
        // The new address is added after the existing one rather than replacing it.
        assertEquals(2, addresses.size());
        assertEquals("100 MARKET ST", addresses.get(0).getLine1());
    }

    /** Another screen saved the United States as the country while this one, opened for Germany, waited. */
    @Test
    public void aUsAddressIsSavedAfterTheCountryChangedBehindTheScreen() throws Exception {
        // The screen opens with Germany as the country.
        TestSupport.chooseCountry("DE");
        ActivityController<ActivityAddAddress> screen = Robolectric.buildActivity(ActivityAddAddress.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAddAddress.class).putExtra("address_to_edit", -1)).setup();
        // The country changes while the screen is paused; resume must pick up the new value, so
        // the saved country code is US.
        screen.pause();
        TestSupport.chooseCountry("US");
        screen.resume();
        ActivityAddAddress add = screen.get();
        fill(add, "1 Main St", "New York", "New York", "10001");
        saveResidential(add);
        TestSupport.waitUntil(add::isFinishing);
        assertEquals("US", Address.loadAddresses(add).get(0).getCountryCode());
    }

    @Test
    public void deletingTheLastAddressAsksForANewOne() throws Exception {
        ArrayList<Address> addresses = new ArrayList<Address>();
        addresses.add(new Address("ANN", "LEE", "1 MAIN ST", "", "NEW YORK", "NY", "US", "10001", false, "2125550100", "a@b.co"));
        Address.saveAddresses(RuntimeEnvironment.getApplication(), addresses);
        ActivityChooseShippingAddress choice = openChoice();
        // With one address saved, the choice screen starts nothing on open.
        assertNull(shadowOf(choice).peekNextStartedActivity());

        View row = ((android.view.ViewGroup) choice.findViewById(Id.layout_shipping_address)).getChildAt(0);
        CartTest.swipe(row, 300);
        row.findViewById(Id.layout_delete).performClick();
        // Delete asks for confirmation before anything is removed.
        assertEquals(View.VISIBLE, choice.findViewById(Id.dialog_delete_confirmation).getVisibility());
        choice.onClickYesDeleteConfirmation(null);

        // Removing the only address leaves nothing stored, so loadAddresses returns null and the
        // add screen is started for a new one.
        assertNull(Address.loadAddresses(choice));
        Intent next = shadowOf(choice).peekNextStartedActivityForResult().intent;
        assertEquals(ActivityAddAddress.class.getName(), next.getComponent().getClassName());
        // The add screen is started with this fixed request code.
        assertEquals(43690, shadowOf(choice).peekNextStartedActivityForResult().requestCode);
    }
}
