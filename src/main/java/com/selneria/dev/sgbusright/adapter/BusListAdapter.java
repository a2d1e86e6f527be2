/*
 * Shows bus services from a Realm collection as rows, each with a round icon carrying the service
 * number coloured by operator and an origin-to-destination label. setBuses supplies the data, and
 * tapping a row starts BusRouteActivity with that service's number under KEY_SERVICENO. The
 * context captured when a holder is created is used later to build icons during binding.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.selneria.dev.sgbusright.BusRouteActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.OrderedRealmCollection;
import io.realm.RealmCollection;

public class BusListAdapter extends RecyclerView.Adapter {

    // context
    private Context context;
    // data
    private RealmCollection<BusService> buses;
    /**
     * Fits the service number inside the round icon. Numbers longer than three characters shrink
     * the font in proportion: with a 30 px base size, a four-character number gets 30 / 4 * 3 =
     * 22.5, which is truncated to 22, while numbers of up to three characters keep the base size.
     * Text and background colours both come from BusUtils by operator.
     */
    private TextDrawable createBusIcon(String serviceNo, String operator) {
        int size = (int) context.getResources().getDimension(R.dimen.busno_orb_text_size);
        if (serviceNo.length() > 3) {
            size = (int) ((double) size / (double) serviceNo.length() * 3.0);
        }
        return TextDrawable.builder()
                .beginConfig()
                .useFont(Typeface.SANS_SERIF)
                .fontSize(size)
                .textColor(BusUtils.getBusIconTextColor(context, operator))
                .bold()
                .endConfig()
                .buildRound(serviceNo, BusUtils.getBusIconBgColor(context, operator));
    }
    /**
     * Get bus at index position, with null checks
     */
    private BusService getBus(int position) {
        // Casts to OrderedRealmCollection for index access, so the collection given to setBuses
        // must be ordered. Returns null when nothing is loaded yet, which leaves the row unbound.
        return hasBuses()
                ? ((OrderedRealmCollection<BusService>) buses).get(position) : null;
    }
    /**
     * Has buses that are non-null and available
     */
    private boolean hasBuses() {
        return buses != null && buses.isLoaded();
    }

    public BusViewHolder createBusViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_bus, parent, false);
        // Stored for createBusIcon, which needs resources and operator colours during later binds.
        context = parent.getContext();
        return new BusViewHolder(view);
    }

    public void bindBusViewHolder(BusViewHolder holder, int position) {
        BusService bus = getBus(position);
        if (bus != null) {
            // set icons
            TextDrawable busNoIcon = createBusIcon(bus.getServiceNo(), bus.getOperator());
            holder.busNoImage.setImageDrawable(busNoIcon);
            // set text values
            String routeString = BusUtils.formatStopRange(bus.getOrigin(), bus.getDestination());
            holder.routeTitle.setText(routeString);
        }
    }

    public void setBuses(RealmCollection<BusService> buses) {
        this.buses = buses;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero until a non-null collection has been set and has finished loading.
        return hasBuses() ? buses.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBusViewHolder((BusViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBusViewHolder(parent, viewType);
    }

    class BusViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView busNoImage;
        TextView routeTitle;

        BusViewHolder(View itemView) {
            super(itemView);
            busNoImage = itemView.findViewById(R.id.sphere_bus_no);
            routeTitle = itemView.findViewById(R.id.bus_route_title);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), BusRouteActivity.class);
            // The service number is read at the row's layout position when the tap happens rather
            // than captured at bind time, so it follows the current list order.
            intent.putExtra("KEY_SERVICENO",
                    ((OrderedRealmCollection<BusService>) buses).get(getLayoutPosition()).getServiceNo());
            view.getContext().startActivity(intent);
        }
    }
}
