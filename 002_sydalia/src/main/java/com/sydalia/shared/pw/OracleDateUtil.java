/*
 * Static helpers convert between java.sql.Timestamp text (yyyy-mm-dd hh:mm:ss.fraction) and the
 * strings used in Oracle SQL: TO_DATE literals, colon-joined date-time text and partition names.
 * Some split Timestamp.toString() into fields on '-', ' ', ':' and '.'. Others cut fixed character
 * ranges, so they need input laid out exactly as their examples show.
 */
package com.sydalia.shared.pw;

import java.sql.Timestamp;
import java.util.StringTokenizer;

public class OracleDateUtil {

    /**
     * Builds a TO_DATE call from the first six fields and drops the fraction: 2004-02-29
     * 13:05:09.0 gives TO_DATE('2004-02-29:13:05:09','yyyy-mm-dd:hh24:mi:ss'). A null argument
     * throws inside the try, and the method returns null.
     */
    public static String getOracleToDate(Timestamp oracleFormatDate) {
        try {
            boolean validTimestamp = true;

            String year = null;
            String month = null;
            String day = null;
            String hour = null;
            String minute = null;
            String second = null;
            String tsStr = null;

            tsStr = oracleFormatDate.toString();

            StringTokenizer t1 = new StringTokenizer(tsStr, "- :.");

            if (t1.hasMoreTokens()) {
                year = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                month = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                day = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                hour = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                minute = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                second = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                String nano;

                nano = (t1.nextToken() + "000000000").substring(0, 9);
            } else {
                validTimestamp = false;
            }

            String updatedDate = "TO_DATE(" + "\'" + year + '-' + month + '-' + day + ':' + hour + ':' + minute + ':'
                    + second + "\'" + ",'yyyy-mm-dd:hh24:mi:ss'" + ")";
            return updatedDate;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rebuilds Timestamp text from a string using the same separators and parses it: "2004-02-29
     * 13:05:09" has no fraction token, so ".0" is added and the result is 2004-02-29 13:05:09.0.
     * With fewer than six fields, "null" goes into the text and Timestamp.valueOf throws. The
     * method then returns null, as it does for null input.
     */
    public static Timestamp getTimestampFromString(String oracleFormatDate) {

        try {
            boolean validTimestamp = true;

            String year = null;
            String month = null;
            String day = null;
            String hour = null;
            String minute = null;
            String second = null;
            String nano = null;
            String tsStr = null;

            tsStr = oracleFormatDate.toString();

            StringTokenizer t1 = new StringTokenizer(tsStr, "- :.");

            if (t1.hasMoreTokens()) {
                year = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                month = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                day = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                hour = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                minute = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                second = t1.nextToken();
            } else {
                validTimestamp = false;
            }

            if (t1.hasMoreTokens()) {
                // Padding on the right with zeros and cutting to nine digits keeps the fraction's
                // value: "5" becomes "500000000", still half a second, and digits past the ninth
                // are dropped.
                nano = (t1.nextToken() + "000000000").substring(0, 9);
            } else {
                nano = "0";
            }

            String updatedDate = year + '-' + month + '-' + day + ' ' + hour + ':' + minute + ':' + second + '.' + nano;

            Timestamp updatedTimestamp = Timestamp.valueOf(updatedDate);

            return updatedTimestamp;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the first ten characters, the date, and sets the time to midnight:
     * "2004-02-29:13:05:09" gives "2004-02-29 00:00:00.0". Input shorter than ten characters
     * throws StringIndexOutOfBoundsException.
     */
    public static String getTimeStampFormatFromOracle(String OracleTimeStampFormat) {
        String TimeStampFormat = "";
        TimeStampFormat = OracleTimeStampFormat.substring(0, 10);
        TimeStampFormat = TimeStampFormat + " 00:00:00.0";
        return TimeStampFormat;
    }

    /**
     * Takes characters 0-9 (the date) and 11-18 (the time): "2004-02-29 13:05:09.0" gives
     * "2004-02-29:13:05:09", the text getOracleToDate places inside TO_DATE. The input needs at
     * least 19 characters.
     */
    public static String getOracleFormatFromTimeStamp(String TimeStampFormat) {
        String oracleTimeStampFormat = "";
        String oracleTime = "";
        oracleTimeStampFormat = TimeStampFormat.substring(0, 10);
        oracleTime = TimeStampFormat.substring(11, 19);
        oracleTimeStampFormat = oracleTimeStampFormat + ":" + oracleTime;
        return oracleTimeStampFormat;
    }

    // get the date of a TO_DATE string at 00:00:00
    public static Timestamp getTimeStampFromToDate(String ToDate) {
        String oracleTimeStampFormat = "";
        Timestamp toDateTimeStamp = null;

        // Characters 9-18 hold the date when the string starts with "TO_DATE('" as getOracleToDate
        // writes it: index 8 is the quote, so TO_DATE('2004-02-29:... yields 2004-02-29.
        oracleTimeStampFormat = ToDate.substring(9, 19);

        oracleTimeStampFormat = oracleTimeStampFormat + " 00:00:00.0";

        toDateTimeStamp = Timestamp.valueOf(oracleTimeStampFormat);

        return toDateTimeStamp;
    }

    public static String getStsPartitionNameByTimestamp(Timestamp partitionLimit) {

        String year = null;
        String month = null;
        String day = null;
        String hour = null;
        String minute = null;
        String second = null;
        String tsStr = null;

        tsStr = partitionLimit.toString();

        StringTokenizer t1 = new StringTokenizer(tsStr, "- :.");

        if (t1.hasMoreTokens()) {
            year = t1.nextToken();
        }

        if (t1.hasMoreTokens()) {
            month = t1.nextToken();
        }

        if (t1.hasMoreTokens()) {
            day = t1.nextToken();
        }

        if (t1.hasMoreTokens()) {
            hour = t1.nextToken();
        }

        if (t1.hasMoreTokens()) {
            minute = t1.nextToken();
        }

        if (t1.hasMoreTokens()) {
            second = t1.nextToken();
        }

        // The fraction is ignored: 2004-02-29 13:05:09.0 gives "P_20040229_130509". A null
        // argument throws NullPointerException, since nothing here catches it.
        return "P_" + year + month + day + "_" + hour + minute + second;
    }
}
