/*
 * Shows the saved shipping addresses whose country code matches the selected country, one inflated
 * row per address, each row tagged with that address's index in the full saved list.
 * moveSwipeLayout and toggleSwipeAt slide a row left to expose its edit and delete options;
 * swipeOpen and swipedIndex record which single row is open. Tapping a row sends its index to the
 * shipment review screen, while delete goes through a confirmation dialog that removes the entry
 * at swipedIndex, saves the list and redraws. Each onResume reloads the list, and when it is empty
 * the add-address screen is opened; if that screen returns anything other than RESULT_OK, this
 * activity finishes.
 */
package print.io;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.beans.productvariants.Address;

import unnamed.AddressSwipeListener;
import unnamed.AppResources;
import unnamed.ViewAnimUtils;

public class ActivityChooseShippingAddress extends ActivitySideMenu implements OnClickListener {

	private LayoutInflater inflater;

	/**
	 * Rows in display order, cleared together with the container on every redraw; since only rows
	 * of the selected country are built, its indices do not line up with those of addresses.
	 */
	private ArrayList<View> addressViews;
	/**
	 * Full saved list across all countries; its indices are what the row tags, swipedIndex and the
	 * intent extras carry.
	 */
	private ArrayList<Address> addresses;
	private LinearLayout addressContainer;

	/**
	 * Together with swipedIndex, records the one row that is slid open; swipedIndex is -1 when
	 * none is, and it is the index the delete confirmation removes.
	 */
	private boolean swipeOpen	= false;
	private int swipedIndex;

	/**
	 * Every row and both of its option layouts get the same Integer tag, so a click on any of them
	 * can be traced back to the address index; addrLp is one shared object reused for every row.
	 */
	private void bindAddressView(View v, Address item, int position, LayoutParams addrLp) {
		v.setTag(position);
		v.setOnClickListener(this);
		v.setLayoutParams(addrLp);
		v.setOnTouchListener(new AddressSwipeListener(this, position));

		final TextView name		= (TextView)v.findViewById(AppResources.Id.textview_name);
		final TextView address	= (TextView)v.findViewById(AppResources.Id.textview_address);
		final TextView city		= (TextView)v.findViewById(AppResources.Id.textview_city_zip);
		final TextView country	= (TextView)v.findViewById(AppResources.Id.textview_country);
		final TextView shipping	= (TextView)v.findViewById(AppResources.Id.textview_shipping_number);

		name.setText(item.getFirstName() + " " + item.getLastName());
		address.setText(item.getLine1());
		city.setText(item.getCity() + ", " + item.getState() + " " + item.getPostalCode());
		// The country label comes from selectedCountry rather than from the item, which agrees
		// because displayAddresses only binds items whose country code matches it.
		if (selectedCountry != null){
			country.setText(selectedCountry.getName().toUpperCase());
		} else {
			country.setText("");
		}
		shipping.setText(item.getPhone());

		// Set tag
		v.findViewById(AppResources.Id.layout_edit).setTag(position);
		v.findViewById(AppResources.Id.layout_delete).setTag(position);
	}

	private void displayAddresses(ArrayList<Address> addresses) {

		// Both the container and addressViews are emptied first so that the repeated calls from
		// onResume and after a delete do not duplicate rows.
		addressContainer.removeAllViews();
		addressViews.clear();

		if (addresses != null) {

			// LayoutParams compartidos
			LayoutParams addrLp	= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addrLp.setMargins(2, 5, 2, 5);

			for (int i = 0; i < addresses.size(); i++) {
				final Address item	= addresses.get(i);
				// The loop index is kept as the tag even when rows are skipped: for saved
				// addresses [US, CA, US] with US selected, two rows are built, tagged 0 and 2.
				if (item.getCountryCode().equalsIgnoreCase(selectedCountry.getCode())) {
					final View address		= inflater.inflate(AppResources.Layout.list_item_shipping_address, null);
					bindAddressView(address, item, i, addrLp);
	
					addressContainer.addView(address);
					addressViews.add(address);
				}
			}

		}

	}

	/**
	 * Shifts the row's sliding layout left by deltaX; a move that would land outside the range
	 * from minus the combined option widths up to 1 is ignored rather than clamped. With both
	 * options 100 wide, a layout at -150 given deltaX 80 would reach -230, so it stays at -150.
	 */
	public void moveSwipeLayout(float deltaX, int position) {
		// findViewWithTag matches the row whose Integer tag equals position, so position must be a
		// full-list index that currently has a row.
		final RelativeLayout swipeView = ((RelativeLayout)addressContainer.
				findViewWithTag(position).findViewById(AppResources.Id.swipe_layout_address));
		final LinearLayout deleteOption = (LinearLayout)addressContainer.findViewWithTag(position).findViewById(AppResources.Id.layout_delete);
		final LinearLayout editOption = (LinearLayout)addressContainer.findViewWithTag(position).findViewById(AppResources.Id.layout_edit);

		float newPosition = swipeView.getX() - deltaX;
		float minX = -(deleteOption.getWidth() + editOption.getWidth());
		float maxX = 1f;
		if (newPosition >= minX && newPosition <= maxX) {
			swipeView.setX(newPosition);
		}
	}

	public void toggleSwipeAt(int position) {
		final RelativeLayout swipeView = ((RelativeLayout)addressContainer.
				findViewWithTag(position).findViewById(AppResources.Id.swipe_layout_address));
		final LinearLayout deleteOption = (LinearLayout)addressContainer.findViewWithTag(position).findViewById(AppResources.Id.layout_delete);
		final LinearLayout editOption = (LinearLayout)addressContainer.findViewWithTag(position).findViewById(AppResources.Id.layout_edit);

		// The delete width is the snap threshold: with delete and edit each 100 wide, a release at
		// x -60 closes the row to 0, while one at -120 snaps it fully open at -200.
		if (swipeView.getX() > -deleteOption.getWidth()) {
			// Close layout
			swipeView.setX(0);
			// swipeOpen is cleared only when the row being closed is the one recorded as open, so
			// closing some other row leaves the record intact.
			if (swipedIndex == position) {
				swipeOpen	= false;
			}
			// The hidden options lose their listeners and clickability so that a tap on a closed
			// row reaches only the row itself.
			editOption.setOnClickListener(null);
			deleteOption.setOnClickListener(null);
			editOption.setClickable(false);
			deleteOption.setClickable(false);
		} else if (swipeView.getX() <= -deleteOption.getWidth()){
			// Check if there was an open layout
			if (swipeOpen && position != swipedIndex) {
				final RelativeLayout openSwipeView = ((RelativeLayout)addressContainer.findViewWithTag(swipedIndex).findViewById(AppResources.Id.swipe_layout_address));
				final LinearLayout openDeleteOption = (LinearLayout)addressContainer.findViewWithTag(swipedIndex).findViewById(AppResources.Id.layout_delete);
				final LinearLayout openEditOption = (LinearLayout)addressContainer.findViewWithTag(swipedIndex).findViewById(AppResources.Id.layout_edit);
				ViewAnimUtils.animateResetX(openSwipeView);
				openEditOption.setOnClickListener(null);
				openDeleteOption.setOnClickListener(null);
				openEditOption.setClickable(false);
				openDeleteOption.setClickable(false);
			}
			// Open layout
			swipeView.setX(-(editOption.getWidth() + deleteOption.getWidth()));
			this.swipedIndex	= position;
			swipeOpen			= true;
			
			// The listeners are attached only while the row is open; the edit option passes
			// itself, and onClickEditPen reads the address index from its tag.
			editOption.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					onClickEditPen(view);	
				}
			});
			
deleteOption.setOnClickListener(new OnClickListener() {
	
	@Override
	public void onClick(View view) {
		onClickClose(view);

	}
});
		}
	}

	/**
	 * Stops the ScrollView from taking over the touch stream, so that a horizontal drag on a row
	 * is not turned into a vertical scroll.
	 */
	public void setInterceptTouchDisabled(boolean disable) {
		final ScrollView scrollView = (ScrollView)findViewById(AppResources.Id.scrollview_addresses);
		scrollView.requestDisallowInterceptTouchEvent(disable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layout.activity_choose_shipping_address);
		setBehindContentView(AppResources.Layout.side_menu);

		addressContainer	= (LinearLayout) findViewById(AppResources.Id.layout_shipping_address);
		inflater			= getLayoutInflater();
		addressViews		= new ArrayList<View>();
		swipedIndex			= -1;
	}

	@Override
	protected void onResume() {
		// Reloading on every resume lets changes saved by the add or edit screen appear on return;
		// a null load is treated as an empty list.
		addresses = Address.loadAddresses(this);
		if (addresses == null)
			addresses = new ArrayList<Address>();
		swipedIndex	= -1;
		swipeOpen	= false;
		displayAddresses(addresses);
		if (addresses.size() == 0) {
			Intent goToAddAddress = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
			// An address_to_edit of -1 opens the form for a new address, whereas onClickEditPen
			// passes a list index; request code 43690 is the value onActivityResult checks.
			goToAddAddress.putExtra("address_to_edit", -1);
			startActivityForResult(goToAddAddress, 43690);
		}
		super.onResume();
	}

	//================================================================================
	// Layout Listener methods
	//================================================================================

	public void onClickBack(View v) {
		onBackPressed();
	}

	public void onClickAddAddress(View v) {
		Intent goToAddAddress = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
		goToAddAddress.putExtra("address_to_edit", -1);
		// This uses the same request code, so cancelling an add started from here also finishes
		// this activity.
		startActivityForResult(goToAddAddress, 43690);
	}

	public void onClickEdit(View v) {

	}

public void onClickSave(View v) {

	}

public void onClickClose(View v) {
// This only shows the confirmation; the removal happens in onClickYesDeleteConfirmation, using
// swipedIndex.
findViewById(AppResources.Id.dialog_delete_confirmation).setVisibility(View.VISIBLE);
	}

public void onClickYesDeleteConfirmation(View v) {
// Removing an entry shifts every later index down by one, so after saving, the swipe state is
// reset and the rows are rebuilt to renumber their tags.
addresses.remove(swipedIndex);
	Address.saveAddresses(this, addresses);
	findViewById(AppResources.Id.dialog_delete_confirmation).setVisibility(View.GONE);
	if (addresses.size() == 0) {
		// If the last address was deleted, the user is sent straight to the add form.
		onClickAddAddress(v);
	} else {
		swipedIndex = -1;
		swipeOpen	= false;
		displayAddresses(addresses);
	}
}

public void onClickNoDeleteConfirmation(View v) {
		findViewById(AppResources.Id.dialog_delete_confirmation).setVisibility(View.GONE);
	}

public void onClickEditPen(View v) {
// Started without a result code, so cancelling an edit does not finish this screen; onResume
// redraws on return.
int position	= (Integer)v.getTag();	// Tomar indice de la vista a editar
Intent goToAddAddress = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
goToAddAddress.putExtra("address_to_edit", position);
startActivity(goToAddAddress);
}
	
	@Override
	public void onClick(View v) {
		// position is a list index; the row is found by its tag, since rows of other countries
		// are left out of the container.
		final int position	= (Integer) v.getTag();

		// The row is shown as pressed for feedback before this screen is finished.
		addressContainer.findViewWithTag(position).findViewById(AppResources.Id.swipe_layout_address).setPressed(true);	
		Intent nextActivity = new Intent(
				ActivityChooseShippingAddress.this,
				ActivityShipmentReview.class);

		// The extra is the full-list index, and finish removes this screen from the back stack.
		nextActivity.putExtra("choosen_address", position);
		startActivity(nextActivity);
		finish();
	}

	@Override
	public void onClickHelp(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		TextView mTxtviewHelp = (TextView) findViewById (AppResources.Id.item_help).findViewById(AppResources.Id.textview_help);
		if (mTxtviewHelp != null)
		{	
			mTxtviewHelp.setText(getString(AppResources.Strings.pop_up_select_address_page));
			findViewById(AppResources.Id.item_help).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever overlay is showing, either coming-soon or the delete
		// confirmation, and only then leaves the screen with a slide animation.
		if (findViewById(AppResources.Id.item_coming_soon).getVisibility() == View.VISIBLE){
			findViewById(AppResources.Id.item_coming_soon).setVisibility(View.GONE);
		}else if (findViewById(AppResources.Id.dialog_delete_confirmation).getVisibility() == View.VISIBLE)
		{
			findViewById(AppResources.Id.dialog_delete_confirmation).setVisibility(View.GONE);
		}else {
			super.onBackPressed();
			overridePendingTransition(AppResources.Anim.slide_in_left, AppResources.Anim.slide_out_right);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 43690) {
			// On RESULT_OK only the list is reloaded; the redraw happens in the onResume that
			// follows the result.
			if (resultCode == RESULT_OK) { 

				addresses = Address.loadAddresses(this);
				if (addresses == null)
					addresses = new ArrayList<Address>();
			} else {// Address was not added because of cancellation or failure
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
