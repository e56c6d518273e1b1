/*
 * Drives the main screen end to end under Robolectric, with Host providing the phone and the
 * waits. Each test first calls Host.phone. Tests that need server data start guide.py, and
 * placefinder.py for the location lookup, before any activity exists, so the first load can reach
 * them. tearDown always calls stopAll, so no script or recorded output carries over to the next
 * test. Activities are reached the way the system would reach them: the test clicks, then
 * Host.next creates the activity that was started.
 */
package tv.signet.eyesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.signet.eyesync.model.beans.AppInfo;
import tv.signet.eyesync.view.RefreshableListView;

/**
 * The main screen: its list, its menu, opening a network or its info, and the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@After
	public void tearDown() throws Exception {
		Host.stopAll();
	}

	private static MainActivity start() throws Exception {
		// Begins at the splash screen and follows it to the main activity, as a real launch would.
		return Host.next(Robolectric.setupActivity(SplashActivity.class), MainActivity.class);
	}

	private static SearchActivity openSearch(MainActivity main) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.networkListContent);
		// The test expects the last item of the network list to open search when clicked.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		return Host.next(main, SearchActivity.class);
	}

	@Test
	public void pullingTheListDownRefreshesTheNetworks() throws Exception {
		Host.phone();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final EyesyncApplication app = (EyesyncApplication) main.getApplication();
		// -1 accepts the first completed refresh, so the pull below begins from a settled list.
		Host.waitForUpdateAfter(app, -1);
		final RefreshableListView list = (RefreshableListView) main.findViewById(R.id.networkListContent);
		final View header = list.findViewById(R.id.refreshable_list_header);
		// The header is closed before any pull.
		assertEquals(0, header.getLayoutParams().height);

		final long lastUpdate = app.getLastUpdate();
		// The pull must open the header at once. The later check shows that it closes again only
		// after the refresh it started has finished.
		Host.pull(list, 300);
		assertTrue(header.getLayoutParams().height > 0);
		Host.waitForUpdateAfter(app, lastUpdate);
		assertEquals(0, header.getLayoutParams().height);
	}

	@Test
	public void menuOpensHelpContactAndInfoWithTheVersion() throws Exception {
		Host.phone();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final ImageView menu = (ImageView) main.findViewById(R.id.menuImg);
		// One click opens the menu and switches the button to its close image. A click on the
		// background closes the menu again and restores the menu image.
		menu.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.helpImg).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.menuBackground).getVisibility());
		assertEquals(R.drawable.eyesync_app_home_help_close_btn, shadowOf(menu.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.menuBackground).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.infoImg).getVisibility());
		assertEquals(R.drawable.eyesync_app_home_help_menu_btn, shadowOf(menu.getDrawable()).getCreatedFromResId());

		main.findViewById(R.id.helpImg).performClick();
		// Only the AppInfo extra of the started intent is checked here, without creating the
		// activity. The email entry below is checked the same way.
		AppInfo info = shadowOf(main).getNextStartedActivity().getParcelableExtra(InfoActivity.EXTRA_APP_INFO);
		assertEquals("Help", info.getTitle());
		assertEquals("Listening", info.getListItems().get(1).getTitle());
		main.findViewById(R.id.emailImg).performClick();
		info = shadowOf(main).getNextStartedActivity().getParcelableExtra(InfoActivity.EXTRA_APP_INFO);
		assertEquals("support@example.com", info.getListItems().get(0).getText());

		main.findViewById(R.id.infoImg).performClick();
		// This time the activity is created, to check how the Info screen lays out its entries.
		final InfoActivity infoScreen = Host.next(main, InfoActivity.class);
		assertEquals("Info", Host.text(infoScreen.getWindow().getDecorView(), R.id.titleTxt));
		final ViewGroup content = (ViewGroup) infoScreen.findViewById(R.id.infoContent);
		assertEquals(2, content.getChildCount());
		assertEquals("Version", Host.text(content.getChildAt(0), R.id.titleTxt));
		assertEquals("EyeSync 1.0", Host.text(content.getChildAt(0), R.id.text));
		// The separator of the last entry is hidden.
		assertEquals(View.GONE, content.getChildAt(1).findViewById(R.id.separatorImg).getVisibility());
	}

	/** A far network that is not alive shows its info; a near one opens, and its info button too. */
	@Test
	public void farNetworkOpensItsInfoAndNearOneOpensWithAnInfoButton() throws Exception {
		Host.phone();
		Host.start("guide.py");
		final MainActivity main = start();
		final ListView list = (ListView) main.findViewById(R.id.networkListContent);

		Host.row(list, "Harbor Athletic Club").performClick();
		final InfoActivity info = Host.next(main, InfoActivity.class);
		assertEquals("Harbor Athletic Club", Host.text(info.getWindow().getDecorView(), R.id.titleTxt));
		final ViewGroup content = (ViewGroup) info.findViewById(R.id.infoContent);
		// The fourth entry holds an image that loads asynchronously, so the test waits up to 10 s
		// for its drawable.
		assertEquals(4, content.getChildCount());
		assertEquals("Harbor Athletic Club, Springfield, IL", Host.text(content.getChildAt(0), R.id.text));
		final ImageView image = (ImageView) content.getChildAt(3).findViewById(R.id.imageView);
		Host.waitFor("the info image", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.getDrawable() != null;
			}
		}, 10000);

		// The network near the phone is alive, so clicking it opens NetworkActivity instead of the
		// info screen.
		Host.row(list, "Riverside Fitness").performClick();
		final NetworkActivity network = Host.next(main, NetworkActivity.class);
		network.findViewById(R.id.infoBtn).performClick();
		final InfoActivity networkInfo = Host.next(network, InfoActivity.class);
		assertEquals("Riverside Fitness", Host.text(networkInfo.getWindow().getDecorView(), R.id.titleTxt));
	}

	@Test
	public void searchByAddressListsTheMatchingNetworks() throws Exception {
		Host.phone();
		Host.start("guide.py");
		final SearchActivity search = openSearch(start());
		final AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.searchEdit);
		final ListView results = (ListView) search.findViewById(R.id.networkListView);
		final ListAdapter addresses = edit.getAdapter();
		// The address suggestions are ready before anything is typed, and the first is expected to
		// be Chicago.
		assertEquals(2, addresses.getCount());
		assertEquals("Chicago, IL", addresses.getItem(0));

		// This ListView over the suggestions exists only to act as the parent of the item click,
		// which picks the second address at position 1.
		final ListView dropDown = new ListView(search);
		dropDown.setAdapter(addresses);
		edit.getOnItemClickListener().onItemClick(dropDown, null, 1, 1);
		waitForResults(results, null);
		// For a nearby search, the third column shows the distance in miles, and the rows are
		// expected in order of increasing distance.
		assertEquals(Arrays.asList("Riverside Fitness|2|0.04 miles", "Capitol Sports Bar|1|0.39 miles",
				"Harbor Athletic Club|2|1.87 miles", "Westside Bowling|3|4.43 miles"), Host.rows(results));

		edit.setText("chicago");
		assertEquals(View.VISIBLE, search.findViewById(R.id.clearImg).getVisibility());
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The Chicago adapter is kept so that the last step can check that it is still in place.
		final ListAdapter chicago = waitForResults(results, results.getAdapter());
		// For a text search, the third column shows the city and state instead of a distance.
		assertEquals(Arrays.asList("Lakeside Gym|4|Chicago, IL"), Host.rows(results));

		search.findViewById(R.id.clearImg).performClick();
		assertEquals("", edit.getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.clearImg).getVisibility());
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// With the text cleared and the scripts stopped, searching must leave the Chicago results
		// adapter in place.
		Host.stopAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(chicago, results.getAdapter());
	}

	private static ListAdapter waitForResults(final ListView results, final ListAdapter previous) throws Exception {
		Host.waitFor("search results", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A different adapter object marks new results. Passing the current adapter makes
				// the wait last until it is replaced.
				return results.getAdapter() != null && results.getAdapter() != previous;
			}
		}, 10000);
		return results.getAdapter();
	}

	@Test
	public void gpsButtonFillsInThePlaceAndListsTheNearbyNetworks() throws Exception {
		Host.phone();
		Host.start("guide.py");
		Host.start("placefinder.py");
		final MainActivity main = start();
		final SearchActivity search = openSearch(main);
		final AutoCompleteTextView edit = (AutoCompleteTextView) search.findViewById(R.id.searchEdit);
		final View gps = search.findViewById(R.id.locationImg);
		gps.performClick();
		// The button stays unclickable while the lookup runs and becomes clickable again once the
		// place has been filled in.
		assertFalse(gps.isClickable());
		Host.waitFor("the place", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return edit.getText().toString().equals("Springfield, IL");
			}
		}, 20000);
		assertTrue(gps.isClickable());
		assertEquals(View.GONE, search.findViewById(R.id.loadingBar).getVisibility());
		// After the place is found, the search list must show the same rows as the main screen's
		// list.
		assertEquals(Host.rows((ListView) main.findViewById(R.id.networkListContent)),
				Host.rows((ListView) search.findViewById(R.id.networkListView)));
	}
}
