package com.sydalia.fs.repgen.jasper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.StandardLegend;

/**
 * An enhanced legend supporting a legend separator
 */
public class EnhancedLegend extends StandardLegend {
	
	/**
	 * The legend separator, or null for none
	 */
	private LegendSeparator m_legendSeparator = null;
	
	/**
	 * Set the legend separator
	 * @param legendSeperator The legend separator
	 */
	public void setLegendSeparator(LegendSeparator legendSeperator) {
		m_legendSeparator = legendSeperator;
	}
	
	/**
	 * Get the legend separator
	 * @return The the legend separator
	 */
	public LegendSeparator getLegendSeparator() {
		return m_legendSeparator;
	}
	
	/**
	 * Draws the legend, then the separator, if any, in the remaining area.
	 */
	protected Rectangle2D draw(Graphics2D g2, Rectangle2D available, boolean horizontal,
			boolean inverted, ChartRenderingInfo info) {

		// The separator draws in what the standard legend leaves over and narrows it further.
		Rectangle2D remaining = super.draw(g2, available, horizontal,	inverted, info);
		if (m_legendSeparator != null) {
			remaining = m_legendSeparator.draw(g2, remaining);
		}
		return remaining;
	}
}
