package com.sydalia.fs.repgen.jasper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import net.sf.jasperreports.engine.JRAbstractSvgRenderer;
import net.sf.jasperreports.engine.JRException;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;

/**
 * A chart of a report, drawn by the report's image element in the space that the design gives it.
 * The scriptlets keep the charts of a report in JasperPdfExporter.reportChartsMap; the design
 * finds a chart by its id there. ChartBuilder gives it a plot a counter, each with the counter as
 * series 0 of its first renderer and the baseline as series 0 of its second.
 */
public class FChart extends JRAbstractSvgRenderer
{
	private static final long serialVersionUID = 1L;

	/**
	 * The chart's plot must be a CombinedDomainCategoryPlot, because plots() casts to it.
	 */
	private JFreeChart chart;

	public FChart(JFreeChart chart)
	{
		this.chart = chart;
	}

	public JFreeChart getChart()
	{
		return chart;
	}

	public void render(Graphics2D grx, Rectangle2D rectangle) throws JRException
	{
		chart.draw(grx, rectangle);
	}

	public void setCounterColor(Color color)
	{
		// Only the counter of the first plot is coloured.
		if (color != null && !plots().isEmpty())
			plots().get(0).getRenderer(0).setSeriesPaint(0, color);
	}

	public void setBaselineColor(Color color)
	{
		for (int i = 0; color != null && i < plots().size(); i++)
		{
			// Plots built without right rows have no renderer 1, so they are skipped.
			if (plots().get(i).getRenderer(1) != null)
				plots().get(i).getRenderer(1).setSeriesPaint(0, color);
		}
	}

	/**
	 * Colours counter i with palette[i]: the counter of plot i, or series i when the chart has a
	 * single plot. Null entries keep their colour.
	 */
	public void setBreakdownPalette(Color[] palette)
	{
		List<CategoryPlot> plots = plots();
		for (int i = 0; palette != null && i < palette.length && !plots.isEmpty(); i++)
		{
			if (palette[i] == null)
				continue;
			// With several plots, palette entries past the last plot are ignored.
			if (plots.size() > 1 && i < plots.size())
				plots.get(i).getRenderer(0).setSeriesPaint(0, palette[i]);
			else if (plots.size() == 1)
				plots.get(0).getRenderer(0).setSeriesPaint(i, palette[i]);
		}
	}

	@SuppressWarnings("unchecked")
	private List<CategoryPlot> plots()
	{
		return ((CombinedDomainCategoryPlot) chart.getPlot()).getSubplots();
	}
}
