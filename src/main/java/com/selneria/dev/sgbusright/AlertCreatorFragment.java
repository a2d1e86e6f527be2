/*
 * Edits one bus alert: a clock time, a favourite stop picked from a spinner, the weekdays it
 * repeats on, and two minute values set by seek bars. onCreate reads the alert id from the
 * arguments, where a blank id means a new alert, and loads the labels and the time format.
 * onCreateView wires the widgets and fills in defaults. onStart opens both Realms, loads
 * favourites sorted by title and, for an existing alert, fills the form through a change listener
 * on an async query. saveAlert checks the time and looks for duplicates, writes the Alert in an
 * async transaction on the user Realm, then schedules it and finishes the activity; onStop
 * detaches the listener and closes both Realms.
 */
package com.selneria.dev.sgbusright;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selneria.dev.sgbusright.adapter.BusStopSpinnerAdapter;
import com.selneria.dev.sgbusright.data.RealmConfig;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.util.AlertScheduler;
import com.selneria.dev.sgbusright.util.AppPrefs;
import com.selneria.dev.sgbusright.util.BusUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlertCreatorFragment extends Fragment {

    /**
     * Favourites in the spinner are sorted by title, ascending. Both arrays go together to
     * findAllSorted in onStart, so they must stay the same length.
     */
    private static final String[] sortFields = { "title" };
    private static final Sort[] sortOrders = { Sort.ASCENDING };

    private BusStopSpinnerAdapter favAdapter;

    private TextView clockText;
    private Spinner favSpinner;
    private TextView repeatDesc;
    private Button sunButton;
    private Button monButton;
    private Button tueButton;
    private Button wedButton;
    private Button thuButton;
    private Button friButton;
    private Button satButton;
    private SeekBar triggerBar;
    private TextView triggerValue;
    private SeekBar durationBar;
    private TextView durationValue;

    /**
     * Put between weekday labels in the repeat description; loaded in onCreate.
     */
    private String multipleItemsSeparator;

    private String sundayLabel;

    private String mondayLabel;
    private String tuesdayLabel;
    private String wednesdayLabel;
    private String thursdayLabel;
    private String fridayLabel;
    private String saturdayLabel;

    private FirebaseAnalytics analytics;
    /**
     * Both Realms are opened in onStart and closed in onStop. Every query and write in this class
     * goes through configRealm.
     */
    private Realm defaultRealm;
    private Realm configRealm;
    private AlertScheduler alertManager;
    /**
     * clockText is written only by showClock, so parseClock can read the text back with this same
     * format.
     */
    private SimpleDateFormat timeFormat;

    /**
     * The listener fills the form once the async query in onStart finishes, and again whenever
     * that record changes.
     */
    private RealmChangeListener<Alert> alertListener;
    private Alert alert;

    /**
     * Cleared by readAlertId when the arguments carry a non-blank id. It decides create versus
     * update in saveAlert, alertExists, onStart and onStop.
     */
    private boolean isNewAlert = true;
    private String alertId;

    /**
     * Mirror the selected state of each weekday button. The click handlers toggle these and
     * updateRepeatDesc reads them.
     */
    private boolean sunSelected = false;
    private boolean monSelected = false;
    private boolean tueSelected = false;
    private boolean wedSelected = false;
    private boolean thuSelected = false;
    private boolean friSelected = false;
    private boolean satSelected = false;

    /**
     * The id travels under KEY_ALARMID, which readAlertId reads back. Pass a null or blank id to
     * create a new alert.
     */
    public static AlertCreatorFragment newInstance(String alertId) {
        AlertCreatorFragment fragment = new AlertCreatorFragment();

        Bundle args = new Bundle();
        args.putString("KEY_ALARMID", alertId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Each of these setters keeps the flag and the button's selected state in step, so they need
     * the views from onCreateView.
     */
    private void setSunSelected(boolean value) {
        this.sunSelected = value;
        this.sunButton.setSelected(value);
    }

    private void setMonSelected(boolean value) {
        this.monSelected = value;
        this.monButton.setSelected(value);
    }

    private void setTueSelected(boolean value) {
        this.tueSelected = value;
        this.tueButton.setSelected(value);
    }

    private void setWedSelected(boolean value) {
        this.wedSelected = value;
        this.wedButton.setSelected(value);
    }

    private void setThuSelected(boolean value) {
        this.thuSelected = value;
        this.thuButton.setSelected(value);
    }

    private void setFriSelected(boolean value) {
        this.friSelected = value;
        this.friButton.setSelected(value);
    }

    private void setSatSelected(boolean value) {
        this.satSelected = value;
        this.satButton.setSelected(value);
    }

    /**
     * Returns null when the text does not parse, so callers must check. Only the hour and minute
     * are read from the result.
     */
    private Calendar parseClock(String clock) {
        Calendar calendar = Calendar.getInstance();
        Date date = null;

        try {
            date = timeFormat.parse(clock);
            calendar.setTime(date);
        }
        catch (ParseException e) {
            Log.e("AlertCreatorFragment", "Invalid Time for Alert");
            calendar = null;
        }

        return calendar;
    }

    /**
     * Starts from the current date and time and replaces only the hour and minute. How much of
     * that shows depends on timeFormat.
     */
    private void setClockTime(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        showClock(calendar.getTime());
    }

    /**
     * Progress is the minute value minus one, because progress starts at 0 and the smallest value
     * is 1. For example, 3 minutes sets progress 2, and saveAlert adds the one back.
     */
    private void setTriggerProgress(int value) {
        triggerBar.setProgress(value-1);
    }

    private void setDurationProgress(int value) {
        durationBar.setProgress(value-1);
    }

    /**
     * The favourite id is passed to indexOfStopCode, and the index it returns goes straight to
     * setSelection.
     */
    private void selectFav(String favId) {
        favSpinner.setSelection(this.favAdapter.indexOfStopCode(favId));
    }

    private void showClock(Date time) {
        clockText.setText(timeFormat.format(time));
    }

    /**
     * Joins the labels of the selected days in Sunday-first order and wraps them in the format
     * string. All seven selected gives the daily text instead, and none selected gives the once
     * text.
     */
    private void updateRepeatDesc() {
        List<String> tempList = new ArrayList<>();
        CharSequence finalString;

        if (sunSelected)
            tempList.add(sundayLabel);
        if (monSelected)
            tempList.add(mondayLabel);
        if (tueSelected)
            tempList.add(tuesdayLabel);
        if (wedSelected)
            tempList.add(wednesdayLabel);
        if (thuSelected)
            tempList.add(thursdayLabel);
        if (friSelected)
            tempList.add(fridayLabel);
        if (satSelected)
            tempList.add(saturdayLabel);

        // The list only reaches seven when every flag is set; it cannot grow past seven.
        if (tempList.size() >= 7) {
            finalString = getActivity().getString(R.string.alert_creator_repeat_desc_daily);
            repeatDesc.setText(finalString);
        }
        else if (tempList.size() > 0) {
            int lastIndex = tempList.size()-1;
            StringBuilder daysString = new StringBuilder();
            daysString.append(tempList.get(0));

            // Adds only the middle items. With Mon, Wed and Fri, lastIndex is 2, so the loop
            // appends ", Wed" and the last day is joined below by the "and" string.
            for (int index=1; index<lastIndex; index++) {
                daysString.append(multipleItemsSeparator);
                daysString.append(tempList.get(index));
            }

            // A single day skips this step, so one day shows just its own label.
            if (tempList.size() > 1) {
                daysString.append(getActivity().getString(R.string.alert_creator_repeat_desc_and));
                daysString.append(tempList.get(lastIndex));
            }

            repeatDesc.setText(
                getActivity().getString(
                    R.string.alert_creator_repeat_desc_format, daysString.toString()));
        }
        else {
            repeatDesc.setText(getActivity().getString(R.string.alert_creator_repeat_desc_once));
        }
    }

    /**
     * isNewAlert stays true when the id is missing or blank. extras is dereferenced here, so the
     * fragment must have arguments, as newInstance provides.
     */
    private void readAlertId(Bundle extras) {
        alertId = extras.getString("KEY_ALARMID");

        if (!org.apache.commons.lang3.StringUtils.isBlank(alertId))
            isNewAlert = false;
    }

    /**
     * Copies every form value into final locals before the async transaction. The transaction body
     * runs on a background thread with its own Realm, so it works from these copies.
     */
    protected void saveAlert() {
        // A null time means the clock text did not parse, and the save stops with an error toast.
        Date alertTime = alertManager.parseTime(clockText.getText().toString());
        final String selectedFavId = ((Favourite) favSpinner.getSelectedItem()).getFavId();
        final boolean repeatSunday = sunButton.isSelected();
        final boolean repeatMonday = monButton.isSelected();
        final boolean repeatTuesday = tueButton.isSelected();
        final boolean repeatWednesday = wedButton.isSelected();
        final boolean repeatThursday = thuButton.isSelected();
        final boolean repeatFriday = friButton.isSelected();
        final boolean repeatSaturday = satButton.isSelected();
        // Progress plus one gives minutes, so progress 2 is saved as 3.
        final int trigger = triggerBar.getProgress()+1;
        final int duration = durationBar.getProgress()+1;
        final String newAlertId;

        if (alertTime == null) {
            BusUtils.showLongToast(getActivity(), R.string.alert_creator_msg_err_alert_save_fail);
            return;
        }

        // Another alert on the same favourite at the same time blocks the save.
        if (alertExists(selectedFavId, alertTime)) {
            BusUtils.showLongToast(getActivity(), R.string.alert_creator_msg_err_alert_duplicate);
            return;
        }

        // The new id is made before the transaction so that onSuccess schedules the same id. An
        // edit keeps alertId and leaves newAlertId empty.
        if (isNewAlert)
            newAlertId = BusUtils.generateAlertId(configRealm);
        else
            newAlertId = "";

        final Date clockAlert = alertTime;

        Log.d("AlertCreatorFragment", "Clock: " + clockAlert);

        configRealm.executeTransactionAsync(
            new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Alert alert = null;

                    if (isNewAlert) {
                        alert = realm.createObject(Alert.class, newAlertId);
                        alert.setCreatedAt(new Date());
                    }
                    else {
                        alert = realm.where(Alert.class)
                            .equalTo("alertId", alertId)
                            .findFirst();
                    }

                    if (alert != null) {
                        // An edited alert that is enabled has its scheduled alarms cancelled
                        // before its time or days change.
                        if (!isNewAlert && alert.isEnabled()) {
                            alertManager.cancelAlert(alert);
                        }

                        alert.setTime(clockAlert);

                        // The favourite is looked up in the transaction's own Realm, and only when
                        // it differs from the current link.
                        if (alert.getFavorite() == null ||
                                !alert.getFavorite().getFavId().equals(selectedFavId)) {

                            Favourite fav = realm.where(Favourite.class)
                                .equalTo("favId", selectedFavId)
                                .findFirst();

                            if (fav != null) {
                                alert.setFavorite(fav);
                            }
                            else {
                                // Throwing aborts the transaction, so nothing is written and
                                // OnError runs instead.
                                throw new NullPointerException("Could not find the" +
                                        " selected Favourite.");
                            }
                        }

                        alert.setSunday(repeatSunday);
                        alert.setMonday(repeatMonday);
                        alert.setTuesday(repeatTuesday);
                        alert.setWednesday(repeatWednesday);
                        alert.setThursday(repeatThursday);
                        alert.setFriday(repeatFriday);
                        alert.setSaturday(repeatSaturday);
                        alert.setTriggerMinutes(trigger);
                        alert.setDurationMinutes(duration);
                        // Every save leaves the alert enabled and not active, whatever state it
                        // had before.
                        alert.setEnabled(true);
                        alert.setActive(false);

                        // Logged inside the transaction, where the code above has set
                        // alert.getFavorite() or thrown.
                        Bundle bundle = new Bundle();
                        bundle.putString("bus_stop", alert.getFavorite().getStopCode());
                        bundle.putString("bus_list",
                            org.apache.commons.lang3.StringUtils.join(BusUtils.toServiceKeys(alert.getFavorite().getServices()), ", "));
                        bundle.putString("alert_time", timeFormat.format(clockAlert));
                        bundle.putString("alert_repeat", BusUtils.formatRepeatDays(
                            repeatSunday, repeatMonday, repeatTuesday, repeatWednesday,
                            repeatThursday, repeatFriday, repeatSaturday
                        ));
                        bundle.putString("alert_trigger", trigger + " minutes");
                        bundle.putString("alert_duration", duration + " minutes");
                        // An event is logged on every save, for edits as well as new alerts.
                        analytics.logEvent("create_alert", bundle);
                    }
                }
            },
            new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Scheduling runs after the commit, so the scheduler is given the id of a
                    // record that is already saved.
                    if (isNewAlert)
                        alertManager.scheduleAlertById(configRealm, newAlertId);
                    else
                        alertManager.scheduleAlertById(configRealm, alertId);

                    BusUtils.showShortToast(getActivity(),
                        getString(R.string.alert_creator_msg_alert_save_success));
                    getActivity().finish();
                }
            },
            new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Nothing was written, so an edited alert that was enabled gets back the
                    // alarms cancelled in the transaction.
                    if (!isNewAlert) {
                        alertManager.scheduleAlertById(configRealm, alertId);
                    }
                    BusUtils.showLongToast(getActivity(), R.string.alert_creator_msg_err_alert_save_fail);
                }
            }
        );
    }

    /**
     * Counts alerts with this favourite id and clock time. An edited alert leaves its own record
     * out, so saving it unchanged is not a duplicate.
     */
    private boolean alertExists(String favId, Date alertTime) {
        RealmQuery<Alert> query = configRealm.where(Alert.class)
            .equalTo("fav.favId", favId)
            .equalTo("clock", alertTime);

        if (!isNewAlert)
            query.notEqualTo("alertId", alertId);

        return (query.count() > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads arguments and loads strings once per fragment. Views come in onCreateView and
        // Realms in onStart.
        readAlertId(getArguments());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        alertListener = new RealmChangeListener<Alert>() {
            @Override
            public void onChange(Alert result) {
                // isValid is false when no record matched the id or the record was deleted, and
                // the form is then left as it is.
                if (result.isValid()) {
                    showClock(result.getTime());
                    selectFav(result.getFavorite().getFavId());
                    setSunSelected(result.isSunday());
                    setMonSelected(result.isMonday());
                    setTueSelected(result.isTuesday());
                    setWedSelected(result.isWednesday());
                    setThuSelected(result.isThursday());
                    setFriSelected(result.isFriday());
                    setSatSelected(result.isSaturday());
                    setTriggerProgress(result.getTriggerMinutes());
                    setDurationProgress(result.getDurationMinutes());
                    // The setters update flags and buttons but not the text, so the description is
                    // rebuilt once after all seven.
                    updateRepeatDesc();
                }
            }
        };

        alertManager = new AlertScheduler(getActivity());

        multipleItemsSeparator = getActivity()
            .getString(R.string.comma_for_multiple_items);
        sundayLabel =
            getActivity().getString(R.string.dayofweek_sun);
        mondayLabel =
            getActivity().getString(R.string.dayofweek_mon);
        tuesdayLabel =
            getActivity().getString(R.string.dayofweek_tue);
        wednesdayLabel =
            getActivity().getString(R.string.dayofweek_wed);
        thursdayLabel =
            getActivity().getString(R.string.dayofweek_thu);
        fridayLabel =
            getActivity().getString(R.string.dayofweek_fri);
        saturdayLabel =
            getActivity().getString(R.string.dayofweek_sat);
        // The same format is used to show, parse and log the clock.
        timeFormat =
            AlertScheduler.getTimeFormat(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_creator, container, false);

        clockText = (TextView) view.findViewById(R.id.alert_clock);
        // Tapping the clock opens a picker that starts from the time currently shown.
        clockText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                showTimePicker();
            }
        });

        favSpinner = (Spinner) view.findViewById(R.id.alert_fav_spinner);

        repeatDesc = (TextView) view.findViewById(R.id.alert_repeat_desc);

        sunButton = (Button) view.findViewById(R.id.alert_repeat_sun);
        sunButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                // Flips the flag and the view together, then redraws the description. The other
                // six day buttons work the same way.
                sunSelected = !sunSelected;
                viewId.setSelected(sunSelected);
                updateRepeatDesc();
            }
        });

        monButton = (Button) view.findViewById(R.id.alert_repeat_mon);
        monButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                monSelected = !monSelected;
                viewId.setSelected(monSelected);
                updateRepeatDesc();
            }
        });

        tueButton = (Button) view.findViewById(R.id.alert_repeat_tue);
        tueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                tueSelected = !tueSelected;
                viewId.setSelected(tueSelected);
                updateRepeatDesc();
            }
        });

        wedButton = (Button) view.findViewById(R.id.alert_repeat_wed);
        wedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                wedSelected = !wedSelected;
                viewId.setSelected(wedSelected);
                updateRepeatDesc();
            }
        });

        thuButton = (Button) view.findViewById(R.id.alert_repeat_thu);
        thuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                thuSelected = !thuSelected;
                viewId.setSelected(thuSelected);
                updateRepeatDesc();
            }
        });

        friButton = (Button) view.findViewById(R.id.alert_repeat_fri);
        friButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                friSelected = !friSelected;
                viewId.setSelected(friSelected);
                updateRepeatDesc();
            }
        });

        satButton = (Button) view.findViewById(R.id.alert_repeat_sat);
        satButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewId) {
                satSelected = !satSelected;
                viewId.setSelected(satSelected);
                updateRepeatDesc();
            }
        });

        triggerBar = (SeekBar) view.findViewById(R.id.alert_trigger_bar);
        triggerValue = (TextView) view.findViewById(R.id.alert_trigger_value);

        triggerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progress = progress + 1; // because the min value is not 0.
                // Plural string of the minute value, so progress 0 reads as 1 minute.
                triggerValue.setText(getResources().getQuantityString(
                    R.plurals.alert_creator_seekbar_trigger_value_format,
                    progress, progress));
            }
        });

        durationBar = (SeekBar) view.findViewById(R.id.alert_duration_bar);
        durationValue = (TextView) view.findViewById(R.id.alert_duration_value);

        durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progress = progress + 1; // because the min value is not 0.
                durationValue.setText(getResources().getQuantityString(
                    R.plurals.alert_creator_seekbar_duration_value_format,
                    progress, progress));
            }
        });

        // Defaults for a new alert are 08:00, a trigger of 3 minutes and a duration of 5 minutes,
        // which is progress 2 and 4. For an existing alert, the listener added in onStart replaces
        // them once its query loads.
        setClockTime(8, 0);
        setTriggerProgress(3);
        setDurationProgress(5);

        return view;
    }

    private void showTimePicker() {
        // If the clock text does not parse, no dialog opens.
        Calendar calendar = parseClock(clockText.getText().toString());

        if (calendar != null) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The last argument chooses 24-hour mode from the app preference. The chosen time goes
            // back through setClockTime.
            TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(),
                R.style.TimePickerTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour,
                                          int selectedMinute) {
                        setClockTime(selectedHour, selectedMinute);
                    }
                }, hour, minute, AppPrefs.isTimeFormat(getActivity()));
            mTimePicker.show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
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

        // Realms are opened here and closed in onStop, so saveAlert and alertExists work only
        // while the fragment is started.
        defaultRealm = Realm.getDefaultInstance();
        configRealm = Realm.getInstance(RealmConfig.getUserRealm());

        RealmResults<Favourite> buses = configRealm
                .where(Favourite.class)
                .findAllSorted(sortFields, sortOrders);

        // The adapter is rebuilt on each start, and the spinner selection made by the listener
        // below lands in this new adapter.
        favAdapter = new BusStopSpinnerAdapter(getActivity(), buses);
        favSpinner.setAdapter(favAdapter);

        if (!isNewAlert) {
            // findFirstAsync returns at once; alertListener fills the form when the result
            // arrives.
            alert = configRealm.where(Alert.class)
                .equalTo("alertId", alertId)
                .findFirstAsync();
            alert.addChangeListener(alertListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!isNewAlert) {
            // The listener is removed before the Realms close, and the alert is queried again at
            // the next onStart.
            alert.removeChangeListener(alertListener);
            alert = null;
        }

        defaultRealm.close();
        configRealm.close();
    }
}
