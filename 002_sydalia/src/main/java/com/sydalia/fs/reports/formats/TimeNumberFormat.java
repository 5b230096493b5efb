/*
 * Renders a duration as hh:mm:ss, taking the input in seconds, minutes or hours as chosen by the
 * constructor and converting it to seconds before splitting it. After setLessThanSecond(true) the
 * seconds field keeps one decimal.
 */
package com.sydalia.fs.reports.formats;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Class TimeNumberFormat
 *
 */
public class TimeNumberFormat extends NumberFormat {

    /**
     * TimeNumberFormat
     *
     * @param timeUnits
     */
    public TimeNumberFormat(String timeUnits) {
        // Any string other than the IN_HOURS or IN_MINUTES constants leaves the default unit of
        // seconds.
        if (timeUnits.equals(IN_HOURS)) {
            units = HOURS;
        }
        if (timeUnits.equals(IN_MINUTES)) {
            units = MINUTES;
        }
    }

    /**
     * setLessThanSecond
     *
     * @param lessThanSecond
     */
     public void setLessThanSecond(boolean lessThanSecond) {
         m_lessThanSecond=lessThanSecond;
     }

    static final DecimalFormat tf = new DecimalFormat("00");
    static final DecimalFormat tf2 = new DecimalFormat("00.0");
    static final int SECONDS = 1;
    static final int MINUTES = 1 * 60;
    /**
     * Seconds per unit: MINUTES is 60 and HOURS is 3600, used both as multipliers and as divisors.
     */
    static final int HOURS = MINUTES * 60;

    public static final String IN_SECONDS = "Seconds";
    public static final String IN_MINUTES = "Minutes";
    public static final String IN_HOURS = "Hours";

    int units = SECONDS;
    boolean m_lessThanSecond=false;

    /**
     *
     * @param number
     * @param toAppendTo
     * @param pos
     * @return StringBuffer
     */
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos){
        return format((double)number, toAppendTo, pos);
    }

    /**
     *
     * @param source
     * @param parsePosition
     * @return Number
     */
    public Number parse(String source, ParsePosition parsePosition) {
        return new Double(1);
    }

    /**
     *
     * @param number
     * @param toAppendTo
     * @param pos
     * @return StringBuffer
     */
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos){
        // Worked example in hours: 1.5 becomes 5400 seconds, 5400/3600 gives 01, the remainder
        // 1800/60 gives 30, and 0 seconds are left, so the result is 01:30:00.
        number *= units;
        // Hours do not wrap at 24, so 90000 seconds prints 25:00:00.
        String hours = tf.format((int)number /HOURS);
        double min = (number %HOURS);
        String minutes =tf.format((int)min /MINUTES);
        String seconds ="";
        if (m_lessThanSecond) {
            // The double remainder keeps its fraction, e.g. 12.34 seconds prints as 12.3.
            seconds =tf2.format(min % MINUTES);
        } else {
            seconds =tf.format((int)min % MINUTES);
        }
        return toAppendTo.append(hours+":"+minutes+":"+seconds);
    }
}
