package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils
{
    /**
     * Degrees to radians (pi/180).
     */
    private static double RAD = 0.01745329251994329509;
    /**
     * Convergence limit for the Kepler iteration.
     */
    private static double SMALL_FLOAT = 1e-12;

    /*
     * Moon phase as one of 8 segments (0..7).
     */
    public static int getMoonSegment(int day, int month, int year)
    {
        int     b;
        float   jd;

        if (month < 3) {
            year--;
            month += 12;
        }
        // Together with the month shift above, this gives the 30.6*(month+1) day count from
        // getJulianDays, without the Gregorian correction.
        month++;
        b = (int)(365.25F * year);
        b += (int)(30.6F * month);
        b += day;
        jd = (float)b;

        jd -= 694039.06F;           // reduce number
        jd /= 29.53F;               // divide by the moon cycle (about 29.53 days)
        b = (int)jd;                // int. part of mooncycles
        jd -= b;                    // fractional part of mooncycles
        jd *= 8;
        // add 0.5 to round the segment, so 1.5 - 2.49 => 2
        jd += 0.5F;

        // Masking wraps 8 to 0, e.g. fraction 0.95 gives 7.6+0.5 = 8.1, which becomes 8 and then
        // 0.
        return ((int)jd) & 7;       // 8 segments
    }

    /**
     * Calculate the phase of the moon.
     * @param hour hour of day
     * @param day day of month
     * @param month month
     * @param year year as 4 digit value
     * @param segments receives the moon phase segment (0..7) in its first element
     * @return percentage of moon visibility (0..1)
     * @throws ArithmeticException if the phase can't be calculated
     */
    public static double getMoonPhase(int hour, int day, int month, int year, int segments[]) throws ArithmeticException
    {

        double ip;
        double ls, lm, ds;

        // hour/24. is a floating division, so hour 12 adds half a day.
        ip = getJulianDays(year, month, day+hour/24. ) - 2444238.5;
        // 2444238.5 -> 1980 jan 0.5
        ls = getSunPosition(ip); // sun position
        lm = getMoonPosition(ip, ls); // moon position
        // calculate age of moon and determine the illuminated fraction:
        ds = lm - ls;
        // lm is not reduced to 0..360, so ds can still exceed 360. The mask below wraps it.
        if (ds < 0.0) {
            ds += 360.0;
        }
        
        // segments needs at least one element. Each segment is 45 degrees centred on a multiple of
        // 45, e.g. ds=100 gives 122.5/45 = 2.7, which is 2.
        segments[0] = (int)((ds+22.5)/45.0)&7;
    	
        // Gives 0 at new moon and 1 at full. cos is symmetric, so the unnormalised difference can
        // be used.
        return (1.0 - Math.cos((lm - ls) * RAD)) / 2.0;
    }

    /**
     * Calculate julian days by given values.
     * 
     * @param year
     * @param monthNr 1-based month
     * @param day
     * @return julian day number
     */
    private static double getJulianDays(int year, int monthNr, double day)
    {
        int     b = 0;                  // auxiliary vars
        int     c;
        int     e;
        double  jd2;                    // result

        if (monthNr < 3) { // if Month is jan or febr
            year--;        // it is counted as 13. or 14. Month of prev. Year
            monthNr += 12;
        }
        if ( (year > 1582) || (year == 1582 && monthNr > 10) || // test if gregorian
             (year == 1582 && monthNr == 10 && day > 15)) {
            int a;
            /* after 15.10.1582 => gregorian */
            a = year / 100;
            // Gregorian correction, e.g. year 2000 gives a=20 and b=2-20+5=-13.
            b = 2 - a + a / 4;
        }
        c = (int) (365.25 * year); // days of prev. years
        e = (int) (30.6001 * (monthNr + 1)); // days of prev. months
        jd2 = b + c + e + day + 1720994.5;
        return jd2;
    }

    /**
     * Position Of The Sun calulating approx. position of sun in ecliptic coordinates at
     * given date
     * 
     * @param ip days since Julian date 2444238.5
     * @return position of sun in degrees
     */
    private static double getSunPosition(double ip) throws ArithmeticException
    {
        double l; // ecl. long. of sun
        double g; // Mean Anomaly Of The Sun
        double x, v; // auxilary variables
        double dp;// Ephemeric Time
        int counter=0;
        
        dp = ip;
        // mean distance of the Sun from its ascending node
        x = 0.9856473320990837 * dp;
        // Truncation toward zero keeps x in 0..360 for dates after the epoch.
        x -= 360 * (int) (x / 360);
        x = x - 3.762863;
        if (x < 0) {
            x += 360;
        }
        x *= RAD;

        /* Solve Kepler`s equation */
        g = x; // Mean Anomaly Of The Sun
        // Newton's method on E - e*sin(E) = M with e = 0.016718.
        do {
            v = g - 0.016718 * Math.sin(g) - x;
            g -= v / (1 - 0.016718 * Math.cos(g));
        } while (Math.abs(v) >= SMALL_FLOAT && counter<10);
        if (counter>=10) {
            Log.d("Moon:", "counter="+counter+"=> throw ArithmeticException");
            throw new ArithmeticException();
        }
        
        /* Calculate the Suns True Longitude */
        x = 1.01686011182 * Math.tan(g / 2);
        // 114.59... = 360/pi, which turns atan of the half angle into degrees for the full angle.
        // The sum lies in 102.6..462.6, so one subtraction below brings it into 0..360.
        l = 114.59155902616465 * Math.atan(x) + 282.596403;
        l -= 360 * (int) (l / 360);

        return l;
    }

    private static double getMoonPosition(double ip, double ls)
    {
        double l;  // moon ecl. long.
        double m;  // Moon Mean Anomaly
        double z;  // Moon Mean Elongation
        double d,g,v,w; // auxiliary vars
        double dp; // Ephemeric Time

        dp = ip; // dt - ET
        // Sun's mean anomaly
        g = 0.985647332099 * dp - 3.762863;
        if (g < 0) {
            g += 360;
        }
        // Moon's mean longitude
        l = 13.176396 * dp + 64.975464;
        l -= 360 * (int) (l / 360);
        if (l < 0) {
            l += 360;
        }
        // Moon's mean anomaly
        m = l - 0.1114041 * dp - 349.383063;
        // m and z are reduced by truncation only and can stay negative. They are used only inside
        // sin.
        m -= 360 * (int) (m / 360);
        // ascending node's mean longitude
        z = 151.950429 - 0.0529539 * dp;
        z -= 360 * (int) (z / 360);
        // Evection
        d = 2 * (l - ls) - m;
        v = 1.2739 * Math.sin(RAD * d);
        // Annual equation
        d = RAD * g;
        g = 0.1858 * Math.sin(d);
        m += v - g - (0.37 * Math.sin(d));
        // 3rd Correction
        w = 6.2886 * Math.sin(RAD * m);
        l += v + w - g + 0.214 * Math.sin(RAD * (2 * m));
        // Variation
        l += 0.6583 * Math.sin(RAD * ((2 * l) - 2 * ls));

        // l is not reduced to 0..360. Callers must allow for that.
        return l;
    }

	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        // A NameNotFoundException means the package is absent. Any other outcome counts as
	        // installed.
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
}
