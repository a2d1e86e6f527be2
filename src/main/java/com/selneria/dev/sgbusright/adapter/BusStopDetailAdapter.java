/*
 * Shows live arrival info for each service at one favourite bus stop as RecyclerView rows.
 * setBusStop supplies the Favourite, and its service list sets the row count and order. For each
 * row, populateHolder opens a Realm, looks up the service's BusRoute and fills it in one of three
 * ways: up to three upcoming-bus slots from the arrival data, a status message, or a spinner while
 * the loading map holds true for that route's id. Context, load icons, formatter and the
 * accessible-icon preference are shared fields filled when holders are created, so a holder must
 * be created before any bind. Row and bus number taps go out through two listener interfaces,
 * while the arrow button opens the route screen itself.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.selneria.dev.sgbusright.BusRouteActivity;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusDirection;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.BusArrivalFormatter;
import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.Realm;

import java.util.concurrent.ConcurrentHashMap;

public class BusStopDetailAdapter extends RecyclerView.Adapter {

    /**
     * Taken from the parent in inflateViewHolder and used for icon building and the route screen
     * intent, so it is null until the first holder is created.
     */
    private Context context;

    /**
     * Realm-managed favourite whose getServices() list drives the rows; replaced through
     * setBusStop.
     */
    private Favourite busStop;

    /**
     * Keeps track of which bus service arrival has pending update
     */
    private ConcurrentHashMap<String, Boolean> loadingStates = new ConcurrentHashMap<>();

    private OnItemClickListener onItemClickListener;
    /**
     * Optional: bus number taps are ignored while this is null.
     */
    private OnBusNoClickListener onBusNoClickListener;
    /**
     * Stays true until inflateViewHolder reads the preference; when false, no row shows the WAB
     * sign even if the bus reports it.
     */
    private boolean showHandicapIcons = true;
    private BusArrivalFormatter timeFormatter;
    /**
     * The three load drawables are loaded from the current context on each holder creation and
     * shared by every bind; codes SEA, SDA and LSD pick low, medium and high respectively.
     */
    private Drawable lowLoadIcon;
    private Drawable mediumLoadIcon;
    private Drawable highLoadIcon;

    /**
     * Caches the views of one arrival row: the header (bus number orb, destination, route button),
     * a progress bar, a message line, three identical per-bus slots and the last-update label. It
     * also wires the three click handlers.
     */
    class BusArrivalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView busNoView;
        TextView destinationView;
        ImageButton navigateNextButton;
        ProgressBar arrivalProgress;
        TextView arrivalMessage;
        LinearLayout nextBus1Container;
        TextView nextBus1Time;
        TextView nextBus1TimeUnit;
        TextView nextBus1SecondVisit;
        ImageView nextBus1HandicapSign;
        ImageView nextBus1Load;
        LinearLayout nextBus2Container;
        TextView nextBus2Time;
        TextView nextBus2TimeUnit;
        TextView nextBus2SecondVisit;
        ImageView nextBus2HandicapSign;
        ImageView nextBus2Load;
        LinearLayout nextBus3Container;
        TextView nextBus3Time;
        TextView nextBus3TimeUnit;
        TextView nextBus3SecondVisit;
        ImageView nextBus3HandicapSign;
        ImageView nextBus3Load;
        TextView lastUpdateText;


        BusArrivalViewHolder(View view) {
            super(view);
            busNoView = view.findViewById(R.id.sphere_bus_no);
            destinationView = view.findViewById(R.id.bus_destination);
            navigateNextButton = view.findViewById(R.id.button_navigate_next);
            arrivalProgress = view.findViewById(R.id.bus_arrival_time_progress);
            arrivalMessage = view.findViewById(R.id.bus_arrival_time_message);
            nextBus1Container = view.findViewById(R.id.next_bus_container_1);
            nextBus1Time = view.findViewById(R.id.next_bus_time_1);
            nextBus1TimeUnit = view.findViewById(R.id.next_bus_time_unit_1);
            nextBus1SecondVisit = view.findViewById(R.id.next_bus_second_visit_1);
            nextBus1HandicapSign = view.findViewById(R.id.next_bus_handicap_sign_1);
            nextBus1Load = view.findViewById(R.id.next_bus_load_1);
            nextBus2Container = view.findViewById(R.id.next_bus_container_2);
            nextBus2Time = view.findViewById(R.id.next_bus_time_2);
            nextBus2TimeUnit = view.findViewById(R.id.next_bus_time_unit_2);
            nextBus2SecondVisit = view.findViewById(R.id.next_bus_second_visit_2);
            nextBus2HandicapSign = view.findViewById(R.id.next_bus_handicap_sign_2);
            nextBus2Load = view.findViewById(R.id.next_bus_load_2);
            nextBus3Container = view.findViewById(R.id.next_bus_container_3);
            nextBus3Time = view.findViewById(R.id.next_bus_time_3);
            nextBus3TimeUnit = view.findViewById(R.id.next_bus_time_unit_3);
            nextBus3SecondVisit = view.findViewById(R.id.next_bus_second_visit_3);
            nextBus3HandicapSign = view.findViewById(R.id.next_bus_handicap_sign_3);
            nextBus3Load = view.findViewById(R.id.next_bus_load_3);
            lastUpdateText = view.findViewById(R.id.bus_arrival_last_update);

            // Reports getLayoutPosition at the moment of the tap; nothing happens when no listener
            // is set.
            busNoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onBusNoClickListener != null) {
                        onBusNoClickListener.onBusNoClick(view, BusArrivalViewHolder.this.getLayoutPosition());
                    }
                }
            });
            navigateNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the adapter position written by populateHolder at bind time; the
                    // cast unboxes it, so the button must have been bound before it can be tapped.
                    int tag = (int) view.getTag();
                    FavouriteService busService = getServiceAt(tag);
                    if (busService != null) {
                        // Open bus route screen
                        Intent mapsIntent = new Intent(context, BusRouteActivity.class);
                        // The route screen always gets the service number; the direction is added
                        // only if the lookup below succeeds.
                        mapsIntent.putExtra("KEY_SERVICENO", busService.getServiceNo());

                        // Determine direction
                        Realm mRealm = Realm.getDefaultInstance();
                        // The short-lived Realm is closed in finally, so this thread's reference
                        // is released even when the query throws.
                        try {
                            BusRoute busRoute = queryArrival(mRealm, busService.getRouteId());
                            // If the lookup returns null, getDirection throws and the empty catch
                            // swallows it, so the route screen still opens with only
                            // KEY_SERVICENO.
                            mapsIntent.putExtra("KEY_DIRECTION", busRoute.getDirection());
                        } catch (Exception ignore) {}
                        finally {
                            mRealm.close();
                        }

                        // Started after the Realm is closed, so the intent holds only the values
                        // read before closing.
                        context.startActivity(mapsIntent);
                    }
                }
            });
            // Taps anywhere else on the row go to onClick below.
            view.setOnClickListener(this);
        }

        private void showProgress() {
            arrivalProgress.setVisibility(View.VISIBLE);
        }

        private void hideProgress() {
            arrivalProgress.setVisibility(View.GONE);
        }

        /**
         * Returns every per-bus widget to a hidden, empty state so a recycled holder shows nothing
         * from its previous row; populateHolder then only turns views on. Containers, time units
         * and load icons become INVISIBLE, which keeps their space in the row, while the message,
         * second-visit and handicap views become GONE and collapse.
         */
        private void resetViews() {
            arrivalMessage.setVisibility(View.GONE);
            nextBus1Container.setVisibility(View.INVISIBLE);
            nextBus1Time.setText("");
            nextBus1TimeUnit.setVisibility(View.INVISIBLE);
            nextBus1SecondVisit.setVisibility(View.GONE);
            nextBus1HandicapSign.setVisibility(View.GONE);
            nextBus1Load.setVisibility(View.INVISIBLE);
            nextBus2Container.setVisibility(View.INVISIBLE);
            nextBus2Time.setText("");
            nextBus2TimeUnit.setVisibility(View.INVISIBLE);
            nextBus2SecondVisit.setVisibility(View.GONE);
            nextBus2HandicapSign.setVisibility(View.GONE);
            nextBus2Load.setVisibility(View.INVISIBLE);
            nextBus3Container.setVisibility(View.INVISIBLE);
            nextBus3Time.setText("");
            nextBus3TimeUnit.setVisibility(View.INVISIBLE);
            nextBus3SecondVisit.setVisibility(View.GONE);
            nextBus3HandicapSign.setVisibility(View.GONE);
            nextBus3Load.setVisibility(View.INVISIBLE);
            lastUpdateText.setText("");
        }

        @Override
        public void onClick(View view) {
            // Reports the layout position at tap time; onItemClickListener must be set before any
            // row can be tapped.
            onItemClickListener.onItemClick(view, getLayoutPosition());
        }
    }




    /**
     * Inflate list item content
     * @param parent Parent ViewGroup
     * @param viewType View type
     * @return View holder
     */
    public BusArrivalViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself; passing the parent
        // still applies the item XML's layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_busstopdetail, parent, false);
        // Shared state is refreshed on every holder creation, so the latest parent context, icons,
        // formatter and handicap preference apply to all rows bound afterwards. A preference
        // change shows only after some new holder is created.
        context = parent.getContext();
        this.lowLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_low);
        this.mediumLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_medium);
        this.highLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_high);
        this.showHandicapIcons = AppPrefs.isDisplayWabIcon(context);
        this.timeFormatter = new BusArrivalFormatter(context);

        return new BusArrivalViewHolder(v);
    }

    public void setOnBusNoClickListener(OnBusNoClickListener listener) {
        this.onBusNoClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Bind list item content
     * @param holder View holder
     * @param position List/array position
     */
    public void populateHolder(BusArrivalViewHolder holder, int position) {

        // Null when the favourite is unset, deleted or has no services; the row is then left
        // exactly as it was.
        FavouriteService busService = getServiceAt(position);
        if (busService != null) {
            // Opened per bind and closed in finally; Realm objects read from it, such as
            // busArrival, are only used inside the try.
            Realm mRealm = Realm.getDefaultInstance();
            try {
                BusRoute busArrival = queryArrival(mRealm, busService.getRouteId());
                if (busArrival != null) {
                    // Walks route to direction to service: the orb takes the service number and
                    // operator colours, and the destination name comes from the direction.
                    BusDirection busInfo = busArrival.getService();
                    BusService busDetails = busInfo.getBus();

                    TextDrawable busNoIcon = createBusNoIcon(busDetails.getServiceNo(), busDetails.getOperator());

                    holder.busNoView.setImageDrawable(busNoIcon);
                    holder.destinationView.setText(busInfo.getDestination().getName());
                    // Keeps the bind-time position for the route button's click handler.
                    holder.navigateNextButton.setTag(position);

                    // Must run before any slot is filled, because the code below only ever sets
                    // views to VISIBLE.
                    holder.resetViews();

                    // Show progress
                    if (isLoading(busArrival.getId())) {
                        // While the route id is flagged as loading, only the spinner shows; the
                        // slots, message and last-update text stay blank from resetViews.
                        holder.showProgress();
                    } else {
                        holder.hideProgress();

                        // With no arrival object, the row keeps only its header.
                        if (busArrival.getArrival() != null) {
                            // Checks run in order: a not-in-operation status wins, then a
                            // first-bus minute value below -1 shows the no-estimate text, and only
                            // otherwise are slots filled. For example, -2 shows the message, while
                            // -1 passes and is formatted in slot 1.
                            if ("Not In Operation".equals(busArrival.getArrival().getStatus())) {
                                holder.arrivalMessage.setVisibility(View.VISIBLE);
                                holder.arrivalMessage.setText(timeFormatter.getNotInOperationText());
                            } else if (busArrival.getArrival().getNextBus1().getMinutes() < -1) {
                                holder.arrivalMessage.setVisibility(View.VISIBLE);
                                holder.arrivalMessage.setText(timeFormatter.getNoEstimateText());
                            } else {
                                // Bus 1
                                holder.nextBus1Container.setVisibility(View.VISIBLE);
                                // Slot 1 is always filled once the checks above pass, even for -1,
                                // whereas slots 2 and 3 need a value of 0 or more.
                                holder.nextBus1Time.setText(timeFormatter.formatEta(busArrival.getArrival().getNextBus1().getMinutes(), false));
                                // The unit label shows only for values above 0, e.g. 5 shows it
                                // while 0 or -1 leave the formatted text alone.
                                if (busArrival.getArrival().getNextBus1().getMinutes() > 0) {
                                    holder.nextBus1TimeUnit.setVisibility(View.VISIBLE);
                                } else {
                                    holder.nextBus1TimeUnit.setVisibility(View.GONE);
                                }
                                // Only a visit number of exactly 2 shows the mark; any other value
                                // leaves it GONE from resetViews.
                                if (busArrival.getArrival().getNextBus1().getVisitNumber() == 2) {
                                    holder.nextBus1SecondVisit.setVisibility(View.VISIBLE);
                                }
                                // Requires both the preference and a feature value of exactly WAB.
                                if (showHandicapIcons && "WAB".equals(busArrival.getArrival().getNextBus1().getFeature())) {
                                    holder.nextBus1HandicapSign.setVisibility(View.VISIBLE);
                                }
                                // An empty load string keeps the icon INVISIBLE; a non-empty code
                                // shows it and the switch picks the drawable. getLoad() must not
                                // be null here, since isEmpty is called on it.
                                if (!busArrival.getArrival().getNextBus1().getLoad().isEmpty()) {
                                    holder.nextBus1Load.setVisibility(View.VISIBLE);
                                    switch (busArrival.getArrival().getNextBus1().getLoad()) {
                                        case "SEA":
                                            holder.nextBus1Load.setImageDrawable(lowLoadIcon);
                                            break;
                                        case "SDA":
                                            holder.nextBus1Load.setImageDrawable(mediumLoadIcon);
                                            break;
                                        // Last case, so it needs no break.
                                        case "LSD":
                                            holder.nextBus1Load.setImageDrawable(highLoadIcon);
                                    }
                                }

                                // Bus 2
                                if (busArrival.getArrival().getNextBus2().getMinutes() >= 0) {
                                    // Reached only when slot 2's minute value is 0 or more; a
                                    // negative value leaves the container INVISIBLE. The unit,
                                    // second-visit, WAB and load rules match slot 1, and slot 3
                                    // below repeats the same pattern.
                                    holder.nextBus2Container.setVisibility(View.VISIBLE);
                                    holder.nextBus2Time.setText(timeFormatter.formatEta(busArrival.getArrival().getNextBus2().getMinutes(), false));
                                    if (busArrival.getArrival().getNextBus2().getMinutes() > 0) {
                                        holder.nextBus2TimeUnit.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.nextBus2TimeUnit.setVisibility(View.GONE);
                                    }
                                    if (busArrival.getArrival().getNextBus2().getVisitNumber() == 2) {
                                        holder.nextBus2SecondVisit.setVisibility(View.VISIBLE);
                                    }
                                    if (showHandicapIcons && "WAB".equals(busArrival.getArrival().getNextBus2().getFeature())) {
                                        holder.nextBus2HandicapSign.setVisibility(View.VISIBLE);
                                    }
                                    if (!busArrival.getArrival().getNextBus2().getLoad().isEmpty()) {
                                        holder.nextBus2Load.setVisibility(View.VISIBLE);
                                        switch (busArrival.getArrival().getNextBus2().getLoad()) {
                                            case "SEA":
                                                holder.nextBus2Load.setImageDrawable(lowLoadIcon);
                                                break;
                                            case "SDA":
                                                holder.nextBus2Load.setImageDrawable(mediumLoadIcon);
                                                break;
                                            case "LSD":
                                                holder.nextBus2Load.setImageDrawable(highLoadIcon);
                                        }
                                    }
                                }

                                // Bus 3
                                if (busArrival.getArrival().getNextBus3().getMinutes() >= 0) {
                                    holder.nextBus3Container.setVisibility(View.VISIBLE);
                                    holder.nextBus3Time.setText(timeFormatter.formatEta(busArrival.getArrival().getNextBus3().getMinutes(), false));
                                    if (busArrival.getArrival().getNextBus3().getMinutes() > 0) {
                                        holder.nextBus3TimeUnit.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.nextBus3TimeUnit.setVisibility(View.GONE);
                                    }
                                    if (busArrival.getArrival().getNextBus3().getVisitNumber() == 2) {
                                        holder.nextBus3SecondVisit.setVisibility(View.VISIBLE);
                                    }
                                    if (showHandicapIcons && "WAB".equals(busArrival.getArrival().getNextBus3().getFeature())) {
                                        holder.nextBus3HandicapSign.setVisibility(View.VISIBLE);
                                    }
                                    if (!busArrival.getArrival().getNextBus3().getLoad().isEmpty()) {
                                        holder.nextBus3Load.setVisibility(View.VISIBLE);
                                        switch (busArrival.getArrival().getNextBus3().getLoad()) {
                                            case "SEA":
                                                holder.nextBus3Load.setImageDrawable(lowLoadIcon);
                                                break;
                                            case "SDA":
                                                holder.nextBus3Load.setImageDrawable(mediumLoadIcon);
                                                break;
                                            case "LSD":
                                                holder.nextBus3Load.setImageDrawable(highLoadIcon);
                                        }
                                    }
                                }
                            }

                            // Runs for every non-loading row with arrival data, including the
                            // message cases above; the interval from minutesSince is turned into
                            // text by formatMinutesAgo.
                            if (busArrival.getArrival().getLastUpdated() != null) {
                                long lastUpdatedInterval = BusUtils.minutesSince(busArrival.getArrival().getLastUpdated());
                                holder.lastUpdateText.setText(timeFormatter.formatMinutesAgo(lastUpdatedInterval));
                            }
                        }
                    }
                }
            } finally {
                // Releases this bind's Realm reference whether or not the lookup succeeded.
                mRealm.close();
            }
        }
    }

    /**
     * Set the data source
     * @param busStop Favourite bus stop
     */
    public void setBusStop(Favourite busStop) {
        // Rebinds every row, so loading flags and arrival data are redrawn for all services.
        this.busStop = busStop;
        // Notify the list that the data set has changed
        notifyDataSetChanged();
    }

    /**
     * Stores the flag under whatever key is given, but populateHolder reads it with the BusRoute
     * id, so callers must pass that id. The concurrent map tolerates calls from other threads. No
     * notify is sent, so a row changes only when it is next bound.
     */
    public void setLoading(String serviceNo, boolean isLoading) {
        if (loadingStates != null) {
            loadingStates.put(serviceNo, isLoading);
        }
    }

    /**
     * Get size of data source (if it exists)
     * @return List/array size
     */
    @Override
    public int getItemCount() {
        // Zero when the favourite is unset, no longer valid or has no service list.
        return (hasData()) ? busStop.getServices().size() : 0;
    }

    private boolean hasData() {
        // isValid is Realm's check that the managed object has not been deleted and its Realm is
        // still open.
        return (busStop != null && busStop.isValid() && busStop.getServices() != null);
    }

    /**
     * Bind view holder (wrapper around populateHolder)
     * @param holder View holder
     * @param position List/array position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates BusArrivalViewHolder.
        populateHolder((BusArrivalViewHolder) holder, position);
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
     * The index is not range-checked; null is returned only when there is no data.
     */
    private FavouriteService getServiceAt(int index) {
        return hasData() ? busStop.getServices().get(index) : null;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * A key that is absent counts as not loading; a stored Boolean is unboxed.
     */
    private boolean isLoading(String serviceNo) {
        return (loadingStates != null && loadingStates.containsKey(serviceNo))
                ? loadingStates.get(serviceNo) : false;
    }

    public interface OnBusNoClickListener {
        void onBusNoClick(View view, int position);
    }

    private static BusRoute queryArrival(Realm realm, String routeId) {
        return BusUtils.findBusRoute(realm, routeId);
    }

    /**
     * Shrinks the orb text for numbers longer than three characters to size × 3 / length. With a
     * 30 px base, a four-character number gets (int)(30 / 4 × 3.0) = 22 px and five characters get
     * 18, while three or fewer keep 30.
     */
    private TextDrawable createBusNoIcon(String serviceNo, String operatorCode) {
        int textSize = (int)context.getResources().getDimension(R.dimen.busno_orb_text_size);
        if (serviceNo.length() > 3) {
            textSize = (int)((double) textSize / serviceNo.length() * 3.0);
        }
        // Builds a round drawable with the bold sans-serif number in the operator's text colour
        // over the operator's background colour.
        return TextDrawable.builder().beginConfig()
                .useFont(Typeface.SANS_SERIF).fontSize(textSize).textColor(BusUtils.getBusIconTextColor(context, operatorCode)).bold()
                .endConfig().buildRound(serviceNo, BusUtils.getBusIconBgColor(context, operatorCode));
    }
}
