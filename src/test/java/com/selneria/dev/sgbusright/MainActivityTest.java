/*
 * Robolectric tests of the main screen. They check that app start leaves 16 bundled stops in the
 * default Realm at data version 13, that the tabs list the sample data, and that the toolbar
 * search narrows the shown tab's list and clearing or closing it restores the list. The static
 * helpers drive the main looper, tabs, search and list layout, and the other test classes reuse
 * them. showTab must run before search, because search uses whatever search item the toolbar holds
 * for the current tab.
 */
package com.selneria.dev.sgbusright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCopiesBundledDataIntoCore1() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing in this test writes data, so version 13 and the 16 stops come from what ran when
        // the application was created.
        assertEquals(13, AppPrefs.getRealmCoreDataVersion(app));
        Realm realm = Realm.getDefaultInstance();
        try {
            assertEquals(16, realm.where(BusStop.class).count());
        } finally {
            realm.close();
        }
    }

    @Test
    public void tabsListSampleData() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // No favourite is saved in this test, so the favourites tab shows its empty cover.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.favourite_empty_cover).getVisibility());
        RecyclerView nearby = activity.findViewById(R.id.recyclerview_nearbylist);
        assertEquals(12, nearby.getAdapter().getItemCount());
        assertEquals("Aljunied Stn", firstText(nearby, R.id.bus_route_title));

        // Tab 2 holds the bus service list, tab 0 the favourites and tab 1 the nearby stops.
        showTab(activity, 2);
        RecyclerView buses = activity.findViewById(R.id.recyclerview_buslist);
        assertEquals(4, buses.getAdapter().getItemCount());
    }

    @Test
    public void searchNarrowsNearbyAndBusListsAndClearingRestoresThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The nearby tab is shown first so the search item works on its list.
        showTab(activity, 1);
        RecyclerView nearby = activity.findViewById(R.id.recyclerview_nearbylist);
        search(activity, "victoria");
        assertEquals(2, nearby.getAdapter().getItemCount());
        // An empty query brings back all 12 rows; closing the search with a query still typed,
        // checked next, does too.
        search(activity, "");
        assertEquals(12, nearby.getAdapter().getItemCount());
        search(activity, "victoria");
        closeSearch(activity);
        assertEquals(12, nearby.getAdapter().getItemCount());

        showTab(activity, 2);
        RecyclerView buses = activity.findViewById(R.id.recyclerview_buslist);
        search(activity, "855");
        assertEquals(1, buses.getAdapter().getItemCount());
        search(activity, "");
        assertEquals(4, buses.getAdapter().getItemCount());
    }

    static void idle() {
        // Runs every main-looper task that is due now, so work the screens have posted lands
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects a tab as a swipe would; the shown tab's fragment takes over the search action. */
    static void showTab(Activity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Rebuilds the toolbar menu so the search item belongs to the newly shown tab before any
        // search call.
        activity.invalidateOptionsMenu();
        idle();
    }

    /** Opens the search as a tap on its icon does (a collapsible item expands), then types. */
    static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        // Expanding alone can leave the SearchView iconified, so its search button is clicked when
        // needed to open the text field.
        item.expandActionView();
        SearchView searchView = (SearchView) item.getActionView();
        if (searchView.isIconified()) {
            searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        }
        // Passing false sets the text without submitting, so only the query-text listener sees it,
        // as with typing.
        searchView.setQuery(query, false);
        idle();
    }

    /** Taps the search's close button while it shows: the first tap clears, the next closes. */
    static void closeSearch(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        View close = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        // The loop stops once the view is iconified or the close button hides; the assertion tells
        // these apart and fails if the button hid while the search stayed open.
        while (!searchView.isIconified() && close.getVisibility() == View.VISIBLE) {
            close.performClick();
        }
        assertTrue(searchView.isIconified());
        idle();
    }

    static String firstText(RecyclerView list, int textId) {
        // Robolectric lays nothing out by itself, so the list is measured and laid out at 1080 by
        // 1920 to attach its rows; child 0 is then the first shown row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.getChildAt(0).findViewById(textId)).getText().toString();
    }
}
