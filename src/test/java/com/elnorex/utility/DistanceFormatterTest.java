/*
 * Checks DistanceFormatter's output in kilometres and in miles, chosen by the static
 * RGPreferences.isMiles, for a few fixed metre values. It also checks that the one-decimal format
 * read back in the other unit returns the starting figure, and that this format ignores the
 * default locale. The default locale is set to US for each test and restored afterwards.
 */
package com.elnorex.utility;

import static org.junit.Assert.assertEquals;

import com.elnorex.RGPreferences;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DistanceFormatterTest {
    /**
     * Locale.setDefault changes the whole JVM, so the previous default is kept here and restored
     * after each test.
     */
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void kilometres() {
        RGPreferences.isMiles = false;
        assertEquals("5.23 km", DistanceFormatter.formatDistance(5230));
        assertEquals("5.23", DistanceFormatter.formatDistanceSimple(5230));
        assertEquals("5.2", DistanceFormatter.formatDistanceSmall(5230));
        assertEquals("5.2 km", DistanceFormatter.formatDistanceSmallWithUnits(5230));
        assertEquals("100 m", DistanceFormatter.formatElevation(100));
        // 2999 m is truncated to 2 whole kilometres, not rounded to 3.
        assertEquals(2, DistanceFormatter.getKmOrMileInt(2999));
        assertEquals("1 kilometre, 2 kilometres", "1 " + DistanceFormatter.getUnitSuffixVerbose(1) + ", 2 " + DistanceFormatter.getUnitSuffixVerbose(2));
    }

    @Test
    public void miles() {
        RGPreferences.isMiles = true;
        // 5230 m is about 3.2497 miles: two decimals give 3.25, one decimal gives 3.2.
        assertEquals("3.25 mi", DistanceFormatter.formatDistance(5230));
        assertEquals("3.25", DistanceFormatter.formatDistanceSimple(5230));
        assertEquals("3.2 mi", DistanceFormatter.formatDistanceSmallWithUnits(5230));
        // 100 m is about 328.08 ft, shown as a whole number.
        assertEquals("328 ft", DistanceFormatter.formatElevation(100));
        // 2999 m is about 1.86 miles, truncated to 1.
        assertEquals(1, DistanceFormatter.getKmOrMileInt(2999));
        assertEquals("1 mile, 2 miles", "1 " + DistanceFormatter.getUnitSuffixVerbose(1) + ", 2 " + DistanceFormatter.getUnitSuffixVerbose(2));
    }

    @Test
    public void smallFormatReadsBackInTheOtherUnit() {
        // As the route list does when the unit changes: "5.0" km becomes miles, and back.
        RGPreferences.isMiles = true;
        // 5000 m is about 3.107 miles, shown as 3.1.
        String miles = DistanceFormatter.formatDistanceSmall(Double.parseDouble("5.0") * 1000);
        assertEquals("3.1", miles);
        RGPreferences.isMiles = false;
        // 3.1 miles back in metres is about 4989 m, which one decimal shows as 5.0 again.
        assertEquals("5.0", DistanceFormatter.formatDistanceSmall(DistanceFormatter.imperialToMetric(Double.parseDouble(miles)) * 1000));
    }

    @Test
    public void smallFormatIgnoresTheLocale() {
        // German formatting would write 5,2, so this expects the period whatever the default
        // locale is.
        Locale.setDefault(Locale.GERMANY);
        RGPreferences.isMiles = false;
        assertEquals("5.2", DistanceFormatter.formatDistanceSmall(5230));
    }
}
