/*
 * Shows a bus service's routes as swipeable tabs, one per direction, read from Realm for the
 * "KEY_SERVICENO" extra and sorted by direction number. The optional "KEY_DIRECTION" extra picks
 * the tab that opens first. Each tab holds a BusRouteFragment that receives the service number and
 * direction through its arguments, and RouteFragmentAdapter keeps the fragments and titles in two
 * parallel lists. A banner ad is loaded under the pager and destroyed with the activity.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.selneria.dev.sgbusright.data.model.BusDirection;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class BusRouteActivity extends AppCompatActivity {
    private AdView adView;

    /**
     * Comes from the launching intent's extras, which onCreate dereferences without a null check.
     */
    private String serviceNo;
    /**
     * -1 when the extra is absent, which means no preference, and the first tab opens.
     */
    private int direction;

    private void setupPager(ViewPager viewPager) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // "bus.serviceNo" follows each direction's link to its bus. Sorting by direction makes
            // the tab order follow the direction numbers in ascending order.
            RealmResults<BusDirection> directions = realm.where(BusDirection.class).equalTo("bus.serviceNo", serviceNo).findAllSorted("direction");
            RouteFragmentAdapter adapter = new RouteFragmentAdapter(getSupportFragmentManager());

            int selectedTabIndex = 0;
            int tabIndex = 0;
            for (BusDirection routeDirection : directions) {
                // Each tab is titled with the destination stop's name, put into the format string.
                String tabTitle = getResources().getString(R.string.bus_route_list_tab_format, routeDirection.getDestination().getName());

                BusRouteFragment fragment = new BusRouteFragment();
                Bundle bundle = new Bundle();
                // Read from the record rather than the field, but it is the same value, because
                // the query matched on it.
                bundle.putString("KEY_SERVICENO", routeDirection.getBus().getServiceNo());
                bundle.putInt("KEY_DIRECTION", routeDirection.getDirection());
                fragment.setArguments(bundle);

                adapter.addFragment(fragment, tabTitle);

                // Example: with directions 1 and 2 and an extra of 2, the second pass sets
                // selectedTabIndex to 1. With no match, or with -1, it stays 0. With no directions
                // at all, the pager gets zero pages.
                if (direction >= 0 && direction == routeDirection.getDirection()) {
                    selectedTabIndex = tabIndex;
                }
                tabIndex++;
            }
            // The adapter holds only fragments with string and int arguments, plus title strings,
            // so closing the Realm afterwards leaves nothing reading closed results.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(selectedTabIndex);
        } finally {
            realm.close();
        }
    }

    private void loadAdView() {
        LinearLayout adContainer = findViewById(R.id.adViewContainer);
        adView = new AdView(BusRouteActivity.this, "YOUR_BUS_ROUTE_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // The banner becomes visible only once an ad loads and is removed on error; clicks and
        // impressions are ignored.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adContainer.addView(adView);
        adView.loadAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route);
        serviceNo = getIntent().getExtras().getString("KEY_SERVICENO");
        // Missing extras default to -1 here, but getExtras itself must not be null.
        direction = getIntent().getExtras().getInt("KEY_DIRECTION", -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_bus_route);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(serviceNo);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_bus_route);
        setupPager(viewPager);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_bus_route);
        // Runs after setupPager has set the adapter, so the tabs are built from the adapter's page
        // titles.
        tabLayout.setupWithViewPager(viewPager);
        loadAdView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bus_route, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate stopped before loadAdView.
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    /**
     * Keeps pages in two parallel lists, where index i of each belongs to the same page.
     * addFragment is the only way to add, and it appends to both, so their lengths always match.
     * Every fragment is created up front in setupPager; getItem just returns the prebuilt instance
     * for the position.
     */
    static class RouteFragmentAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        RouteFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Called only while the adapter is built in setupPager, before it is attached to the
         * pager, so the page count is fixed by then.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same index as getItem, so each tab title matches its page.
            return titles.get(position);
        }
    }
}
