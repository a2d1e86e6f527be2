/*
 * Lists alerts from a Realm collection in a RecyclerView, showing each one's time, favourite
 * title, repeat days and an enable or disable toggle. The caller passes the collection to
 * setAlerts and registers listeners. A tap on a row or a toggle looks up the alert at the row's
 * layout position and hands its id to the matching listener, and a long press opens the row's
 * context menu. Day labels, the repeat format and the time format are read from resources when a
 * holder is created and then reused by every bind, so binding depends on a holder having been
 * created first, which RecyclerView does before any bind.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.util.AlertScheduler;

import io.realm.OrderedRealmCollection;
import io.realm.RealmCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AlertListAdapter extends RecyclerView.Adapter {

    public interface OnAlertClickListener {
        void onAlertClicked(String alertId);
    }
    public interface OnAlertEnableListener {
        void onAlertEnabled(String alertId);
    }
    public interface OnAlertDisableListener {
        void onAlertDisabled(String alertId);
    }

    // context
    private Context context;
    // labels
    private String listSeparator;
    private String sundayLabel;
    private String mondayLabel;
    private String tuesdayLabel;
    private String wednesdayLabel;
    private String thursdayLabel;
    private String fridayLabel;
    private String saturdayLabel;
    /**
     * Receives the joined day labels as its single String.format argument in bindAlertViewHolder.
     */
    private String repeatFormat;
    // data
    private RealmCollection<Alert> alerts;
    // formatter
    private SimpleDateFormat timeFormat;
    // listeners
    private OnAlertClickListener itemClickListener;
    /**
     * Like itemClickListener, these may be left null; each click handler below skips the call when
     * its listener is null.
     */
    private OnAlertEnableListener toggleEnableListener;
    private OnAlertDisableListener toggleDisableListener;
    /**
     * Get alert at index position, with null checks
     */
    private Alert getAlert(int position) {
        // Casts to OrderedRealmCollection for index access, so setAlerts must be given an ordered
        // collection such as RealmResults. Returns null while the collection is missing or not
        // loaded, and bindAlertViewHolder then leaves the row untouched.
        return hasAlerts()
                ? ((OrderedRealmCollection<Alert>) alerts).get(position) : null;
    }

    /**
     * Has alerts that are non-null and available
     */
    private boolean hasAlerts() {
        // isLoaded is false while an asynchronous Realm query is still running, so getItemCount
        // reports 0 until results arrive.
        return alerts != null && alerts.isLoaded();
    }

    public AlertViewHolder createAlertViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_alertlist, parent, false);
        // Caches the parent's context and every label string into adapter fields; each new holder
        // overwrites them with the values from its own parent's context.
        context = parent.getContext();

        repeatFormat = context.getString(R.string.alert_list_repeat_format);
        listSeparator = context.getString(R.string.comma_for_multiple_items);
        sundayLabel = context.getString(R.string.dayofweek_sun);
        mondayLabel = context.getString(R.string.dayofweek_mon);
        tuesdayLabel = context.getString(R.string.dayofweek_tue);
        wednesdayLabel = context.getString(R.string.dayofweek_wed);
        thursdayLabel = context.getString(R.string.dayofweek_thu);
        fridayLabel = context.getString(R.string.dayofweek_fri);
        saturdayLabel = context.getString(R.string.dayofweek_sat);

        timeFormat = AlertScheduler.getTimeFormat(context);

        return new AlertViewHolder(view);
    }

    public void setToggleDisableListener(OnAlertDisableListener listener) {
        this.toggleDisableListener = listener;
    }

    public void setToggleEnableListener(OnAlertEnableListener listener) {
        this.toggleEnableListener = listener;
    }

    public void setItemClickListener(OnAlertClickListener listener) {
        this.itemClickListener = listener;
    }

    public void bindAlertViewHolder(AlertViewHolder holder, int position) {
        Alert alert = getAlert(position);
        if (alert != null) {
            holder.timeText.setText(timeFormat.format(alert.getTime()));
            holder.titleText.setText(alert.getFavorite().getTitle());

            // Days are checked Sunday first, so labels come out in Sunday-to-Saturday order. For
            // example, an alert on Friday and Monday yields [mondayLabel, fridayLabel], which is
            // joined as mondayLabel + listSeparator + fridayLabel and inserted into repeatFormat.
            List<String> repeatDays = new ArrayList<>();
            if (alert.isSunday()) {
                repeatDays.add(sundayLabel);
            }
            if (alert.isMonday()) {
                repeatDays.add(mondayLabel);
            }
            if (alert.isTuesday()) {
                repeatDays.add(tuesdayLabel);
            }
            if (alert.isWednesday()) {
                repeatDays.add(wednesdayLabel);
            }
            if (alert.isThursday()) {
                repeatDays.add(thursdayLabel);
            }
            if (alert.isFriday()) {
                repeatDays.add(fridayLabel);
            }
            if (alert.isSaturday()) {
                repeatDays.add(saturdayLabel);
            }

            if (repeatDays.size() > 0) {
                String repeatDaysSeparated = org.apache.commons.lang3.StringUtils.join(
                        repeatDays.toArray(new String[repeatDays.size()]),
                        listSeparator);
                holder.repeatText.setText(
                        String.format(repeatFormat, repeatDaysSeparated));
            } else {
                // With no day flags set, the fixed no-repeat string is shown instead of formatting
                // an empty list.
                holder.repeatText.setText(R.string.alert_list_repeat_none);
            }

            // Only one toggle is visible at a time. An enabled alert shows disableToggle, so
            // tapping it reports onAlertDisabled, and a disabled alert shows enableToggle.
            if (alert.isEnabled()) {
                holder.enableToggle.setVisibility(View.GONE);
                holder.disableToggle.setVisibility(View.VISIBLE);
            } else {
                holder.enableToggle.setVisibility(View.VISIBLE);
                holder.disableToggle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the whole data set and redraws every row; passing null empties the list because
     * hasAlerts then returns false.
     */
    public void setAlerts(RealmCollection<Alert> alerts) {
        this.alerts = alerts;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return hasAlerts() ? alerts.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlertViewHolder((AlertViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlertViewHolder(parent, viewType);
    }

    class AlertViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        TextView timeText;
        TextView titleText;
        TextView repeatText;
        ImageView enableToggle;
        ImageView disableToggle;

        AlertViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.alert_clock);
            titleText = itemView.findViewById(R.id.alert_fav_title);
            repeatText = itemView.findViewById(R.id.alert_repeat);
            enableToggle = itemView.findViewById(R.id.alert_toggle_enable);
            disableToggle = itemView.findViewById(R.id.alert_toggle_disable);

            enableToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toggleEnableListener != null) {
                        // getLayoutPosition is the row's current place in the laid-out list, and
                        // it is used to find the alert whose id is passed on.
                        toggleEnableListener.onAlertEnabled(
                                ((OrderedRealmCollection<Alert>) alerts).get(getLayoutPosition())
                                        .getAlertId());
                    }
                }
            });
            disableToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (toggleDisableListener != null) {
                        toggleDisableListener.onAlertDisabled(
                                ((OrderedRealmCollection<Alert>) alerts).get(getLayoutPosition())
                                        .getAlertId());
                    }
                }
            });

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onAlertClicked(
                        ((OrderedRealmCollection<Alert>) alerts).get(getLayoutPosition())
                                .getAlertId());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so onClick is not also fired for it.
            itemView.showContextMenu();
            return true;
        }
    }

}
