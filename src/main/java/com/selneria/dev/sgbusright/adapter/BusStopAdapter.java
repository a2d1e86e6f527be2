/*
 * Binds each route of a single bus stop to a RecyclerView row and shows its live arrival data, a
 * loading spinner or a status message. setBusStops replaces the stop and refreshes every row, and
 * getItemCount and getItem both go through hasBusStops, so a null or no-longer-valid Realm stop
 * yields no rows. onCreateViewHolder captures the context, load icons, WAB icon preference and
 * formatter that onBindViewHolder then uses, so binding relies on a holder having been created
 * first. setChecked marks route ids as loading, and a row reflects that only when it is bound
 * again. Row, orb and navigate taps go to two listeners and to BusRouteActivity.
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
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.BusArrivalFormatter;
import com.selneria.dev.sgbusright.util.BusUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the routes of one BusStop. Each row shows the service orb, the destination and up to three
 * upcoming arrivals. Rows come from busStops.getRoutes(), and with no data the list is empty.
 */
public class BusStopAdapter extends RecyclerView.Adapter<BusStopAdapter.BusStopViewHolder> {

    /**
     * The one stop whose route list supplies the rows; it is replaced only through setBusStops.
     */
    private BusStop busStops;
    /**
     * Set from the parent in onCreateViewHolder and used afterwards by buildBusNoDrawable and the
     * navigate button.
     */
    private Context context;
    private OnItemClickListener itemClickListener;
    private OnButtonClickListener buttonClickListener;
    /**
     * Loaded anew each time a holder is created; the same instances are then set on the load icon
     * of every row.
     */
    private Drawable lowLoadIcon;
    private Drawable mediumLoadIcon;
    private Drawable highLoadIcon;
    private BusArrivalFormatter timeFormatter;

    /**
     * Starts as true, but it is overwritten from the preference each time a holder is created,
     * before any row is bound.
     */
    private boolean handicapMode = true;

    // Rows whose arrival data is still loading show a progress bar instead of times
    private ConcurrentHashMap<String, Boolean> checkedStates = new ConcurrentHashMap<>();

    /**
     * Holds view references that are looked up once per inflated row, and wires up three click
     * targets. Positions are taken from the layout at click time.
     */
    class BusStopViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView busNoIcon;
        TextView destinationText;
        ImageButton navigateButton;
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

        BusStopViewHolder(View itemView) {
            super(itemView);
            busNoIcon = (ImageView) itemView.findViewById(R.id.sphere_bus_no);
            destinationText = (TextView) itemView.findViewById(R.id.bus_destination);
            navigateButton = (ImageButton) itemView.findViewById(R.id.button_navigate_next);
            arrivalProgress = (ProgressBar) itemView.findViewById(R.id.bus_arrival_time_progress);
            arrivalMessage = (TextView) itemView.findViewById(R.id.bus_arrival_time_message);
            nextBus1Container = (LinearLayout) itemView.findViewById(R.id.next_bus_container_1);
            nextBus1Time = (TextView) itemView.findViewById(R.id.next_bus_time_1);
            nextBus1TimeUnit = (TextView) itemView.findViewById(R.id.next_bus_time_unit_1);
            nextBus1SecondVisit = (TextView) itemView.findViewById(R.id.next_bus_second_visit_1);
            nextBus1HandicapSign = (ImageView) itemView.findViewById(R.id.next_bus_handicap_sign_1);
            nextBus1Load = (ImageView) itemView.findViewById(R.id.next_bus_load_1);
            nextBus2Container = (LinearLayout) itemView.findViewById(R.id.next_bus_container_2);
            nextBus2Time = (TextView) itemView.findViewById(R.id.next_bus_time_2);
            nextBus2TimeUnit = (TextView) itemView.findViewById(R.id.next_bus_time_unit_2);
            nextBus2SecondVisit = (TextView) itemView.findViewById(R.id.next_bus_second_visit_2);
            nextBus2HandicapSign = (ImageView) itemView.findViewById(R.id.next_bus_handicap_sign_2);
            nextBus2Load = (ImageView) itemView.findViewById(R.id.next_bus_load_2);
            nextBus3Container = (LinearLayout) itemView.findViewById(R.id.next_bus_container_3);
            nextBus3Time = (TextView) itemView.findViewById(R.id.next_bus_time_3);
            nextBus3TimeUnit = (TextView) itemView.findViewById(R.id.next_bus_time_unit_3);
            nextBus3SecondVisit = (TextView) itemView.findViewById(R.id.next_bus_second_visit_3);
            nextBus3HandicapSign = (ImageView) itemView.findViewById(R.id.next_bus_handicap_sign_3);
            nextBus3Load = (ImageView) itemView.findViewById(R.id.next_bus_load_3);
            lastUpdateText = (TextView) itemView.findViewById(R.id.bus_arrival_last_update);

            // Orb taps report the row's layout position to the button listener. With no listener
            // set, they are ignored.
            busNoIcon.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) {
                    if (buttonClickListener != null) {
                        buttonClickListener.onButtonClick(v, getLayoutPosition());
                    }
                }
            });

            navigateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag written in onBindViewHolder, so it is the
                    // row as last bound. getItem returns null when the stop has gone invalid, and
                    // in that case no activity starts.
                    int position = (Integer) v.getTag();
                    BusRoute busRoute = getItem(position);
                    if (busRoute != null) {
                        Intent intent = new Intent(context, BusRouteActivity.class);
                        intent.putExtra("KEY_SERVICENO", busRoute.getService().getBus().getServiceNo());
                        intent.putExtra("KEY_DIRECTION", busRoute.getService().getDirection());
                        context.startActivity(intent);
                    }
                }
            });

            // Taps anywhere else on the row go to onClick below.
            itemView.setOnClickListener(this);
        }

        private void showProgress() {
            arrivalProgress.setVisibility(View.VISIBLE);
        }

        private void hideProgress() {
            arrivalProgress.setVisibility(View.GONE);
        }

        /**
         * Holders are recycled, and binding only ever switches badges on, never off, so every bind
         * starts here to clear whatever the previous route left. Containers, units and load icons
         * become INVISIBLE and keep their space, while the message, second-visit and handicap
         * badges become GONE and collapse.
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

        /**
         * Sends row taps to the item listener, which is called without a null check and so must be
         * set before rows can be tapped.
         */
        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(v, getLayoutPosition());
        }
    }

    private TextDrawable buildBusNoDrawable(String serviceNo, String operator) {
        int iconSize = (int)context.getResources().getDimension(R.dimen.busno_orb_text_size);
        final int textSizeRatio = 3;

        // Shrink the text so that long service numbers still fit in the orb
        if (serviceNo.length() > textSizeRatio) {
            // Example: with a 30 px dimension and a five-character service number, 30 / 5 * 3 = 18
            // px; four characters give 22.5, which is truncated to 22.
            iconSize = (int) ((double)iconSize / serviceNo.length() * textSizeRatio);
        }

        return TextDrawable.builder()
                .beginConfig()
                .useFont(Typeface.SANS_SERIF)
                .fontSize(iconSize)
                .textColor(BusUtils.getBusIconTextColor(context, operator))
                .bold()
                .endConfig()
                .buildRound(serviceNo, BusUtils.getBusIconBgColor(context, operator));
    }

    /**
     * Returns null rather than throwing when the stop is missing, invalid or has no route list.
     * Otherwise the position must lie within the route list.
     */
    private BusRoute getItem(int position) {
        return hasBusStops()?busStops.getRoutes().get(position):null;
    }

    private boolean hasBusStops() {
        // isValid is false for a Realm object that was deleted or whose Realm was closed, and
        // reading its routes would then fail.
        return busStops != null && busStops.isValid() && busStops.getRoutes() != null;
    }

    private boolean isChecked(String serviceNo) {
        // Keys are route ids, as written by setChecked and looked up in onBindViewHolder. An id
        // that was never set counts as not loading.
        return (checkedStates != null && checkedStates.containsKey(serviceNo))?
                checkedStates.get(serviceNo):false;
    }

    @Override
    public BusStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                    .inflate(R.layout.listitem_busstopdetail, parent, false);
        // Captured here because no constructor takes a context, and the navigate button and icon
        // builder need one later.
        context = parent.getContext();
        lowLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_low);
        mediumLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_medium);
        highLoadIcon = ContextCompat.getDrawable(context, R.drawable.img_busload_high);
        // Kept in one field, so once a new holder is created after a preference change, every
        // later bind uses the new value.
        handicapMode = AppPrefs.isDisplayWabIcon(context);
        timeFormatter = new BusArrivalFormatter(context);
        return new BusStopViewHolder(view);
    }

    public void setButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(BusStopViewHolder holder, int position) {
        // A null item, which happens when there is no valid stop, leaves the holder showing what
        // it was last bound with.
        final BusRoute busRoute = getItem(position);
        if (busRoute != null) {
            final BusDirection busDirection = busRoute.getService();
            final BusService busService = busDirection.getBus();

            holder.busNoIcon.setImageDrawable(
                    buildBusNoDrawable(busService.getServiceNo(), busService.getOperator())
            );

            holder.destinationText.setText(busDirection.getDestination().getName());
            // Stored so the navigate button can find its route at click time.
            holder.navigateButton.setTag(position);

            // Must come after the row's fixed fields and before the arrival branches, because
            // those branches only ever make views visible.
            holder.resetViews();

            // While the route is loading, only the spinner shows, and the arrival views stay
            // cleared by resetViews.
            if (isChecked(busRoute.getId())) {
                holder.showProgress();
            } else {
                holder.hideProgress();

                // Without arrival data, the row keeps only the orb, the destination and blank
                // arrival slots, with no update time.
                if (busRoute.getArrival() != null) {

                    // A service reported as not in operation shows a single message and no bus
                    // slots.
                    if ("Not In Operation".equals(busRoute.getArrival().getStatus())) {
                        holder.arrivalMessage.setVisibility(View.VISIBLE);
                        holder.arrivalMessage.setText(timeFormatter.getNotInOperationText());
                    } else if (busRoute.getArrival().getNextBus1().getMinutes() < -1) {
                        holder.arrivalMessage.setVisibility(View.VISIBLE);
                        holder.arrivalMessage.setText(timeFormatter.getNoEstimateText());
                    } else {
                        holder.nextBus1Container.setVisibility(View.VISIBLE);
                        holder.nextBus1Time.setText(timeFormatter.formatEta(
                                busRoute.getArrival().getNextBus1().getMinutes(), false
                        ));
                        // The unit label appears only for positive minutes. At 0 it is removed, so
                        // the formatted text stands alone.
                        if (busRoute.getArrival().getNextBus1().getMinutes() > 0) {
                            holder.nextBus1TimeUnit.setVisibility(View.VISIBLE);
                        } else {
                            holder.nextBus1TimeUnit.setVisibility(View.GONE);
                        }

                        // A visit number of 2 turns on the second-visit badge; any other value
                        // leaves it hidden, as set by resetViews.
                        if (busRoute.getArrival().getNextBus1().getVisitNumber() == 2) {
                            holder.nextBus1SecondVisit.setVisibility(View.VISIBLE);
                        }

                        // The handicap badge needs both the preference and the "WAB" feature code.
                        if (handicapMode && "WAB"
                                .equals(busRoute.getArrival().getNextBus1().getFeature())
                                ) {
                            holder.nextBus1HandicapSign.setVisibility(View.VISIBLE);
                        }

                        // getLoad must not return null here, since isEmpty is called on it
                        // directly. The codes SEA, SDA and LSD select the low, medium and high
                        // load icons respectively.
                        if (!busRoute.getArrival().getNextBus1().getLoad().isEmpty()) {
                            holder.nextBus1Load.setVisibility(View.VISIBLE);
                            switch (busRoute.getArrival().getNextBus1().getLoad()) {
                                case "SEA":
                                    holder.nextBus1Load.setImageDrawable(lowLoadIcon);
                                    break;
                                case "SDA":
                                    holder.nextBus1Load.setImageDrawable(mediumLoadIcon);
                                    break;
                                case "LSD":
                                    holder.nextBus1Load.setImageDrawable(highLoadIcon);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The second and third buses are shown only for zero or more minutes, so
                        // unlike the first bus, a value of -1 hides them. When shown, they follow
                        // the same unit, visit, handicap and load rules as the first bus.
                        if (busRoute.getArrival().getNextBus2().getMinutes() >= 0) {

                            holder.nextBus2Container.setVisibility(View.VISIBLE);
                            holder.nextBus2Time.setText(timeFormatter.formatEta(
                                    busRoute.getArrival().getNextBus2().getMinutes(), false
                            ));
                            if (busRoute.getArrival().getNextBus2().getMinutes() > 0) {
                                holder.nextBus2TimeUnit.setVisibility(View.VISIBLE);
                            } else {
                                holder.nextBus2TimeUnit.setVisibility(View.GONE);
                            }

                            if (busRoute.getArrival().getNextBus2().getVisitNumber() == 2) {
                                holder.nextBus2SecondVisit.setVisibility(View.VISIBLE);
                            }

                            if (handicapMode && "WAB"
                                    .equals(busRoute.getArrival().getNextBus2().getFeature())
                                    ) {
                                holder.nextBus2HandicapSign.setVisibility(View.VISIBLE);
                            }

                            if (!busRoute.getArrival().getNextBus2().getLoad().isEmpty()) {
                                holder.nextBus2Load.setVisibility(View.VISIBLE);
                                switch (busRoute.getArrival().getNextBus2().getLoad()) {
                                    case "SEA":
                                        holder.nextBus2Load.setImageDrawable(lowLoadIcon);
                                        break;
                                    case "SDA":
                                        holder.nextBus2Load.setImageDrawable(mediumLoadIcon);
                                        break;
                                    case "LSD":
                                        holder.nextBus2Load.setImageDrawable(highLoadIcon);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Follows the same rule as the second bus: negative minutes leave this
                        // slot invisible.
                        if (busRoute.getArrival().getNextBus3().getMinutes() >= 0) {
                            holder.nextBus3Container.setVisibility(View.VISIBLE);
                            holder.nextBus3Time.setText(timeFormatter.formatEta(
                                    busRoute.getArrival().getNextBus3().getMinutes(), false
                            ));
                            if (busRoute.getArrival().getNextBus3().getMinutes() > 0) {
                                holder.nextBus3TimeUnit.setVisibility(View.VISIBLE);
                            } else {
                                holder.nextBus3TimeUnit.setVisibility(View.GONE);
                            }

                            if (busRoute.getArrival().getNextBus3().getVisitNumber() == 2) {
                                holder.nextBus3SecondVisit.setVisibility(View.VISIBLE);
                            }

                            if (handicapMode && "WAB"
                                    .equals(busRoute.getArrival().getNextBus3().getFeature())
                                    ) {
                                holder.nextBus3HandicapSign.setVisibility(View.VISIBLE);
                            }

                            if (!busRoute.getArrival().getNextBus3().getLoad().isEmpty()) {
                                holder.nextBus3Load.setVisibility(View.VISIBLE);
                                switch (busRoute.getArrival().getNextBus3().getLoad()) {
                                    case "SEA":
                                        holder.nextBus3Load.setImageDrawable(lowLoadIcon);
                                        break;
                                    case "SDA":
                                        holder.nextBus3Load.setImageDrawable(mediumLoadIcon);
                                        break;
                                    case "LSD":
                                        holder.nextBus3Load.setImageDrawable(highLoadIcon);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // Runs after every branch above, so the age of the data shows even alongside a
                    // status message. The minutes since the last update are passed to the
                    // formatter.
                    if (busRoute.getArrival().getLastUpdated() != null) {
                        long lastUpdate = BusUtils.minutesSince(busRoute.getArrival().getLastUpdated());
                        holder.lastUpdateText.setText(timeFormatter.formatMinutesAgo(lastUpdate));
                    }
                }
            }
        }
    }

    public void setBusStops(BusStop busStops) {
        // Every row is bound again, so loading marks and arrival data that were set before this
        // call appear together.
        this.busStops = busStops;
        notifyDataSetChanged();
    }

    /**
     * Only records the state, with the route id as key, matched against busRoute.getId(). Nothing
     * is redrawn until the row is bound again, for example through setBusStops or a notify call by
     * the caller.
     */
    public void setChecked(String serviceNo, boolean checked) {
        if (checkedStates != null) {
            checkedStates.put(serviceNo, checked);
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero when the stop is null, invalid or has no route list.
        return hasBusStops()?busStops.getRoutes().size():0;
    }

    /**
     * Receives the tapped row view and its layout position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Receives the tapped orb view and the layout position of its row.
     */
    public interface OnButtonClickListener {
        void onButtonClick(View view, int position);
    }
}
