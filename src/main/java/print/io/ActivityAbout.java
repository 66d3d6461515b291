package print.io;

import android.os.Bundle;

import unnamed.AppResources;

/**
 * <p>
 * Static screen about the store, opened from the side menu.
 * </p>
 */
public class ActivityAbout extends ActivitySideMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout differs from the other static side-menu screens, such as
		// ActivityHowItWorks.
		setContentView(AppResources.Layout.activity_about);
		// set the Behind View
		setBehindContentView(AppResources.Layout.side_menu);
	}
}
