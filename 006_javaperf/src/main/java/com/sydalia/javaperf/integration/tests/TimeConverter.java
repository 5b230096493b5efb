/*
 * Converts the current time or a calendar date into millisecond values and formats millisecond
 * values as date strings. A main method prints one sample of each. Each method builds its own
 * Calendar or SimpleDateFormat in the default time zone, so calls share no state.
 */
package com.sydalia.javaperf.integration.tests;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeConverter {
    /**
     * Prints the current GMT, the current local time and the GMT in std format.
     *
     * @param args[] 	The command line arguments
     */
    public static void main (String args[]) {
        TimeConverter tc = new TimeConverter();
        long gmt = tc.getCurrentGMTInMillis();
        System.out.println("The current GMT in millisec is : "+ gmt);

        System.out.println("The current local time in millis is : "+ tc.getCurrentTimeInMillis());
        System.out.println("The time in std format for " + gmt + " is " + tc.getTimeInStdFormat(Long.toString(gmt)));
    }

    public long getCurrentGMTInMillis(){
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // Only whole hours of the standard zone offset are subtracted. For a +05:30 zone,
        // 19,800,000 ms divides to 5, so the time is moved back 5 hours. Daylight saving is not
        // part of ZONE_OFFSET.
        int hourOffset = cal.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
        cal.add(Calendar.HOUR, -(hourOffset));
        return cal.getTime().getTime();
    }

    public long getCurrentTimeInMillis(){
        Calendar cal = Calendar.getInstance();
        return cal.getTime().getTime();
    }

    public String getCurrentTimeInMillisStr(){
        String currentTime = "";
        long timeInMillis;

        Calendar cal = Calendar.getInstance();
        timeInMillis = cal.getTime().getTime();
        currentTime = Long.toString(timeInMillis);

        return currentTime;
    }

    public String getTimeInMillis(
        int year,
        int month,
        int date,
        int hour,
        int minute,
        int second
        ){

            String convertedTime = "";
            Calendar cal = Calendar.getInstance();
            // The month is zero-based as in Calendar. The millisecond field is not cleared, so it
            // keeps the current instant's milliseconds.
            cal.set(year, month, date, hour, minute, second);
            long timeInMillis = cal.getTime().getTime();
            convertedTime = Long.toString(timeInMillis);

            return convertedTime;
    }

    public String getTimeInStdFormat(String timeInMillis){
        String convertedTime = "";
        long L_timeInMillis;

        // A null argument means the current time; a non-numeric string throws
        // NumberFormatException.
        if(timeInMillis == null){
            L_timeInMillis = System.currentTimeMillis();
        }else{
            L_timeInMillis = Long.parseLong(timeInMillis);
        }

        // "SS" prints milliseconds with at least two digits: 5 ms becomes "05" and 123 ms stays
        // "123".
        SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
        convertedTime = datef.format(new Date(L_timeInMillis));
        return convertedTime;
    }
}
