/*
 * Turns bus arrival data into display text. The localized strings are loaded once in the
 * constructor; minute counts become an arriving label or a minute string, data ages become a
 * plural "minutes ago" text or an outdated label, and ISO 8601 timestamps with an offset are
 * parsed into Dates.
 */
package com.selneria.dev.sgbusright.util;

import android.content.Context;

import com.selneria.dev.sgbusright.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * To convert bus arrival timings to display text.
 */
public class BusArrivalFormatter {
    /**
     * XXX accepts an offset written like +08:00 or Z.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.UK);

    private Context context;
    private String notInOperationText;
    private String noEstimateText;
    private String arrivedText;
    private String arrivingText;
    private String minuteFormat;
    private String outdatedText;

    public BusArrivalFormatter(Context context) {
        this.context = context;
        notInOperationText = context.getString(R.string.bus_not_in_operation);
        noEstimateText = context.getString(R.string.bus_no_estimate_available);
        arrivedText = context.getString(R.string.bus_arrival_time_arrived);
        arrivingText = context.getString(R.string.bus_arrival_time_arriving);
        minuteFormat = context.getString(R.string.unit_time_min_format);
        outdatedText = context.getString(R.string.bus_arrival_time_outdated);
    }

    public String getNotInOperationText() {
        return notInOperationText;
    }

    public String formatEta(int mins) {
        return formatEta(mins, true);
    }

    /**
     * Zero and negative minutes both give the arriving text. For 4 the result is minuteFormat
     * filled with 4, or just "4" when includeTimeUnit is false.
     */
    public String formatEta(int mins, boolean includeTimeUnit) {
        if (mins < 0) {
            return arrivingText;
        } else if (mins == 0) {
            return arrivingText;
        } else {
            return includeTimeUnit ? String.format(minuteFormat, mins) : mins + "";
        }
    }

    /**
     * More than five minutes gives the outdated text, 1 to 5 a plural string such as the one for
     * 3, and zero or less an empty string.
     */
    public String formatMinutesAgo(long mins) {
        if (mins > 5) {
            return outdatedText;
        } else if (mins > 0) { // At least a minute
            return context.getResources()
                    .getQuantityString(R.plurals.minute_ago_disp_format, (int) mins, (int) mins);
        }

        return "";
    }

    public Date parseTimestamp(String timestamp) throws ParseException {
        return isoDateFormat.parse(timestamp);
    }

    public String getNoEstimateText() {
        return noEstimateText;
    }
}
