/*
 * Formats values with a trailing percent sign, using the axis tick unit's text when built with an
 * axis and the DecimalFormat pattern otherwise. The value is not scaled here, so with the pattern
 * "0" the value 45 prints as 45%.
 */
package com.sydalia.fs.reports.formats;

import java.text.DecimalFormat;
import java.text.FieldPosition;

import org.jfree.chart.axis.NumberAxis;

/**
 * Class PctNumberFormat
 *
 */
public class PctNumberFormat extends DecimalFormat {

    /**
     * PctNumberFormat
     *
     * @param pattern
     */
    public PctNumberFormat(String pattern) {
        super(pattern);
    }


    NumberAxis m_axis = null;

    /**
     * PctNumberFormat
     *
     * @param axis
     */
    public PctNumberFormat(NumberAxis axis) {
        // This constructor leaves the inherited DecimalFormat on its default pattern, but both
        // format methods take the axis path while m_axis is set.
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
        if (m_axis!=null) {
            return result.append(m_axis.getTickUnit().valueToString(number)).append("%");
        }
        return super.format(number, result, fieldPosition).append("%");
    }


    /**
     *
     * @param number
     * @param result
     * @param fieldPosition
     * @return StringBuffer
     */
    public StringBuffer format(long number,StringBuffer result, FieldPosition fieldPosition) {
        if (m_axis!=null) {
            return result.append(m_axis.getTickUnit().valueToString(number)).append("%");
        }
        return super.format(number, result, fieldPosition).append("%");
    }
}
