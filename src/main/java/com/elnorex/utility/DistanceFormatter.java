package com.elnorex.utility;

import com.elnorex.RGPreferences;

import java.util.Locale;

/**
 * Formats distances given in metres, in kilometres or in miles as RGPreferences.isMiles says.
 * Elevations are shown in metres, or in feet with miles.
 */
public class DistanceFormatter {
    private static final double KM_PER_MILE = 1.609344;
    private static final double FEET_PER_METRE = 3.28084;

    /**
     * Miles to kilometres. Only the factor is applied, so a distance in thousandths of a mile
     * comes back in metres.
     */
    public static double imperialToMetric(double miles) {
        return miles * KM_PER_MILE;
    }

    /**
     * Kilometres to miles. Only the factor is applied, so metres come back in thousandths of a
     * mile, e.g. 1609.344 m gives 1000.
     */
    public static double metricToImperial(double metric) {
        return metric / KM_PER_MILE;
    }

    /**
     * The distance in kilometres or in miles.
     */
    private static double toUnits(double metres) {
        return (RGPreferences.isMiles ? metricToImperial(metres) : metres) / 1000.0;
    }

    /**
     * Two decimals and the unit, e.g. 5230 m gives "5.23 km" or "3.25 mi".
     */
    public static String formatDistance(double metres) {
        return formatDistanceSimple(metres) + " " + getUnitSuffix();
    }

    /**
     * Two decimals without the unit, e.g. "5.23".
     */
    public static String formatDistanceSimple(double metres) {
        return String.format("%.2f", toUnits(metres));
    }

    /**
     * One decimal without the unit, e.g. "5.2". The text is read back with Double.parseDouble
     * when the unit changes, so it always uses a dot and no grouping.
     */
    public static String formatDistanceSmall(double metres) {
        return String.format(Locale.US, "%.1f", toUnits(metres));
    }

    /**
     * One decimal and the unit, e.g. "5.2 km".
     */
    public static String formatDistanceSmallWithUnits(double metres) {
        return formatDistanceSmall(metres) + " " + getUnitSuffix();
    }

    /**
     * Whole metres, or whole feet with miles, e.g. 100 m gives "100 m" or "328 ft".
     */
    public static String formatElevation(double metres) {
        if (RGPreferences.isMiles) {
            return Math.round(metres * FEET_PER_METRE) + " ft";
        }
        return Math.round(metres) + " m";
    }

    /**
     * The whole kilometres or miles done, e.g. 2999 m gives 2 (km) or 1 (mile).
     */
    public static int getKmOrMileInt(double metres) {
        return (int) toUnits(metres);
    }

    public static String getUnitSuffix() {
        return RGPreferences.isMiles ? "mi" : "km";
    }

    /**
     * The unit as spoken after a count, e.g. "1 mile", "2 kilometres".
     */
    public static String getUnitSuffixVerbose(int count) {
        if (RGPreferences.isMiles) {
            return (count == 1) ? "mile" : "miles";
        }
        return (count == 1) ? "kilometre" : "kilometres";
    }
}
