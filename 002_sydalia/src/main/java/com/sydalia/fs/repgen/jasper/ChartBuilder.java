/*
 * Turns the row lists that report classes collect into JFreeChart charts, wrapped as FChart
 * renderers. The public methods only pick legends, units and a renderer, then hand off to one of
 * two builders. build stacks one subplot per counter on a shared time axis with labels at 45
 * degrees. dual puts all the series of a row list in a single subplot, with an optional second
 * value axis. Both read the times through label, so the summary level given to the constructor
 * decides the category keys and which rows share a category.
 */
package com.sydalia.fs.repgen.jasper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Builds the charts of the reports from the rows that the report classes collect: column 0 of a
 * row is the point in time (or a label), the other columns are the values of its series, the
 * counter first and then its baseline, threshold or forecast. Each counter gets a plot of its
 * own, one above the other, over the same times; the counter is drawn as bars in the bar charts
 * and every other series as a line.
 */
public class ChartBuilder
{
	/**
	 * Read by label for every row: H and M pick their own date pattern, and any other value, null
	 * included, gives MM/dd.
	 */
	private String summaryLevel;

	/**
	 * @param language the report's language; the PDF exporter sets its font
	 * @param summaryLevel H, D, W or M: how the times are labelled
	 */
	public ChartBuilder(String language, String summaryLevel)
	{
		this.summaryLevel = summaryLevel;
	}

	public FChart createExceptionBarChart(ArrayList<?>[] data, String[] counterTitles, String baselineLegend,
			String thresholdLegend, String title, String[] units)
	{
		// The same baseline and threshold legends name columns 2 and 3 of every counter's rows; no
		// other chart of this class gets a title.
		return build(title, data, counterTitles, sameLegends(data.length, baselineLegend, thresholdLegend), units, true);
	}

	public FChart createForecastBarChart(ArrayList<?>[] data, String[] counterTitles, String baselineLegend,
			String[] forecastTitles, String[] units)
	{
		String[][] legends = new String[data.length][];
		// A counter past the end of forecastTitles reuses the last title: with three counters and
		// two titles, counter 2 gets forecastTitles[1].
		for (int i = 0; i < data.length; i++)
			legends[i] = new String[] { baselineLegend, forecastTitles[Math.min(i, forecastTitles.length - 1)] };
		return build(null, data, counterTitles, legends, units, true);
	}

	public FChart createROIChart(ArrayList<?>[] data, String[] counterTitles, String[] forecastTitles,
			String eventTitle, String[] units)
	{
		return build(null, data, counterTitles, sameLegends(data.length, forecastTitles[0], eventTitle), units, true);
	}

	public FChart createOvertimeBarChart(ArrayList<?> data, String counterTitle, String legend, boolean bars,
			String[] units)
	{
		return build(null, new ArrayList<?>[] { data }, new String[] { counterTitle }, sameLegends(1, legend), units, bars);
	}

	public FChart createOvertimeChartWithBaseline(ArrayList<?> data, String counterLegend, String baselineLegend,
			boolean bars, String[] units)
	{
		return build(null, new ArrayList<?>[] { data }, new String[] { counterLegend }, sameLegends(1, baselineLegend), units, bars);
	}

	public FChart createNarrowSummaryChartWithBaseline(ArrayList<?> data, String counterLegend, String baselineLegend,
			String[] units)
	{
		return build(null, new ArrayList<?>[] { data }, new String[] { counterLegend }, sameLegends(1, baselineLegend), units, true);
	}

	public FChart createSummaryChartWithBaseline(ArrayList<?> data, String counterLegend, String baselineLegend,
			String[] units)
	{
		return createNarrowSummaryChartWithBaseline(data, counterLegend, baselineLegend, units);
	}

	public FChart createOvertimeBarChartWithBaseline(ArrayList<?> data, String counterLegend, String baselineLegend,
			boolean bars, String[] units)
	{
		return createOvertimeChartWithBaseline(data, counterLegend, baselineLegend, bars, units);
	}

	/**
	 * The parts of a whole stacked in one bar a row; the legends name columns 1, 2, ...
	 */
	public FChart createBreakdownSummaryChart(ArrayList<?> data, String[] legends, String[] units)
	{
		return dual(data, null, legends, null, units, new StackedBarRenderer());
	}

	public FChart createBreakdownOvertimeBarChart(ArrayList<?> data, String[] legends, boolean bars, String[] units)
	{
		return dual(data, null, legends, null, units, bars ? new StackedBarRenderer() : new LineAndShapeRenderer(true, false));
	}

	/**
	 * The left rows as lines on the left axis, the right rows as lines on the right axis (units[1]).
	 */
	public FChart createStatisticsOvertimeChart(ArrayList<?> left, ArrayList<?> right, String[] leftLegends,
			String[] rightLegends, boolean bars, String[] units, boolean showLegend)
	{
		return dual(left, right, leftLegends, rightLegends, units, new LineAndShapeRenderer(true, false));
	}

	public FChart createStatisticsSummaryChart(ArrayList<?> left, ArrayList<?> right, String[] leftLegends,
			String[] rightLegends, String[] units)
	{
		return dual(left, right, leftLegends, rightLegends, units, new BarRenderer());
	}

	public FChart createScalabilityOvertimeChart(ArrayList<?> left, ArrayList<?> right, String[] leftLegends,
			String[] rightLegends, boolean bars, String[] units)
	{
		return dual(left, right, leftLegends, rightLegends, units, bars ? new BarRenderer() : new LineAndShapeRenderer(true, false));
	}

	public FChart createEventOvertimeChart(ArrayList<?> left, ArrayList<?> right, String[] leftLegends,
			String[] rightLegends, String[] units)
	{
		return dual(left, right, leftLegends, rightLegends, units, new BarRenderer());
	}

	private FChart dual(ArrayList<?> left, ArrayList<?> right, String[] leftLegends, String[] rightLegends,
			String[] units, CategoryItemRenderer leftRenderer)
	{
		CategoryAxis timeAxis = new CategoryAxis();
		timeAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CombinedDomainCategoryPlot plot = new CombinedDomainCategoryPlot(timeAxis);
		// Left series use units[0]. The whole chart is this one subplot, so
		// FChart.setBreakdownPalette colours its series by index.
		CategoryPlot sub = new CategoryPlot(dataset(left, leftLegends), null, new NumberAxis(unit(units, 0)), leftRenderer);
		if (right != null)
		{
			// The right rows become dataset 1, mapped to a second axis labelled units[1] and
			// always drawn as lines, whatever the left renderer is.
			sub.setDataset(1, dataset(right, rightLegends));
			sub.setRangeAxis(1, new NumberAxis(unit(units, 1)));
			sub.mapDatasetToRangeAxis(1, 1);
			sub.setRenderer(1, new LineAndShapeRenderer(true, false));
		}
		plot.add(sub);
		return new FChart(new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, true));
	}

	private DefaultCategoryDataset dataset(ArrayList<?> rows, String[] legends)
	{
		DefaultCategoryDataset set = new DefaultCategoryDataset();
		for (int r = 0; rows != null && r < rows.size(); r++)
		{
			Object[] row = (Object[]) rows.get(r);
			for (int c = 1; c < row.length; c++)
			{
				// Cells that are not numbers, nulls included, are skipped and leave a gap. Series
				// are keyed by legends[c-1], or by the column number as text when there is no
				// legend. A later row with the same label and series replaces the earlier value,
				// as DefaultCategoryDataset.addValue does.
				if (row[c] instanceof Number)
					set.addValue((Number) row[c], legends != null && c - 1 < legends.length ? legends[c - 1] : "" + c, label(row[0]));
			}
		}
		return set;
	}

	private static String unit(String[] units, int i)
	{
		// Null units, or fewer units than axes, leave the axis without a label.
		return units != null && i < units.length ? units[i] : null;
	}

	private static String[][] sameLegends(int counters, String... legends)
	{
		String[][] all = new String[counters][];
		for (int i = 0; i < counters; i++)
			all[i] = legends;
		return all;
	}

	private FChart build(String title, ArrayList<?>[] data, String[] counterTitles, String[][] legends, String[] units,
			boolean bars)
	{
		CategoryAxis timeAxis = new CategoryAxis();
		timeAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
		CombinedDomainCategoryPlot plot = new CombinedDomainCategoryPlot(timeAxis);
		// Counter i takes data[i], counterTitles[i], legends[i] and units[i]; counterTitles and
		// legends need at least data.length entries.
		for (int i = 0; i < data.length; i++)
		{
			DefaultCategoryDataset counter = new DefaultCategoryDataset();
			DefaultCategoryDataset others = new DefaultCategoryDataset();
			for (int r = 0; data[i] != null && r < data[i].size(); r++)
			{
				Object[] row = (Object[]) data[i].get(r);
				String x = label(row[0]);
				for (int c = 1; c < row.length; c++)
				{
					if (!(row[c] instanceof Number))
						continue;
					// Column 1 is the counter, drawn by the bar or line renderer; columns 2 and on
					// go to the second dataset as lines. For a row {date, 5, 3, 7} with legends
					// {Baseline, Threshold}: 5 is the counter, 3 goes under Baseline and 7 under
					// Threshold.
					if (c == 1)
						counter.addValue((Number) row[c], counterTitles[i], x);
					else
						others.addValue((Number) row[c], c - 2 < legends[i].length ? legends[i][c - 2] : "" + c, x);
				}
			}
			NumberAxis valueAxis = new NumberAxis(unit(units, i));
			CategoryPlot sub = new CategoryPlot(counter, null, valueAxis,
					bars ? new BarRenderer() : new LineAndShapeRenderer(true, false));
			// Dataset 1 is not mapped to its own axis, so these series share the counter's axis.
			// FChart.setBaselineColor expects them in renderer 1.
			sub.setDataset(1, others);
			sub.setRenderer(1, new LineAndShapeRenderer(true, false));
			plot.add(sub);
		}
		return new FChart(new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true));
	}

	/**
	 * @return the time as the summary level shows it: hours with their day, days, or months
	 */
	private String label(Object x)
	{
		// Labels such as entity names pass through as text; a null gives the text null.
		if (!(x instanceof Date))
			return String.valueOf(x);
		// The label is the category key, so dates that format alike fall into one category. At
		// level M, two days of the same month get the same MM/yyyy label, and the later row's
		// value wins for each series.
		String pattern = "MM/dd";
		if ("H".equals(summaryLevel))
			pattern = "MM/dd HH:mm";
		else if ("M".equals(summaryLevel))
			pattern = "MM/yyyy";
		// A new formatter is made on each call, in the default time zone and locale.
		return new SimpleDateFormat(pattern).format((Date) x);
	}
}
