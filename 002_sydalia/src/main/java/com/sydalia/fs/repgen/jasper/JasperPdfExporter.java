package com.sydalia.fs.repgen.jasper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * Writes a filled report as PDF in the font that the registry sets for the report's language
 * (FSFontMapper); with no font set the design's fonts stay. The charts and maps of each report,
 * by report id, are kept here while the report is filled.
 */
public class JasperPdfExporter extends JRPdfExporter
{
	/**
	 * These maps are static and shared by all reports. Keys are the report id as text, and
	 * JasperReport.releaseResources removes them after each fill.
	 */
	public static Map<Object, ArrayList<FChart>> reportChartsMap = new HashMap<Object, ArrayList<FChart>>();

	@SuppressWarnings("rawtypes")
	public static Map<Object, ArrayList> reportMapsMap = new HashMap<Object, ArrayList>();

	private BaseFont languageFont;

	public JasperPdfExporter(String language) throws JRException
	{
		// With no language the design's fonts stay.
		languageFont = language == null ? null : new FSFontMapper(language).getDefaultBaseFont();
	}

	@SuppressWarnings("rawtypes")
	protected Font getFont(Map attributes, Locale locale, boolean okToUseDefault)
	{
		Font font = super.getFont(attributes, locale, okToUseDefault);
		if (languageFont == null)
			return font;
		// Only the face changes; the design font's size, style and colour are kept.
		return new Font(languageFont, font.getSize(), font.getStyle(), font.getColor());
	}
}
