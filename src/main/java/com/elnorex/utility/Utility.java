/*
 * Static helpers for formatting and conversion, all without shared state except two global fields.
 * The date methods parse fixed patterns, and the duration and pace methods split a millisecond
 * count into hours, minutes and seconds. The pace methods first read RGPreferences.isMiles and
 * convert the distance through DistanceFormatter before dividing. The array helpers join and split
 * strings on strSeparator, so both depend on that one value.
 */
package com.elnorex.utility;

import com.elnorex.R;
import com.elnorex.RGPreferences;
import com.elnorex.ElnoRexApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class Utility {

    /**
     * Both the join and the split use this; String.split reads it as a regex, which works only
     * while it holds no metacharacters. It is public and not final, so reassigning it changes both
     * sides.
     */
    public static String strSeparator = "__,__";

    /**
     * Month names follow the default locale; any parse failure gives an empty string rather than
     * an exception.
     */
    public static String getFormattedDate(String createdAt) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = formatter.parse(createdAt);
            SimpleDateFormat formatter1 = new SimpleDateFormat("MMMM dd, h:mm a");
            return formatter1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The pattern matches Date.toString() output in US locale; a parse failure becomes an
     * unchecked IllegalArgumentException.
     */
    public static Date setStringtoDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        Date date;
        try {
            date = formatter.parse(strDate);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return date;
    }

    /**
     * Hours are not padded: 3725000 ms gives 3725 s, 62 minutes, 5 seconds, so "1:02:05".
     */
    public static String getTime(double millis) {
        // Convert total duration into time
        int totalSeconds = (int) (millis / 1000.0);
        int totalMinutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        String secondsString = String.format("%02d", seconds);

        String finalTimerString = hours + ":" + String.format("%02d", minutes) + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Under an hour this gives "mm:ss" (125000 ms is "02:05"); from an hour on, seconds are
     * dropped: 3725000 ms is "1:02".
     */
    public static String getTimeShort(double millis) {
        // Convert total duration into time
        int totalSeconds = (int) (millis / 1000.0);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        String secondsString = String.format("%02d", seconds);
        // Prepending 0 to minutes if it is one digit
        String minutesString = String.format("%02d", minutes % 60);

        if (minutes / 60 > 0) {
            return (minutes / 60) + ":" + minutesString;
        } else {
            return minutesString + ":" + secondsString;
        }
    }

    /**
     * The converted distance is truncated to an int, so a value below 1 divides by zero, giving
     * Infinity, which casts to Integer.MAX_VALUE. That hits the 5000 limit and gives "0:00", as
     * does any quotient of 5000 or more. Example: 300000 over 1000 gives 300, so "5:00".
     */
    public static String getPaceSimple(double milis, double distance) {
        if (RGPreferences.isMiles) {
            distance = (int) DistanceFormatter.metricToImperial(distance);
        }
        int seconds = (int) (milis / distance);
        if (seconds < 5000) {
            return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
        } else {
            return "0:00";
        }
    }

    /**
     * A quotient of 36000 or more (hour above 9) gives "0:00", and the hour prefix appears only
     * when nonzero.
     */
    public static String getPace(double milis, double distance) {
        if (RGPreferences.isMiles) {
            distance = (int) DistanceFormatter.metricToImperial(distance);
        }

        int seconds = (int) (milis / distance);
        int minute = seconds / 60;
        int hour = minute / 60;

        minute = minute % 60;
        seconds = seconds % 60;

        if (hour > 9) {
            return "0:00";
        }
        return ((hour > 0) ? hour + ":" : "") + String.format("%02d", minute) + ":" + String.format("%02d", seconds);
    }

    /**
     * This follows getPace's arithmetic but builds localized words from the app resources; a
     * seconds value of 0 or 1 leaves the seconds part out.
     */
    public static String getPaceText(double milis, double distance) {
        if (RGPreferences.isMiles) {
            distance = (int) DistanceFormatter.metricToImperial(distance);
        }

        int seconds = (int) (milis / distance);
        int minute = seconds / 60;
        int hour = minute / 60;

        minute = minute % 60;
        seconds = seconds % 60;

        if (hour > 9) {
            return "";
        }
        String paceText = ((hour > 0) ? hour + " " + ElnoRexApplication.getAppResources().getString(R.string.util_hour) + " " : "");
        if (seconds < 2) {
            return paceText + minute + " " + ElnoRexApplication.getAppResources().getString(R.string.util_minute_pace);
        } else {
            return paceText + minute + " " + ElnoRexApplication.getAppResources().getString(R.string.util_minute_and) + " " + seconds + " " + ElnoRexApplication.getAppResources().getString(R.string.util_second_pace);
        }
    }

    /**
     * An empty array yields ""; {"a","b"} yields "a__,__b". An element that itself contains the
     * separator will not split back the same.
     */
    public static String convertArrayToString(String[] strArray) {
        String str = "";
        for (int i = 0; i < strArray.length; i++) {
            str = str + strArray[i];
            // Do not append the separator after the last element
            if (i < strArray.length - 1) {
                str = str + strSeparator;
            }
        }
        return str;
    }

    /**
     * String.split drops trailing empty strings, and "" yields a one-element array holding "".
     */
    public static String[] convertStringToArray(String str) {
        String[] arr = str.split(strSeparator);
        return arr;
    }

    /**
     * A null array gives null rather than an empty array.
     */
    public static String[] getStringArray(JSONArray jArray) {

        String stringArray[] = null;
        if (jArray != null) {
            stringArray = new String[jArray.length()];

            for (int i = 0; i < stringArray.length; i++) {
                stringArray[i] = jArray.optString(i);
            }
        }
        return stringArray;
    }

    /**
     * Splitting on single spaces leaves empty words for runs of spaces; those are skipped, so
     * "hello  world" becomes "Hello World".
     */
    public static String capitalizeString(String str) {
        String[] words = str.split(" ");
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < words.length; i++) {

            // skip words without any letters or digits
            String letters = words[i].replaceAll("[^A-Za-z0-9]", "");
            if (letters.length() > 0) {

                // Marks before the first letter or digit stay in front of it.
                int first = words[i].indexOf(letters.charAt(0));
                ret.append(words[i].substring(0, first));
                ret.append(Character.toUpperCase(letters.charAt(0)));
                ret.append(words[i].substring(first + 1));
                ret.append(" ");
            }
        }
        // trim removes the space appended after the last word.
        return ret.toString().trim();
    }


}
