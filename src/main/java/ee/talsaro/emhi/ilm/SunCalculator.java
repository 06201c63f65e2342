/*
 * Computes sunrise and sunset for the place given at construction. Both public methods call
 * computeSolarEventTime, which estimates the sun's position from the day of year, finds the hour
 * angle at which the sun reaches the given zenith, and converts that from local mean time to UTC
 * and then to the zone's clock. timeToHours and timeToMinutes split a returned fraction of hours
 * for display.
 */
package ee.talsaro.emhi.ilm;

import android.location.Location;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Sunrise and sunset for a place by the standard sunrise equation. Times are local hours of the
 * day in the given time zone, such as 7.5 for 07:30.
 */
public class SunCalculator {
    private final Location location;
    private final TimeZone timeZone;

    public SunCalculator(Location location, String timeZoneId) {
        this.location = location;
        // An unknown zone id gives the GMT zone, so times then come out in UTC.
        this.timeZone = TimeZone.getTimeZone(timeZoneId);
    }

    public double computeSunriseTime(double zenith, Calendar date) {
        return computeSolarEventTime(zenith, date, true);
    }

    public double computeSunsetTime(double zenith, Calendar date) {
        return computeSolarEventTime(zenith, date, false);
    }

    public static int timeToHours(double time) {
        return (int) time;
    }

    /**
     * For 7.5 this gives 30; 7.99 gives 59, because the fraction is truncated rather than rounded.
     */
    public static int timeToMinutes(double time) {
        return (int) ((time - Math.floor(time)) * 60);
    }

    private double computeSolarEventTime(double zenith, Calendar date, boolean isSunrise) {
        // Longitude divided by 15 gives hours, since the earth turns 15 degrees an hour; t
        // approximates the day of year at 06:00 or 18:00 local time.
        double longitudeHour = location.getLongitude() / 15;
        double t = date.get(Calendar.DAY_OF_YEAR) + ((isSunrise ? 6 : 18) - longitudeHour) / 24;

        // the sun's mean anomaly and true longitude
        double meanAnomaly = 0.9856 * t - 3.289;
        double sunLongitude = normalize(meanAnomaly + 1.916 * sinDeg(meanAnomaly)
                + 0.020 * sinDeg(2 * meanAnomaly) + 282.634, 360);

        // right ascension, in the same quadrant as the longitude, in hours
        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(sunLongitude)))), 360);
        rightAscension += Math.floor(sunLongitude / 90) * 90 - Math.floor(rightAscension / 90) * 90;
        rightAscension /= 15;

        double sinDeclination = 0.39782 * sinDeg(sunLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));
        double latitude = location.getLatitude();
        double cosLocalHour = (Math.cos(Math.toRadians(zenith)) - sinDeclination * sinDeg(latitude))
                / (cosDeclination * Math.cos(Math.toRadians(latitude)));

        // Math.acos gives NaN when cosLocalHour lies outside -1 to 1, as on days the sun never
        // reaches the zenith, and that NaN carries through to the result.
        double localHour = Math.toDegrees(Math.acos(cosLocalHour));
        if (isSunrise) localHour = 360 - localHour;
        localHour /= 15;

        double localMeanTime = localHour + rightAscension - 0.06571 * t - 6.622;
        double utc = localMeanTime - longitudeHour;
        // getOffset includes daylight saving for the given instant; a zone three hours ahead adds
        // 3, and normalize keeps the sum in 0 to 24, so -2 becomes 22.
        double offset = timeZone.getOffset(date.getTimeInMillis()) / 3600000.0;
        return normalize(utc + offset, 24);
    }

    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double normalize(double value, double range) {
        return ((value % range) + range) % range;
    }
}
