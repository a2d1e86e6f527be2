/*
 * Lists bus stops from a Realm collection with each stop's name, road, code and distance. setStops
 * supplies the collection, which must also be an OrderedRealmCollection because rows are read by
 * index both on bind and on tap. Tapping a row opens the stop detail screen with that stop's code.
 * Binding reads straight from the BusStop objects and opens no Realm of its own.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.dev.sgbusright.BusStopDetailActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusStop;

import io.realm.OrderedRealmCollection;
import io.realm.RealmCollection;

public class NearbyStopAdapter extends RecyclerView.Adapter {

    private RealmCollection<BusStop> stops;
    private Context context;
    /**
     * Read from resources when a holder is created, so both are null until then.
     */
    private String unitMetreFormat;
    private String unitKmFormat;

    class NearbyStopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView subtitleView;
        TextView distanceView;

        NearbyStopViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.bus_route_title);
            subtitleView = v.findViewById(R.id.bus_route_subtitle);
            distanceView = v.findViewById(R.id.bus_stop_distance);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), BusStopDetailActivity.class);
            // Looks the stop up by layout position at tap time and passes only its stop code.
            intent.putExtra("KEY_STOPCODE", ((OrderedRealmCollection<BusStop>) stops).get(getLayoutPosition()).getStopCode());
            v.getContext().startActivity(intent);
        }
    }

    public NearbyStopViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_nearby, parent, false);
        context = parent.getContext();
        unitMetreFormat = context.getString(R.string.unit_distance_m_format);
        unitKmFormat = context.getString(R.string.unit_distance_km_format);
        return new NearbyStopViewHolder(v);
    }

    public void bindStop(NearbyStopViewHolder holder, int position) {
        BusStop stop = getStopAt(position);
        if (stop != null) {
            holder.titleView.setText(stop.getName());
            holder.subtitleView.setText(stop.getRoadName()+" (#"+stop.getStopCode()+")");
            // The distance is treated as kilometres: 0 or less gives a blank label, under 1 is
            // rounded to metres (0.08 gives 80) and anything else uses the km format as is.
            if (stop.getDistance() > 0) {
                if (stop.getDistance() < 1) {
                    holder.distanceView.setText(String.format(unitMetreFormat,
                                Math.round(stop.getDistance()*1000)));
                } else {
                    holder.distanceView.setText(String.format(unitKmFormat, stop.getDistance()));
                }
            } else {
                holder.distanceView.setText("");
            }
        }
    }

    /**
     * Set the data source
     * @param stops List of bus stops
     */
    public void setStops(RealmCollection<BusStop> stops) {
        this.stops = stops;
        // Notify the list that the data set has changed
        notifyDataSetChanged();
    }

    /**
     * Get size of data source (if it exists)
     * @return List/array size
     */
    @Override
    public int getItemCount() {
        // Zero until a collection is set and loaded.
        return (hasStops()) ? stops.size() : 0;
    }

    private boolean hasStops() {
        // isLoaded is false while an async query is still running, so the list stays empty until
        // results arrive.
        return (stops != null && stops.isLoaded());
    }

    /**
     * Bind view holder (wrapper around bindStop)
     * @param holder View holder
     * @param position List/array position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStop((NearbyStopAdapter.NearbyStopViewHolder) holder, position);
    }

    /**
     * Create viewholder (wrapper around inflateViewHolder)
     * @param parent Parent ViewGroup
     * @param viewType View type
     * @return View holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    private BusStop getStopAt(int index) {
        // The cast requires an ordered collection, and the index is not range-checked.
        return (hasStops()) ? ((OrderedRealmCollection<BusStop>) stops).get(index) : null;
    }

}
