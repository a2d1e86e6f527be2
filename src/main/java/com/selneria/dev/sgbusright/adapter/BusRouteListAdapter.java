/*
 * Shows a list of BusRoute entries, each rendered with its bus stop's name, road and stop code, a
 * distance, up to three upcoming arrivals (time, second-visit marker, WAB icon and load icon) and
 * how long ago the arrival data was updated. The caller supplies an ordered Realm collection
 * through setBusRoutes and flags routes by id with setLoading while their arrivals are fetched; a
 * flagged row shows a progress bar instead of arrival details. Strings, drawables, the WAB display
 * preference and a BusArrivalFormatter are loaded when a holder is created and reused by every
 * bind. The navigate button opens BusStopDetailActivity for the row's stop, and a tap elsewhere on
 * the row goes to the registered item listener.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selneria.dev.sgbusright.BusStopDetailActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.BusArrivalFormatter;
import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.OrderedRealmCollection;

import java.util.concurrent.ConcurrentHashMap;

public class BusRouteListAdapter extends RecyclerView.Adapter {

    public interface OnBusRouteItemClickListener {
        void onItemClick(View view, int position);
    }

    // context
    private Context context;
    // preferences
    private String distanceFormat;
    /**
     * Starts true but is overwritten from AppPrefs each time a holder is created, which happens
     * before any bind reads it.
     */
    private boolean showHandicapIcons = true;
    // data
    private OrderedRealmCollection<BusRoute> busRoutes;

    /**
     * Per-route loading flags keyed by route id. setBusRoutes recreates the map empty, so flags
     * set for an earlier data set are dropped.
     */
    private ConcurrentHashMap<String, Boolean> loadingStates;

    private BusArrivalFormatter arrivalFormatter;
    // drawable resources
    private Drawable lowLoadIcon;
    /**
     * The three load drawables are created on holder creation and shared by every row; each bind
     * picks one per load code.
     */
    private Drawable mediumLoadIcon;
    private Drawable highLoadIcon;
    // user click listener
    private OnBusRouteItemClickListener itemClickListener;
    /**
     * Get busroute at index position, with null checks
     */
    private BusRoute getBusRoute(int position) {
        // Returns null when the collection is null or still loading, and bindBusRouteViewHolder
        // then leaves the row as it was.
        return hasBusRoutes()
                ? busRoutes.get(position) : null;
    }
    /**
     * Has busroutes that are non-null and available
     */
    private boolean hasBusRoutes() {
        return busRoutes != null && busRoutes.isLoaded();
    }

    private boolean isLoading(String key) {
        // A missing map and an unknown key both read as not loading. For example, a route id never
        // passed to setLoading shows arrivals rather than progress.
        return loadingStates != null && loadingStates.containsKey(key)
                ? loadingStates.get(key).booleanValue()
                : false;
    }

    public BusRouteViewHolder createBusRouteViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_busroute, parent, false);
        context = parent.getContext();
        // Captures the context, format string, drawables, WAB preference and arrival formatter for
        // later binds and for the navigate button's click handler, which also uses this context.
        distanceFormat = context.getResources().getString(R.string.unit_distance_km_format);
        // initialize drawable resources
        lowLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_low);
        mediumLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_medium);
        highLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_high);
        // Because the field is shared, the value read here applies to every later bind, not only
        // to this holder's rows.
        showHandicapIcons = AppPrefs.isDisplayWabIcon(context);
        arrivalFormatter = new BusArrivalFormatter(context);

        return new BusRouteViewHolder(view);
    }

    public void setItemClickListener(OnBusRouteItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindBusRouteViewHolder(BusRouteViewHolder holder, int position) {
        BusRoute route = getBusRoute(position);
        if (route != null) {
            BusStop stopDetail = route.getBusStop();
            holder.titleText.setText(stopDetail.getName());
            // The subtitle is the road name followed by the stop code; a road "Main Rd" with code
            // "10001" gives "Main Rd (#10001)".
            holder.subtitleText.setText(stopDetail.getRoadName() + " (#" + stopDetail.getStopCode() + ")");
            holder.distanceText.setText(String.format(distanceFormat, route.getDistance()));
            // The tag records this row's bind position, and the navigate click reads it back to
            // look up the route.
            holder.navigateButton.setTag(Integer.valueOf(position));

            // map loading status from data to arrival list
            holder.resetFields();
            // While a fetch for this route id is flagged, only the progress bar is shown and the
            // arrival views stay as reset.
            if (isLoading(route.getId())) {
                holder.showProgress();
            } else {
                holder.hideProgress();
                if (route.getArrival() != null) {
                    // The status is compared as a literal string, and a match shows only the
                    // not-in-operation message.
                    if ("Not In Operation".equals(route.getArrival().getStatus())) {
                        holder.arrivalMessage.setVisibility(View.VISIBLE);
                        holder.arrivalMessage.setText(
                                arrivalFormatter.getNotInOperationText());
                    } else if (route.getArrival().getNextBus1().getMinutes() < -1) {
                        holder.arrivalMessage.setVisibility(View.VISIBLE);
                        holder.arrivalMessage.setText(
                                arrivalFormatter.getNoEstimateText());
                    } else {
                        holder.nextBus1Container.setVisibility(View.VISIBLE);
                        holder.nextBus1Time.setText(
                                arrivalFormatter.formatEta(route.getArrival().getNextBus1().getMinutes(), false));
                        if (route.getArrival().getNextBus1().getMinutes() > 0) {
                            holder.nextBus1TimeUnit.setVisibility(View.VISIBLE);
                        } else {
                            holder.nextBus1TimeUnit.setVisibility(View.GONE);
                        }
                        // A visit number of 2 shows the second-visit marker; any other value
                        // leaves it hidden from the reset.
                        if (route.getArrival().getNextBus1().getVisitNumber() == 2) {
                            holder.nextBus1SecondVisit.setVisibility(View.VISIBLE);
                        }
                        // The WAB icon needs both the user preference and a feature value of
                        // exactly "WAB".
                        if (showHandicapIcons && "WAB".equals(route.getArrival().getNextBus1().getFeature())) {
                            holder.nextBus1HandicapIcon.setVisibility(View.VISIBLE);
                        }
                        // An empty load code keeps the icon invisible, and the codes SEA, SDA and
                        // LSD select the low, medium and high load drawables respectively.
                        if (!route.getArrival().getNextBus1().getLoad().isEmpty()) {
                            holder.nextBus1LoadIcon.setVisibility(View.VISIBLE);
                            switch(route.getArrival().getNextBus1().getLoad()) {
                                case "SEA":
                                    holder.nextBus1LoadIcon.setImageDrawable(lowLoadIcon);
                                    break;
                                case "SDA":
                                    holder.nextBus1LoadIcon.setImageDrawable(mediumLoadIcon);
                                    break;
                                case "LSD":
                                    holder.nextBus1LoadIcon.setImageDrawable(highLoadIcon);
                                    break;
                            }

                        }
                        // Unlike the first bus, later buses are shown only for non-negative
                        // minutes, so a value of -1 hides this slot even though it would still
                        // show for the first bus.
                        if (route.getArrival().getNextBus2().getMinutes() >= 0) {
                            holder.nextBus2Container.setVisibility(View.VISIBLE);
                            holder.nextBus2Time.setText(
                                    arrivalFormatter.formatEta(route.getArrival().getNextBus2().getMinutes(), false));
                            if (route.getArrival().getNextBus2().getMinutes() > 0) {
                                holder.nextBus2TimeUnit.setVisibility(View.VISIBLE);
                            } else {
                                holder.nextBus2TimeUnit.setVisibility(View.GONE);
                            }
                            if (route.getArrival().getNextBus2().getVisitNumber() == 2) {
                                holder.nextBus2SecondVisit.setVisibility(View.VISIBLE);
                            }
                            if (showHandicapIcons && "WAB".equals(route.getArrival().getNextBus2().getFeature())) {
                                holder.nextBus2HandicapIcon.setVisibility(View.VISIBLE);
                            }
                            if (!route.getArrival().getNextBus2().getLoad().isEmpty()) {
                                holder.nextBus2LoadIcon.setVisibility(View.VISIBLE);
                                switch(route.getArrival().getNextBus2().getLoad()) {
                                    case "SEA":
                                        holder.nextBus2LoadIcon.setImageDrawable(lowLoadIcon);
                                        break;
                                    case "SDA":
                                        holder.nextBus2LoadIcon.setImageDrawable(mediumLoadIcon);
                                        break;
                                    case "LSD":
                                        holder.nextBus2LoadIcon.setImageDrawable(highLoadIcon);
                                        break;
                                }

                            }
                        }
                        // The third bus follows the same rules as the second.
                        if (route.getArrival().getNextBus3().getMinutes() >= 0) {
                            holder.nextBus3Container.setVisibility(View.VISIBLE);
                            holder.nextBus3Time.setText(
                                    arrivalFormatter.formatEta(route.getArrival().getNextBus3().getMinutes(), false));
                            if (route.getArrival().getNextBus3().getMinutes() > 0) {
                                holder.nextBus3TimeUnit.setVisibility(View.VISIBLE);
                            } else {
                                holder.nextBus3TimeUnit.setVisibility(View.GONE);
                            }
                            if (route.getArrival().getNextBus3().getVisitNumber() == 2) {
                                holder.nextBus3SecondVisit.setVisibility(View.VISIBLE);
                            }
                            if (showHandicapIcons && "WAB".equals(route.getArrival().getNextBus3().getFeature())) {
                                holder.nextBus3HandicapIcon.setVisibility(View.VISIBLE);
                            }
                            if (!route.getArrival().getNextBus3().getLoad().isEmpty()) {
                                holder.nextBus3LoadIcon.setVisibility(View.VISIBLE);
                                switch(route.getArrival().getNextBus3().getLoad()) {
                                    case "SEA":
                                        holder.nextBus3LoadIcon.setImageDrawable(lowLoadIcon);
                                        break;
                                    case "SDA":
                                        holder.nextBus3LoadIcon.setImageDrawable(mediumLoadIcon);
                                        break;
                                    case "LSD":
                                        holder.nextBus3LoadIcon.setImageDrawable(highLoadIcon);
                                        break;
                                }

                            }
                        }
                    }
                    // The last-update age is shown whenever arrival data exists, including the
                    // not-in-operation and no-estimate cases. BusUtils.minutesSince yields the
                    // minute difference that formatMinutesAgo turns into text.
                    if (route.getArrival().getLastUpdated() != null) {
                        // format last update time
                        long minDiff = BusUtils.minutesSince(route.getArrival().getLastUpdated());
                        holder.lastUpdateText.setText(
                                arrivalFormatter.formatMinutesAgo(minDiff));
                    }
                }
            }
        }
    }
    public void setBusRoutes(OrderedRealmCollection<BusRoute> busRoutes) {
        this.busRoutes = busRoutes;
        // busRoutes must be non-null here, since its size presizes the new flag map; after each
        // call, no route is marked as loading.
        loadingStates = new ConcurrentHashMap<>(busRoutes.size());
        notifyDataSetChanged();
    }
    public void setLoading(String key, boolean state) {
        // Calls made before setBusRoutes are ignored because the map does not exist yet. A flag
        // change only shows on the row's next bind, since nothing here notifies the adapter.
        if (loadingStates != null) {
            loadingStates.put(key, state);
        }
    }
    @Override
    public int getItemCount() {
        // Zero until a non-null collection has been set and has finished loading.
        return hasBusRoutes() ? busRoutes.size() : 0;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBusRouteViewHolder((BusRouteViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBusRouteViewHolder(parent, viewType);
    }

    class BusRouteViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView titleText;
        TextView subtitleText;
        TextView distanceText;
        Button navigateButton;

        ProgressBar arrivalProgress;
        TextView arrivalMessage;

        LinearLayout nextBus1Container;
        TextView nextBus1Time;
        TextView nextBus1TimeUnit;
        TextView nextBus1SecondVisit;
        ImageView nextBus1HandicapIcon;
        ImageView nextBus1LoadIcon;

        LinearLayout nextBus2Container;
        TextView nextBus2Time;
        TextView nextBus2TimeUnit;
        TextView nextBus2SecondVisit;
        ImageView nextBus2HandicapIcon;
        ImageView nextBus2LoadIcon;

        LinearLayout nextBus3Container;
        TextView nextBus3Time;
        TextView nextBus3TimeUnit;
        TextView nextBus3SecondVisit;
        ImageView nextBus3HandicapIcon;
        ImageView nextBus3LoadIcon;

        TextView lastUpdateText;

        BusRouteViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.bus_route_title);
            subtitleText = itemView.findViewById(R.id.bus_route_subtitle);
            distanceText = itemView.findViewById(R.id.bus_route_distance);
            navigateButton = itemView.findViewById(R.id.button_navigate_next);

            arrivalProgress = itemView.findViewById(R.id.bus_arrival_time_progress);
            arrivalMessage = itemView.findViewById(R.id.bus_arrival_time_message);

            nextBus1Container = itemView.findViewById(R.id.next_bus_container_1);
            nextBus1Time = itemView.findViewById(R.id.next_bus_time_1);
            nextBus1TimeUnit = itemView.findViewById(R.id.next_bus_time_unit_1);
            nextBus1SecondVisit = itemView.findViewById(R.id.next_bus_second_visit_1);
            nextBus1HandicapIcon = itemView.findViewById(R.id.next_bus_handicap_sign_1);
            nextBus1LoadIcon = itemView.findViewById(R.id.next_bus_load_1);

            nextBus2Container = itemView.findViewById(R.id.next_bus_container_2);
            nextBus2Time = itemView.findViewById(R.id.next_bus_time_2);
            nextBus2TimeUnit = itemView.findViewById(R.id.next_bus_time_unit_2);
            nextBus2SecondVisit = itemView.findViewById(R.id.next_bus_second_visit_2);
            nextBus2HandicapIcon = itemView.findViewById(R.id.next_bus_handicap_sign_2);
            nextBus2LoadIcon = itemView.findViewById(R.id.next_bus_load_2);

            nextBus3Container = itemView.findViewById(R.id.next_bus_container_3);
            nextBus3Time = itemView.findViewById(R.id.next_bus_time_3);
            nextBus3TimeUnit = itemView.findViewById(R.id.next_bus_time_unit_3);
            nextBus3SecondVisit = itemView.findViewById(R.id.next_bus_second_visit_3);
            nextBus3HandicapIcon = itemView.findViewById(R.id.next_bus_handicap_sign_3);
            nextBus3LoadIcon = itemView.findViewById(R.id.next_bus_load_3);

            lastUpdateText = itemView.findViewById(R.id.bus_arrival_last_update);

            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the route through the tag set at bind time rather than the layout
                    // position, then passes the stop's code, name, road and coordinates to
                    // BusStopDetailActivity using the adapter's captured context.
                    BusStop stopDetail =
                            busRoutes.get((Integer) view.getTag())
                                    .getBusStop();
                    Intent intent = new Intent(context, BusStopDetailActivity.class);
                    intent.putExtra("KEY_STOPCODE", stopDetail.getStopCode());
                    intent.putExtra("KEY_STOPNAME", stopDetail.getName());
                    intent.putExtra("KEY_STOPROAD", stopDetail.getRoadName());
                    intent.putExtra("KEY_LOCATION_LATITUDE", stopDetail.getLatitude());
                    intent.putExtra("KEY_LOCATION_LONGITUDE", stopDetail.getLongitude());
                    context.startActivity(intent);
                }
            });
            itemView.setOnClickListener(this);
        }
        private void showProgress() {
            arrivalProgress.setVisibility(View.VISIBLE);
        }
        private void hideProgress() {
            arrivalProgress.setVisibility(View.GONE);
        }
        /**
         * Containers, time units and load icons go INVISIBLE, which keeps their layout space,
         * while the message, second-visit markers and WAB icons go GONE and take no space.
         */
        private void resetFields() {
            arrivalMessage.setVisibility(View.GONE);
            nextBus1Container.setVisibility(View.INVISIBLE);
            nextBus1Time.setText("");
            nextBus1TimeUnit.setVisibility(View.INVISIBLE);
            nextBus1SecondVisit.setVisibility(View.GONE);
            nextBus1HandicapIcon.setVisibility(View.GONE);
            nextBus1LoadIcon.setVisibility(View.INVISIBLE);

            nextBus2Container.setVisibility(View.INVISIBLE);
            nextBus2Time.setText("");
            nextBus2TimeUnit.setVisibility(View.INVISIBLE);
            nextBus2SecondVisit.setVisibility(View.GONE);
            nextBus2HandicapIcon.setVisibility(View.GONE);
            nextBus2LoadIcon.setVisibility(View.INVISIBLE);

            nextBus3Container.setVisibility(View.INVISIBLE);
            nextBus3Time.setText("");
            nextBus3TimeUnit.setVisibility(View.INVISIBLE);
            nextBus3SecondVisit.setVisibility(View.GONE);
            nextBus3HandicapIcon.setVisibility(View.GONE);
            nextBus3LoadIcon.setVisibility(View.INVISIBLE);

            lastUpdateText.setText("");
        }
        @Override
        public void onClick(View view) {
            // The listener is called without a null check, so setItemClickListener must be called
            // before rows can be tapped.
            itemClickListener.onItemClick(view, getLayoutPosition());
        }
    }

}
