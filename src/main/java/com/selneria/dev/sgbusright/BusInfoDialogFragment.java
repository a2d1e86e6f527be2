/*
 * Shows one bus route in a titleless dialog: a header with service number, category, endpoints and
 * operator in operator colours, first and last bus times for weekdays, Saturdays and Sundays, and
 * four peak and off-peak frequencies. The route id travels in the fragment arguments set by
 * newInstance and is read in onCreate. onStart opens the default Realm and starts an async lookup
 * of that route. routeListener fills the views from the loaded route once and then detaches. The
 * views are bound in onCreateView, which runs before onStart, so they exist when the listener
 * fires; onStop detaches and closes the Realm.
 */
package com.selneria.dev.sgbusright;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.util.BusUtils;

import org.apache.commons.lang3.StringUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;

public class BusInfoDialogFragment extends android.support.v4.app.DialogFragment {
    private Realm realm;
    private RealmChangeListener<BusRoute> routeListener;

    /**
     * Stays null when the fragment has no arguments.
     */
    private String routeId;
    /**
     * Cached on first use by getFrequencyFormat, which needs an attached activity.
     */
    private String frequencyFormat;

    /**
     * Async query result. It is not loaded when first returned and is null after onStop.
     */
    private BusRoute route;

    private LinearLayout headerLayout;
    private TextView busNoView;
    private TextView categoryView;
    private TextView routeFromView;
    private TextView routeToView;
    private TextView operatorView;

    private TextView firstBusWeekdayView;
    private TextView firstBusSatView;
    private TextView firstBusSunView;
    private TextView lastBusWeekdayView;
    private TextView lastBusSatView;
    private TextView lastBusSunView;
    private TextView amPeakView;
    private TextView pmPeakView;
    private TextView amOffPeakView;
    private TextView pmOffPeakView;

    /**
     * Creates a bus info dialog for the given route.
     *
     * @param routeId The route ID.
     */
    public static BusInfoDialogFragment newInstance(String routeId) {
        // Storing the id in the arguments Bundle rather than a field lets it survive the fragment
        // being recreated by the system.
        BusInfoDialogFragment frag = new BusInfoDialogFragment();
        Bundle args = new Bundle();
        args.putString("KEY_ROUTEID", routeId);
        frag.setArguments(args);
        return frag;
    }

    private void readRouteId() {
        if(getArguments() != null)
            routeId = getArguments().getString("KEY_ROUTEID");
    }

    private String getFrequencyFormat() {
        if(frequencyFormat == null)
            frequencyFormat = getActivity().getString(R.string.bus_info_popup_freq_format);

        return frequencyFormat;
    }

    /**
     * A value of one character shows "-", as does any blank value. For example "5" gives
     * "-", while "10" is passed into the format string.
     */
    private String formatFrequency(String freq){
        return (!StringUtils.isBlank(freq) && freq.length() > 1)
                ? String.format(getFrequencyFormat(), freq)
                : "-";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener reads only the busRoute passed to it. The route field is used only to
        // detach it afterwards.
        routeListener = new RealmChangeListener<BusRoute>() {
            @Override
            public void onChange(BusRoute busRoute) {
                // Only populate the views once the route is valid.
                if(busRoute.isValid()) {
                    // Header background and text colour both come from the bus operator.
                    headerLayout.setBackgroundColor(BusUtils.getBusIconBgColor(getActivity(), busRoute.getService().getBus().getOperator()));

                    // The same text colour goes to four header views; categoryView keeps its own
                    // styling.
                    int businfoTxtColor = BusUtils.getBusIconTextColor(getActivity(), busRoute.getService().getBus().getOperator());
                    busNoView.setTextColor(businfoTxtColor);
                    routeFromView.setTextColor(businfoTxtColor);
                    routeToView.setTextColor(businfoTxtColor);
                    operatorView.setTextColor(businfoTxtColor);

                    // Bus info details.
                    busNoView.setText(getActivity().getString(R.string.bus_info_popup_header_busno_format, busRoute.getService().getBus().getServiceNo()));
                    // Category "TRUNK" hides the label. Any other category is shown as stored.
                    if("TRUNK".equals(busRoute.getService().getBus().getCategory()))
                        categoryView.setVisibility(View.GONE);
                    else {
                        categoryView.setVisibility(View.VISIBLE);
                        categoryView.setText(busRoute.getService().getBus().getCategory());
                    }

                    routeFromView.setText(getActivity().getString(R.string.bus_info_popup_header_route_from_format, busRoute.getService().getStart().getName()));
                    routeToView.setText(getActivity().getString(R.string.bus_info_popup_header_route_to_format, busRoute.getService().getDestination().getName()));
                    // The operator code is mapped to a display name before it goes into the format
                    // string.
                    operatorView.setText(getActivity().getString(R.string.bus_info_popup_header_operating_by_format, BusUtils.getOperatorDisplayName(getActivity(), busRoute.getService().getBus().getOperator())));

                    // Schedule.
                    firstBusWeekdayView.setText(busRoute.getFirstBusWeekday());
                    firstBusSatView.setText(busRoute.getFirstBusSat());
                    firstBusSunView.setText(busRoute.getFirstBusSun());
                    lastBusWeekdayView.setText(busRoute.getLastBusWeekday());
                    lastBusSatView.setText(busRoute.getLastBusSat());
                    lastBusSunView.setText(busRoute.getLastBusSun());

                    // Frequency.
                    amPeakView.setText(formatFrequency(busRoute.getService().getAmPeakFrequency()));
                    pmPeakView.setText(formatFrequency(busRoute.getService().getPmPeakFrequency()));
                    amOffPeakView.setText(formatFrequency(busRoute.getService().getAmOffPeakFrequency()));
                    pmOffPeakView.setText(formatFrequency(busRoute.getService().getPmOffPeakFrequency()));
                }

                // Stop listening after the first change.
                route.removeChangeListener(this);
            }
        };

        // The id must be read here, before onStart runs the query with it.
        readRouteId();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog without a title bar. Its content comes from onCreateView.
        Dialog window = new Dialog(getActivity());
        window.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return window;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_bus_info, container, false);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.bus_info_popup_header);
        busNoView = (TextView) rootView.findViewById(R.id.bus_info_popup_header_bus_no);
        categoryView = (TextView) rootView.findViewById(R.id.bus_info_popup_header_bus_category);
        routeFromView = (TextView) rootView.findViewById(R.id.bus_info_popup_header_route_from);
        routeToView = (TextView) rootView.findViewById(R.id.bus_info_popup_header_route_to);
        operatorView = (TextView) rootView.findViewById(R.id.bus_info_popup_header_operator);
        firstBusWeekdayView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_first_bus_wkd);
        firstBusSatView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_first_bus_sat);
        firstBusSunView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_first_bus_sun);
        lastBusWeekdayView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_last_bus_wkd);
        lastBusSatView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_last_bus_sat);
        lastBusSunView = (TextView) rootView.findViewById(R.id.bus_info_popup_schedule_last_bus_sun);
        amPeakView = (TextView) rootView.findViewById(R.id.bus_info_popup_freq_am_peak);
        pmPeakView = (TextView) rootView.findViewById(R.id.bus_info_popup_freq_pm_peak);
        amOffPeakView = (TextView) rootView.findViewById(R.id.bus_info_popup_freq_am_offpeak);
        pmOffPeakView = (TextView) rootView.findViewById(R.id.bus_info_popup_freq_pm_offpeak);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default Realm is opened for the dialog's started period and closed in onStop.
        realm = Realm.getDefaultInstance();
        // findFirstAsync returns at once with an unloaded object. routeListener fires when the
        // lookup completes.
        route = realm.where(BusRoute.class).equalTo("routeId", routeId).findFirstAsync();

        route.addChangeListener(routeListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is detached and the reference dropped before the Realm is closed.
        route.removeChangeListener(routeListener);
        route = null;
        realm.close();
    }
}
