/*
 * Builds the exception bar chart from two metrics of three hourly rows and checks the combined
 * plot the chart wraps, one subplot per metric. It then places the chart as the renderer of an
 * image on a one-page print and exports that print to PDF bytes.
 */
package com.sydalia.fs.repgen.jasper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintImage;
import net.sf.jasperreports.engine.base.JRBasePrintPage;

import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.junit.jupiter.api.Test;

/** The exception report's chart, built from in-memory rows and written into a PDF. */
class ChartPdfExportTest
{
	@Test
	void exceptionChartIsExportedToPdf() throws Exception
	{
		ArrayList<Object[]> cpu = new ArrayList<Object[]>();
		ArrayList<Object[]> vol = new ArrayList<Object[]>();
		for (int h = 0; h < 3; h++)
		{
			// 3600000 ms is one hour, so the three rows are an hour apart; each row holds a
			// timestamp, the value, then the two values drawn as the baseline and threshold lines.
			Timestamp t = new Timestamp(1000000000000L + h * 3600000L);
			cpu.add(new Object[] { t, new Double(10 + h), new Double(8), new Double(9) });
			vol.add(new Object[] { t, new Double(100 * h), new Double(50), new Double(60) });
		}
		FChart chart = new ChartBuilder("en", "H").createExceptionBarChart(new ArrayList<?>[] { cpu, vol },
				new String[] { "CPU", "Volume" }, "Baseline", "Threshold", null, new String[] { "%", "#" });
		// The test expects the palette's second color on the first series of the second subplot,
		// so each metric takes the color at its own index.
		chart.setBreakdownPalette(new Color[] { Color.RED, Color.BLUE, null });

		CombinedDomainCategoryPlot plot = (CombinedDomainCategoryPlot) chart.getChart().getPlot();
		assertEquals(2, plot.getSubplots().size());
		org.jfree.chart.plot.CategoryPlot second = (org.jfree.chart.plot.CategoryPlot) plot.getSubplots().get(1);
		assertEquals(Color.BLUE, second.getRenderer(0).getSeriesPaint(0));
		assertEquals(3, second.getDataset(0).getColumnCount());
		assertEquals(2, second.getDataset(1).getRowCount()); // baseline and threshold lines

		JasperPrint print = new JasperPrint();
		print.setName("exceptions");
		// 595 by 842 points is the A4 page size.
		print.setPageWidth(595);
		print.setPageHeight(842);
		JRBasePrintImage image = new JRBasePrintImage(print.getDefaultStyleProvider());
		image.setX(20);
		image.setY(20);
		image.setWidth(550);
		image.setHeight(400);
		image.setRenderer(chart);
		JRBasePrintPage page = new JRBasePrintPage();
		page.addElement(image);
		print.addPage(page);

		byte[] pdf = JasperPDFExportManager.exportReportToPdf(print, null);
		// Every PDF file begins with the "%PDF-" header.
		assertTrue(new String(pdf, 0, 5, "ISO-8859-1").equals("%PDF-"));
		assertTrue(pdf.length > 2000);
	}
}
