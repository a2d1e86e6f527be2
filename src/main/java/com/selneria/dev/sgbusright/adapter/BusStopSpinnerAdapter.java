/*
 * Fills a spinner with favourite bus stops from a Realm collection, showing each favourite's title
 * above its stop's road name and code. getView reuses rows through a holder kept in the view tag.
 * On every bind it opens a default Realm to look up the BusStop by the favourite's stop code, then
 * closes it. indexOfStopCode lets callers find a favourite's position, for example to select it.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;

public class BusStopSpinnerAdapter extends RealmBaseAdapter<Favourite> {

    private Context context;

    /**
     * RealmBaseAdapter takes the collection and supplies getCount and getItem.
     */
    public BusStopSpinnerAdapter(Context context, OrderedRealmCollection<Favourite> data) {
        super(data);
        this.context = context;
    }

    /**
     * Linear scan that compares stopCode with each item's getFavId() and returns -1 when nothing
     * matches. stopCode must be non-null, because equals is called on it.
     */
    public int indexOfStopCode(String stopCode) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            if (stopCode.equals(getItem(i).getFavId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder viewHolder;
        // Only a new row is inflated and given a holder; a recycled view brings its holder back
        // through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.spinner_item_2line, parent, false);
            viewHolder = new SpinnerViewHolder();
            viewHolder.titleText = convertView.findViewById(android.R.id.text1);
            viewHolder.subtitleText = convertView.findViewById(android.R.id.text2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SpinnerViewHolder) convertView.getTag();
        }

        Favourite stop = getItem(position);
        if (stop != null) {
            Realm mRealm = Realm.getDefaultInstance();
            try {
                // The stop code must exist as a BusStop, because its road name and code are read
                // without a null check.
                BusStop busStop = queryBusStop(mRealm, stop.getStopCode());
                viewHolder.titleText.setText(stop.getTitle());
                // The subtitle is the road name followed by the stop code in brackets.
                viewHolder.subtitleText.setText(busStop.getRoadName() + " (" + busStop.getStopCode() + ")");
            } finally {
                mRealm.close();
            }
        }

        return convertView;
    }

    private static BusStop queryBusStop(Realm realm, String stopCode) {
        return BusUtils.findBusStop(realm, stopCode);
    }

    private static class SpinnerViewHolder {
        TextView titleText;
        TextView subtitleText;
    }
}
