package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppResources.Id;
import unnamed.AppResources.Strings;

/** Jobs 31-36: help popups, how-it-works, about, share/rate/like, the placeholders and exit. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Each test gets a fresh home screen for the US store; the exit test replaces it with one
     * built in the host's demo mode.
     */
    private ActivityFeaturedProducts home;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        home = TestSupport.home("US");
    }

    @After
    public void tearDown() {
        // As an @After method this also runs when a test fails, so the next test starts from reset
        // state.
        TestSupport.reset();
    }

    /** Job 31: the question mark shows the help popup and OK closes it. */
    @Test
    public void helpPopupOpensAndCloses() {
        View help = home.findViewById(Id.item_help);
        // The click handlers are called directly with a null view, so they must not read the
        // clicked view.
        home.onClickHelp(null);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertTrue(TestSupport.visibleTexts(home).contains(home.getString(Strings.help_text)));
        home.onClickOk(null);
        assertEquals(View.GONE, help.getVisibility());
    }

    /** Jobs 32 and 33: how it works and about open from the menu and show their texts. */
    @Test
    public void howItWorksAndAboutOpenFromTheMenu() {
        home.onClickHowItWorks(null);
        assertTrue(TestSupport.visibleTexts(TestSupport.follow(home, ActivityHowItWorks.class)).size() > 1);
        home.onClickAboutHellopics(null);
        assertTrue(TestSupport.visibleTexts(TestSupport.follow(home, ActivityAbout.class))
                .contains(home.getString(unnamed.AppResources.Strings.about_text)));
    }

    /** Job 34: share sends the app's text, rate opens the market, like opens the page. */
    @Test
    public void shareRateAndLike() {
        home.onClickShareApp(null);
        // Share goes through a chooser, so the SEND intent itself travels inside the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(Strings.share_app_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // getNextStartedActivity consumes the queue in order, so each call reads the activity
        // started by the click just before it.
        home.onClickRateOurApp(null);
        assertEquals("market", shadowOf(home).getNextStartedActivity().getData().getScheme());
        home.onClickLike(null);
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("facebook.com"));
    }

    /** Job 35: pricing chart and language say "coming soon", past orders the support text. */
    @Test
    public void placeholdersShowTheirInformation() {
        View information = home.findViewById(Id.item_information);
        // One text view serves every placeholder; past orders overwrites "coming soon" without the
        // popup being closed in between.
        TextView text = (TextView) information.findViewById(Id.textview_help);
        home.onClickPricingChart(null);
        assertEquals(View.VISIBLE, information.getVisibility());
        assertEquals(home.getString(Strings.coming_soon), text.getText().toString());
        home.onClickPastOrders(null);
        assertEquals(home.getString(Strings.support_text), text.getText().toString());
        home.onClickOk(null);
        assertEquals(View.GONE, information.getVisibility());
    }

    /** Job 36: in the host's demo the menu shows exit, which reaches the entry activity, which closes the store. */
    @Test
    public void exitSdkClosesTheStore() throws Exception {
        // The demo flag is read when the home screen is built, so home is rebuilt after setting
        // it.
        PIO.setSdkDemo(true);
        home = TestSupport.home("US");
        View exitItem = home.findViewById(Id.layout_exit_sdk);
        assertEquals(View.VISIBLE, exitItem.getVisibility());
        exitItem.performClick();
        Intent exit = shadowOf(home).getNextStartedActivity();
        // Exactly one activity in the manifest must handle the exit intent.
        assertEquals(1, home.getPackageManager().queryIntentActivities(exit, 0).size());
        // Given the exit intent, the entry activity finishes at once and starts nothing.
        PIOActivity entry = Robolectric.buildActivity(PIOActivity.class, exit).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }
}
