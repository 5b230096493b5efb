/*
 * Formats plain and chart-axis numbers with a size suffix, picking the scale from the axis tick
 * size when an axis is given and from the value itself otherwise. Each format call first runs
 * calculateAppend, which sets the fields append, divBy and castLong, and then reads those fields
 * to build the text. Values below one unit fall back to the axis tick unit's own text or to the
 * pattern given to the constructor.
 */
package com.sydalia.fs.reports.formats;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

import org.jfree.chart.axis.NumberAxis;

/**
  * Class BigNumberFormat
  */
public class BigNumberFormat extends DecimalFormat {


    /**
     * Prints scaled values that have a fraction, so 2500 over a divBy of 1000 prints as 2.5.
     */
    public static final NumberFormat FIXED_FORMAT = new DecimalFormat("0.0");

    NumberAxis m_axis = null;
    String append = null;
    long divBy = 1;
    boolean castLong=false;
    /**
     * Scale base: 1000 gives the suffixes K, M, G, T and P, and the byteUnits flag switches to
     * 1024 with KB through PB.
     */
    long unit = 1000L;
    NumberFormat defaultFormat = null;

    /**
     *
     * @param pattern
     * @param byteUnits
     */
    public BigNumberFormat(String pattern,boolean byteUnits) {
        if (byteUnits) {
            unit =1024L;
        }
        defaultFormat = new DecimalFormat(pattern);
    }

    /**
     *
     * @param axis
     * @param byteUnits
     */
    public BigNumberFormat(NumberAxis axis,boolean byteUnits) {
      if (byteUnits) {
          unit =1024L;
      }
      m_axis = axis;
    }

    /**
     *
     * @param number
     * @param result
     * @param fieldPosition
     * @return StringBuffer
     */
    public StringBuffer format(double number,StringBuffer result, FieldPosition fieldPosition) {
        calculateAppend(number);
        if (append.length() == 0) {
            if (m_axis!=null) {
                return result.append(m_axis.getTickUnit().valueToString(number));
            }
            return result.append(defaultFormat.format(number));
        }
        // A scale step that divides evenly, or a zero value, prints with no decimal; e.g. a tick
        // step of 5000 on the value 15000 gives 15K.
        if (castLong || number==0) {
            return result.append((long)(number/divBy)).append(append);
        }
        return result.append(FIXED_FORMAT.format(number/divBy)).append(append);
    }

    /**
     *
     * @param number
     * @param result
     * @param fieldPosition
     * @return StringBuffer
     */
    public StringBuffer format(long number,StringBuffer result, FieldPosition fieldPosition) {
        calculateAppend(number);
        if (append.length() == 0) {
            if (m_axis!=null) {
                return result.append(m_axis.getTickUnit().valueToString(number));
            }
            return result.append(defaultFormat.format(number));
        }
        // Long input uses integer division, so 2500 gives 2K rather than 2.5K.
        return result.append(number/divBy).append(append);
    }

    private void calculateAppend(double number) {
      // With an axis the suffix comes from the tick size, so every label on that axis shares one
      // scale.
      double step = (m_axis != null) ? m_axis.getTickUnit().getSize() :number;
      if (step<unit) {
        append = "";
        return;
      }
      if (step<unit*unit) {
        if (unit==1000L) {
            append = "K";
        } else {
            append = "KB";
        }
        divBy = unit;
      } else if (step<unit*unit*unit) {
        if (unit==1000) {
            append = "M";
        } else {
            append = "MB";
        }
        divBy = unit*unit;
      } else if (step<unit*unit*unit*unit){
        if (unit==1000) {
            append = "G";
        } else {
            append = "GB";
        }
        divBy = unit*unit*unit;
      } else if (step<unit*unit*unit*unit*unit){
        if (unit==1000) {
            append = "T";
        } else {
            append = "TB";
        }
        divBy = unit*unit*unit*unit;
      } else {
        if (unit==1000) {
            append = "P";
        } else {
            append = "PB";
        }
        divBy = unit*unit*unit*unit*unit;
      }
      // True when the step divides evenly by the chosen scale, e.g. 5000 / 1000 = 5.0.
      castLong = (step/divBy==(long)(step/divBy));
   }
}
