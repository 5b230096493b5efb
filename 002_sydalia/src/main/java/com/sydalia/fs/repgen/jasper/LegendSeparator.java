package com.sydalia.fs.repgen.jasper;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A separator that a legend draws at the side of its chart.
 */
public interface LegendSeparator
{
	/**
	 * Draws the separator in the available area.
	 * @return the area that is left for the rest of the legend
	 */
	Rectangle2D draw(Graphics2D g2, Rectangle2D available);
}
