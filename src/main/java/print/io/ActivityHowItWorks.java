package print.io;

import android.os.Bundle;

import unnamed.AppResources;

/**
 * <p>
 * Static screen explaining how ordering works, opened from the side menu.
 * </p>
 */
public class ActivityHowItWorks extends ActivitySideMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This works like ActivityAbout but with its own layout. The side menu behind it is the
		// shared one.
		setContentView(AppResources.Layout.activity_how_it_works);
		// set the Behind View
		setBehindContentView(AppResources.Layout.side_menu);
	}
}
