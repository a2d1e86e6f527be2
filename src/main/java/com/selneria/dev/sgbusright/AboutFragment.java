/*
 * Fills the About screen's text views each time the view is created: a fixed version string, a
 * fixed data date shown in the device's long date style, and three record counts read from two
 * Realm databases. onCreateView binds all five views before the show methods run, because each of
 * those methods writes into a field set there.
 */
package com.selneria.dev.sgbusright;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;

import io.realm.Case;
import io.realm.Realm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutFragment extends Fragment {
    private TextView versionText;
    private TextView updatedText;
    private TextView busCountText;
    private TextView stopCountText;
    private TextView favsCountText;

    private void showVersion() {
        String version = "1.4.1";
        versionText.setText(getActivity().getString(R.string.about_version_format, version));
    }

    private void showDataUpdated() {
        // Parsed with a fixed UK pattern but displayed in the device locale's long style, so
        // "2018-03-22" appears as "22 March 2018" in UK English and as "March 22, 2018" in US
        // English. If parsing fails, the raw string is shown. append adds to whatever text the
        // layout already holds.
        String sourceDate = "2018-03-22";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        try {
            Date date = sdf.parse(sourceDate);
            String displayDate = SimpleDateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
            updatedText.append(displayDate);
        } catch (ParseException e) {
            updatedText.append(sourceDate);
        }
    }

    private void showTotals() {
        // Each Realm instance is closed in a finally block, so a failing query still releases it.
        Realm realm = Realm.getDefaultInstance();
        try {
            // Services are counted without a filter. The stop count below keeps only stops with a
            // non-empty route list and with lat and lng both other than 0.0.
            long busTotalCount = realm.where(BusService.class).count();
            // Exclude Express and Non Stop
            long busStopTotalCount = realm.where(BusStop.class).isNotEmpty("busRouteList").notEqualTo("description", "Express", Case.INSENSITIVE).notEqualTo("description", "Non Stop", Case.INSENSITIVE)
                    .notEqualTo("lat", 0.0D).notEqualTo("lng", 0.0D)
                    .count();
            // A fixed locale keeps the digit style of the counts the same whatever the device
            // locale is.
            busCountText.setText(String.format(Locale.UK, "%d", busTotalCount));
            stopCountText.setText(String.format(Locale.UK, "%d", busStopTotalCount));
        } finally {
            realm.close();
        }

        // Favourites live in a separate Realm built from RealmConfig.getUserRealm(), which is
        // opened and closed on its own.
        Realm userRealm = Realm.getInstance(RealmConfig.getUserRealm());
        try {
            long favTotalCount = userRealm.where(Favourite.class).count();
            favsCountText.setText(String.format(Locale.UK, "%d", favTotalCount));
        } finally {
            userRealm.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        versionText = view.findViewById(R.id.about_version);
        updatedText = view.findViewById(R.id.about_bus_data_updated);
        busCountText = view.findViewById(R.id.about_total_buses);
        stopCountText = view.findViewById(R.id.about_total_bus_stops);
        favsCountText = view.findViewById(R.id.about_total_favs);

        showVersion();
        showDataUpdated();
        showTotals();
        return view;
    }
}
