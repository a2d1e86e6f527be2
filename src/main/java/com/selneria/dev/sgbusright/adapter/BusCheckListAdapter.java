/*
 * Shows a Realm-backed list of bus routes as checkable rows, each with a round service-number icon
 * and the destination name. Check marks are kept in a map keyed by route id, not in the views, so
 * getView reapplies them on every bind and recycled rows never carry a stale mark. Each tap
 * toggles the row, records the new state and reports the total checked count to an optional
 * listener, and getCheckedIds reads the same map.
 */
package com.selneria.dev.sgbusright.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.util.BusUtils;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusCheckListAdapter extends
        RealmBaseAdapter<BusRoute> {

    private static class CheckListViewHolder {
        ImageView busNoIcon;
        CheckedTextView checkItem;
    }

    private Context context;
    /**
     * Maps route id to check state. Entries are never removed, so an unchecked row stays in the
     * map with false. It is sized from the initial data, so data must not be null.
     */
    private final HashMap<String, Boolean> checkedStates;
    private OnCheckCountListener checkCountListener;

    public BusCheckListAdapter(Context context, OrderedRealmCollection<BusRoute> data) {
        super(data);
        this.context = context;
        checkedStates = new HashMap<>(data.size());
    }

    private TextDrawable buildBusNoDrawable(String serviceNo, String operator) {
        int iconSize = (int)context.getResources().getDimension(R.dimen.busno_orb_text_size);
        final int textSizeRatio = 3;

        // Shrink the text so that long service numbers still fit in the orb
        if (serviceNo.length() > textSizeRatio) {
            // Example: with a 30 px dimension and a four-character number, 30 / 4 * 3 = 22.5, cast
            // down to 22. Numbers of three characters or fewer keep the full size.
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
     * Returns the ids whose stored state is true, in HashMap order, which need not match the list
     * order. The list is empty when nothing was ever checked.
     */
    public List<String> getCheckedIds() {
        List<String> retList = new ArrayList<>();
        for (Map.Entry<String, Boolean> checkedState:checkedStates.entrySet()) {
            if (checkedState.getValue()) {
                retList.add(checkedState.getKey());
            }
        }
        return retList;
    }

    private boolean isChecked(String serviceNo) {
        // Ids that were never tapped count as unchecked.
        return checkedStates.containsKey(serviceNo)?checkedStates.get(serviceNo):false;
    }

    public void setCheckCountListener(OnCheckCountListener checkCountListener) {
        this.checkCountListener = checkCountListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        CheckListViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_bus_checklist, parent, false);
            holder = new CheckListViewHolder();
            holder.busNoIcon = (ImageView) convertView.findViewById(R.id.sphere_bus_no);
            holder.checkItem = (CheckedTextView) convertView.findViewById(R.id.check_item);
            // The listener is attached once per inflated view and reads the route id from the tag
            // at click time, so a recycled view reports the route it currently shows. Toggling
            // first means the value stored is the new state, and the count passed on is recomputed
            // from the whole map.
            holder.checkItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;
                    checkedTextView.toggle();
                    checkedStates.put(checkedTextView.getTag().toString(), checkedTextView.isChecked());
                    if (checkCountListener != null) {
                        checkCountListener.onCheckCountChanged(getCheckedIds().size());
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (CheckListViewHolder) convertView.getTag();
        }

        BusRoute busRoute = getItem(position);

        // A null item leaves the recycled view showing its previous row.
        if (busRoute != null) {
            holder.busNoIcon.setImageDrawable(buildBusNoDrawable(
                    busRoute.getService().getBus().getServiceNo(),
                    busRoute.getService().getBus().getOperator()));
            // The tag links the view to its route id for the click listener above.
            holder.checkItem.setTag(busRoute.getId());
            holder.checkItem.setText(busRoute.getService().getDestination().getName());
            holder.checkItem.setChecked(isChecked(busRoute.getId()));
        }

        return convertView;
    }

    public interface OnCheckCountListener {
        void onCheckCountChanged(int checkCount);
    }
}
