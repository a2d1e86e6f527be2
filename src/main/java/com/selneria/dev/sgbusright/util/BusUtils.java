package com.selneria.dev.sgbusright.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selneria.dev.sgbusright.R;
import com.selneria.dev.sgbusright.data.model.Alert;
import com.selneria.dev.sgbusright.data.model.BusRoute;
import com.selneria.dev.sgbusright.data.model.BusService;
import com.selneria.dev.sgbusright.data.model.BusStop;
import com.selneria.dev.sgbusright.data.model.Favourite;
import com.selneria.dev.sgbusright.data.model.FavouriteService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.realm.Realm;

import org.apache.commons.lang3.StringUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BusUtils {

    /**
     * Get a boolean value indicating if the app currently has access to the Internet.
     *
     * @return A value indicating whether the application is online.
     */
    public static boolean isInternetReachable() {
        // Resolves the host name with a blocking DNS lookup. Any exception ends in false,
        // including an unresolved name and Android refusing network calls on the main thread.
        try {
            @SuppressWarnings("SpellCheckingInspection")
            String url = "google.com";
            InetAddress address = InetAddress.getByName(url);
            return !address.equals("");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Check whether Google Play Services is enabled on this device.
     *
     * @param activity The activity requesting this check.
     * @return A value indicating if Google Play Services is available.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        // True only for ConnectionResult.SUCCESS; every other status code counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                == ConnectionResult.SUCCESS;
    }

    /**
     * Get a boolean indicating whether the device currently has an active network connection.
     *
     * @param context The context to get network information from.
     * @return A boolean indicating whether the device has an active network connection.
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context reports no connection instead of throwing.
        if (context == null)
            return false;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which also counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showShortToast(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Return the distance in kilometers between two coordinates based on the Haversine formula.
     *
     * @param latA Starting point latitude.
     * @param lngA Starting point longitude.
     * @param latB Ending point latitude.
     * @param lngB Ending point longitude.
     * @return The distance in kilometers between both locations.
     */
    public static double distanceKm(double latA, double lngA, double latB, double lngB) {
        // Mean Earth radius in kilometres, so the result is in kilometres. Example: (0, 0) to (1,
        // 0) is one degree of arc, 0.017453 rad, times 6371 gives about 111.19 km.
        final int radius = 6371; // Earth's Radius

        double latDistance = Math.toRadians(latB - latA);
        double lonDistance = Math.toRadians(lngB - lngA);
        double a = Math.pow(Math.sin(latDistance / 2), 2)
                + Math.pow(Math.sin(lonDistance / 2), 2)
                * (Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB)));
        // c is the central angle in radians; atan2 keeps it accurate when a is near 0 or 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return radius * c;
    }

    /**
     * Parse a string into a double-point number safely.
     *
     * @param str The string to parse.
     * @return The parsed double.
     */
    public static double parseDoubleSafe(String str) {
        // Zero is both the fallback and a possible parsed value, so callers cannot tell "0" apart
        // from bad input.
        double num = 0;

        if (!StringUtils.isBlank(str)) {
            try {
                num = Double.parseDouble(str);
            } catch (NumberFormatException ignored) {
                // Parse failures are logged and swallowed; the method never throws
                // NumberFormatException.
                Log.w("SGBusRight", "Error while parsing String value to double.");
            }
        }

        return num;
    }

    /**
     * Parse a string into an integer safely.
     *
     * @param str          The string to parse.
     * @param defaultValue Value returned when the string is empty or cannot be parsed.
     * @return The parsed integer.
     */
    public static int parseIntSafe(String str, int defaultValue) {
        // The default is kept when parsing is skipped or fails: ("abc", -1) returns -1 and ("12",
        // -1) returns 12.
        int num = defaultValue;

        if (!StringUtils.isBlank(str)) {
            try {
                num = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
                Log.w("SGBusRight", "Error while parsing String value to integer.");
            }
        }

        return num;
    }

    /**
     * Find duration since a date.
     *
     * @param date The date to check for duration.
     * @return The duration (minutes) since the date.
     */
    public static long minutesSince(Date date) {
        // A null date gives 0.
        long minutes = 0;

        if (date != null) {
            Date curr = new Date();
            // Negative when the date lies in the future.
            long duration = curr.getTime() - date.getTime();

            // toMinutes truncates toward zero: 90000 ms gives 1 and -90000 ms gives -1.
            minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        }

        return minutes;
    }

    /**
     * Find a Bus Stop using the specified Stop Code from the provided Realm instance.
     *
     * @param r        The Realm instance.
     * @param stopCode The Bus Stop Code.
     * @return The Bus Stop with the corresponding Stop Code, otherwise null if not found.
     */
    public static BusStop findBusStop(Realm r, String stopCode) {
        return r.where(BusStop.class)
                .equalTo("stopCode", stopCode).findFirst();
    }

    /**
     * Find a Bus Service using the specified Service No from the provided Realm instance.
     *
     * @param r         The Realm instance.
     * @param serviceNo The Bus Service No.
     * @return The Bus Service with the corresponding Service No, otherwise null if not found.
     */
    public static BusService findBusService(Realm r, String serviceNo) {
        return r.where(BusService.class)
                .equalTo("serviceNo", serviceNo).findFirst();
    }

    /**
     * Find a Bus Route using the specified Route ID from the specified Realm instance.
     *
     * @param r            The Realm instance.
     * @param serviceRoute The Route ID.
     * @return The Bus Route with the corresponding Route ID, otherwise null if not found.
     */
    public static BusRoute findBusRoute(Realm r, String serviceRoute) {
        return r.where(BusRoute.class)
                .equalTo("routeId", serviceRoute).findFirst();
    }

    /**
     * Generate a RouteId based on service no., operator type, loop desc, and stop sequence.
     *
     * @param serviceNo The Service No.
     * @param operator The Operator.
     * @param loopDesc The Loop Description.
     * @param stopSequence The Stop Sequence.
     * @return The generated route ID.
     */
    public static String buildKey(String serviceNo, String operator, int loopDesc, int stopSequence) {
        // Fields are joined with "-", e.g. ("10", "SBST", 1, 5) gives "10-SBST-1-5". A "-" inside
        // serviceNo or operator adds parts that splitKey cannot tell apart.
        return TextUtils.join("-", new String[] { serviceNo, operator, "" + loopDesc, "" + stopSequence });
    }

    /**
     * Split a RouteId into service no., operator type, loop desc, and stop sequence.
     *
     * @param routeId The Route ID.
     * @return The split string.
     */
    public static String[] splitKey(String routeId) {
        // Undoes buildKey only when no field contains "-": "10-SBST-1-5" splits into four parts.
        // String.split drops trailing empty parts.
        return routeId.split("-");
    }

    /**
     * Generate a unique <strong>Alert ID</strong>.
     *
     * @param r The current Realm instance.
     * @return A unique alert ID.
     */
    public static String generateAlertId(Realm r) {
        // Draws UUIDs until one is not already used as an alertId.
        String alertId = null;

        while (StringUtils.isBlank(alertId)) {
            alertId = UUID.randomUUID().toString();

            // With a null realm, or when r.isClosed() holds, the first UUID is returned without a
            // duplicate check.
            if (r != null && !r.isClosed()) {
                long duplicateId = r.where(Alert.class)
                        .equalTo("alertId", alertId).count();

                // A match puts the id back in its starting state, null, so another UUID is drawn.
                if (duplicateId > 0)
                    alertId = null;
            }
        }

        return alertId;
    }

    /**
     * Generate a unique <strong>Favourite ID</strong>.
     *
     * @param r The current Realm instance.
     * @return A unique favourite ID.
     */
    public static String generateFavId(Realm r) {
        // Same retry scheme as generateAlertId, checked against Favourite.favId.
        String favId = null;

        while (StringUtils.isBlank(favId)) {
            favId = UUID.randomUUID().toString();

            if (r != null && !r.isClosed()) {
                long duplicateId = r.where(Favourite.class)
                        .equalTo("favId", favId).count();

                if (duplicateId > 0)
                    favId = null;
            }
        }

        return favId;
    }

    public static String formatStopRange(BusStop startStop, BusStop endStop) {
        final String lineSeparator = " \u2014 ";
        // Either stop may be null and then shows as "---". Stops named A and B give "A — B", an em
        // dash with a space on each side.
        String startStopName = "---";
        String endStopName = "---";

        if (startStop != null)
            startStopName = startStop.getName();

        if (endStop != null)
            endStopName = endStop.getName();

        return startStopName.concat(lineSeparator).concat(endStopName);
    }

    public static String formatRepeatDays(boolean isSunRepeat, boolean isMonRepeat, boolean isTueRepeat,
                                          boolean isWedRepeat, boolean isThuRepeat, boolean isFriRepeat,
                                          boolean isSatRepeat) {
        // Days are added Sunday first, so the text always follows week order.
        List<String> days = new ArrayList<>();
        String repeatDays;

        if (isSunRepeat) {
            days.add("Sun");
        }

        if (isMonRepeat) {
            days.add("Mon");
        }

        if (isTueRepeat) {
            days.add("Tue");
        }

        if (isWedRepeat) {
            days.add("Wed");
        }

        if (isThuRepeat) {
            days.add("Thu");
        }

        if (isFriRepeat) {
            days.add("Fri");
        }

        if (isSatRepeat) {
            days.add("Sat");
        }

        if (days.size() > 0) {
            repeatDays = StringUtils.join(days, ", ");
        } else {
            // With no day selected the text is "No repeat", never an empty string.
            repeatDays = "No repeat";
        }

        return repeatDays;
    }

    public static int getBusIconBgColor(Context context, String operator) {
        int bgColor;

        // Switching on a null String throws NullPointerException, so operator must be non-null
        // here, unlike in getOperatorDisplayName. Codes other than the four listed get the default
        // colour.
        switch (operator) {
            case "SMRT":
                bgColor = ContextCompat.getColor(context, R.color.bus_icon_bg_smrt);
                break;
            case "SBST":
                bgColor = ContextCompat.getColor(context, R.color.bus_icon_bg_sbs);
                break;
            case "TTS":
                bgColor = ContextCompat.getColor(context, R.color.bus_icon_bg_tts);
                break;
            case "GAS":
                bgColor = ContextCompat.getColor(context, R.color.bus_icon_bg_gas);
                break;
            default:
                bgColor = ContextCompat.getColor(context, R.color.bus_icon_bg_default);
        }

        return bgColor;
    }

    public static int getBusIconTextColor(Context context, String operator) {
        int textColor;

        // Same operator codes and null rule as getBusIconBgColor; keep both lists in step.
        switch (operator) {
            case "SMRT":
                textColor = ContextCompat.getColor(context, R.color.bus_icon_text_smrt);
                break;
            case "SBST":
                textColor = ContextCompat.getColor(context, R.color.bus_icon_text_sbs);
                break;
            case "TTS":
                textColor = ContextCompat.getColor(context, R.color.bus_icon_text_tts);
                break;
            case "GAS":
                textColor = ContextCompat.getColor(context, R.color.bus_icon_text_gas);
                break;
            default:
                textColor = ContextCompat.getColor(context, R.color.bus_icon_text_default);
        }

        return textColor;
    }

    public static String getOperatorDisplayName(Context context, String operator) {
        String operatorDisplayName = "";

        // A null operator yields an empty string.
        if (operator != null) {
            switch (operator) {
                case "SMRT":
                    operatorDisplayName = context.getString(R.string.bus_operator_display_smrt);
                    break;
                case "SBST":
                    operatorDisplayName = context.getString(R.string.bus_operator_display_sbst);
                    break;
                case "TTS":
                    operatorDisplayName = context.getString(R.string.bus_operator_display_tts);
                    break;
                case "GAS":
                    operatorDisplayName = context.getString(R.string.bus_operator_display_gas);
                    break;
                default:
                    // Unknown operators are shown as they are.
                    operatorDisplayName = operator;
                    break;
            }
        }

        return operatorDisplayName;
    }

    public static String[] toServiceKeys (List<FavouriteService> services) {
        List<String> serviceNos = new ArrayList<>();

        // A null list gives an empty array.
        if (services != null) {
            for (FavouriteService service : services) {
                String[] keys = splitKey(service.getRouteId());

                // Keeps the first and third parts, so "10-SBST-1-5" gives "10-1". Keys with fewer
                // than four parts are skipped.
                if (keys.length >= 4) {
                    serviceNos.add(keys[0] + "-" + keys[2]);
                }
            }
        }

        return serviceNos.toArray(new String[serviceNos.size()]);
    }
}
