package com.sydalia.fs.util;

/**
 * The language that reports are generated in: the folder of its translations under
 * products/foresight/etc/language, kept in the registry; English when none is set.
 */
public class ReportLangUtil
{
	private static final RegistryElement ReportLanguageElement = new RegistryElement("/registry/products/foresight/focalpoint/report-language");

	public static String getReportLanguage()
	{
		// Trimmed so spaces around the stored name do not end up in the folder path.
		return ReportLanguageElement.getString("en").trim();
	}
}
