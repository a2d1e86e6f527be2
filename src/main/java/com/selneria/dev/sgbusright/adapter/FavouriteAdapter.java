/*
 * Lists favourite bus stops as cards, each with the favourite's title, the stop's road and code, a
 * distance label and one coloured chip per saved service. setFavourites supplies a Realm
 * collection that must also be an OrderedRealmCollection, because rows are read by index both when
 * binding and when a card is tapped. Each bind opens a default Realm to look up the BusStop and
 * every BusService, and closes it in finally. A tap opens the favourite's detail screen with its
 * id; a long press raises the card's context menu.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selneria.dev.sgbusright.FavDetailActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.google.android.flexbox.FlexboxLayout;

import io.realm.Realm;
import io.realm.OrderedRealmCollection;
import io.realm.RealmCollection;

public class FavouriteAdapter extends RecyclerView.Adapter {

    private RealmCollection<Favourite> favourites;
    private Context context;
    /**
     * The format strings and chip margin are read in inflateViewHolder, so they are null or 0
     * until the first holder is created.
     */
    private String unitMetreFormat;
    private String unitKmFormat;
    private int busIconMargin;

    class FavouriteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        CardView cardView;
        TextView titleView;
        TextView subtitleView;
        TextView distanceView;
        FlexboxLayout busListLayout;

        FavouriteViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.fav_card);
            titleView = v.findViewById(R.id.fav_title);
            subtitleView = v.findViewById(R.id.fav_subtitle);
            distanceView = v.findViewById(R.id.bus_stop_distance);
            busListLayout = v.findViewById(R.id.fav_bus_list);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), FavDetailActivity.class);
            // Reads the favourite at the current layout position and passes only its id to the
            // detail screen.
            intent.putExtra("KEY_FAVID", ((OrderedRealmCollection<Favourite>) favourites).get(getLayoutPosition()).getFavId());
            view.getContext().startActivity(intent);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so no click follows it.
            itemView.showContextMenu();
            return true;
        }

    }

    public FavouriteViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_favourite, parent, false);
        context = parent.getContext();
        unitMetreFormat = context.getString(R.string.unit_distance_m_format);
        unitKmFormat = context.getString(R.string.unit_distance_km_format);
        busIconMargin = context.getResources().getDimensionPixelOffset(R.dimen.fav_card_bus_icon_margin);
        return new FavouriteViewHolder(v);
    }

    public void bindFavourite(FavouriteViewHolder holder, int position) {
        Favourite favourite = getFavouriteAt(position);
        if (favourite != null) {
            Realm mRealm = Realm.getDefaultInstance();
            try {
                // The stop must exist, since its road name and code are read without a null check.
                BusStop busStop = queryBusStop(mRealm, favourite.getStopCode());

                holder.titleView.setText(favourite.getTitle());
                holder.subtitleView.setText(busStop.getRoadName()+" (#"+busStop.getStopCode()+")");
                // The distance is treated as kilometres: 0 or less leaves the label blank, under 1
                // uses the metre format and anything else uses the km format. For example, 0.4567
                // becomes Math.round(456.7) = 457 metres, while 2.5 goes to the km format
                // unchanged.
                if (favourite.getDistance() > 0) {
                    if (favourite.getDistance() < 1) {
                        holder.distanceView.setText(String.format(unitMetreFormat,
                                Math.round(favourite.getDistance()*1000)));
                    } else {
                        holder.distanceView.setText(String.format(unitKmFormat, favourite.getDistance()));
                    }
                } else {
                    holder.distanceView.setText("");
                }

                // Clears chips left from this holder's previous bind, otherwise a recycled card
                // would collect extra icons.
                holder.busListLayout.removeAllViewsInLayout();
                for (FavouriteService service : favourite.getServices()) {
                    // Adds one chip per saved service in the favourite's own order; each service
                    // number needs a BusService record, since createBusIcon reads it directly.
                    BusService bus = queryBusService(mRealm, service.getServiceNo());
                    View v = createBusIcon(holder, bus);
                    holder.busListLayout.addView(v);
                }
            } finally {
                mRealm.close();
            }
        }
    }

    /**
     * Set the data source
     * @param stops List of all favourited bus stops
     */
    public void setFavourites(RealmCollection<Favourite> stops) {
        favourites = stops;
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
        return (hasFavourites()) ? favourites.size() : 0;
    }

    private boolean hasFavourites() {
        // isLoaded is false while an async Realm query is still running, so no rows show until it
        // finishes.
        return (favourites != null && favourites.isLoaded());
    }

    /**
     * Bind view holder (wrapper around bindFavourite)
     * @param holder View holder
     * @param position List/array position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFavourite((FavouriteAdapter.FavouriteViewHolder) holder, position);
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

    /**
     * Favourite in the row at index of the collection the adapter now shows, or null when it has
     * none.
     */
    public Favourite getFavouriteAt(int index) {
        // The cast requires an ordered collection, and the index is not range-checked.
        return (hasFavourites()) ? ((OrderedRealmCollection<Favourite>) favourites).get(index) : null;
    }

    private static BusService queryBusService(Realm realm, String serviceNo) {
        return BusUtils.findBusService(realm, serviceNo);
    }

    private static BusStop queryBusStop(Realm realm, String stopCode) {
        return BusUtils.findBusStop(realm, stopCode);
    }

    private View createBusIcon(FavouriteViewHolder holder, BusService busService) {
        // Inflating with the FlexboxLayout as parent and attachToRoot false gives the view
        // FlexboxLayout.LayoutParams, which the cast below relies on.
        TextView busNoIcon = (TextView)LayoutInflater.from(context)
                .inflate(R.layout.textview_fav_card_bus_icon, holder.busListLayout, false);
        busNoIcon.setText(busService.getServiceNo());
        busNoIcon.setTextColor(BusUtils.getBusIconTextColor(context, busService.getOperator()));
        busNoIcon.setBackgroundColor(BusUtils.getBusIconBgColor(context, busService.getOperator()));
        FlexboxLayout.LayoutParams layoutParams =
                (FlexboxLayout.LayoutParams)busNoIcon.getLayoutParams();
        // Applies the same dimension-resource margin on all four sides to space neighbouring chips
        // apart.
        layoutParams.setMargins(busIconMargin, busIconMargin, busIconMargin, busIconMargin);
        busNoIcon.setLayoutParams(layoutParams);
        return busNoIcon;
    }
}
