/*
 * Wraps one product's configuration element and answers typed lookups from its child elements,
 * using a fixed default when a tag is missing or blank. Only the operand replacements are copied
 * out, into a map, in the constructor. Every other getter reads the element again on each call. A
 * flag counts as true only for the text "true", in any case.
 */
package com.sydalia.api.retriever;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * The retriever settings of one product, read from its element in the retriever configurations
 * folder. The tags are those of focalpoint-config.xml; operand-replacements holds
 * replace elements whose from text is replaced with their to text in LIKE operands.
 */
public class RetrieverConfig
{
	/**
	 * The folder of the retriever's configuration files: in the Focal Point's config folder, or
	 * products/api/retriever under the working directory when no Focal Point is initialized.
	 */
	public static final String RETRIEVER_CONFIG_DIR = (FocalPointConfig.getConfig() == null
			? "products" + File.separator + "api" + File.separator : FocalPointConfig.getConfig().getConfigFolder()) + "retriever";

	private final Element m_config;

	private final Map<String, String> m_operandReplacements = new HashMap<String, String>();

	public RetrieverConfig(Element config)
	{
		m_config = config;
		Element replacements = config.getChild("operand-replacements");
		if (replacements != null)
		{
			for (Iterator<?> iter = replacements.getChildren("replace").iterator(); iter.hasNext();)
			{
				Element replace = (Element) iter.next();
				// A later replace element with the same from text overwrites an earlier one in the
				// map.
				m_operandReplacements.put(replace.getAttributeValue("from"), replace.getAttributeValue("to"));
			}
		}
	}

	private String getValue(String tagName, String defaultValue)
	{
		String value = m_config.getChildTextTrim(tagName);
		// The text is trimmed, so a tag holding only whitespace also falls back: for example, "  "
		// in product-code gives "SP".
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	private String getIgnoreCommasValue(String tagName)
	{
		// Unlike getValue, these values are not trimmed and default to the empty string. So
		// isIgnoreCommas is false when the section or its enabled tag is absent.
		Element ignoreCommas = m_config.getChild("ignore-nested-comma-in-in-operator");
		return (ignoreCommas == null) ? "" : getValueOf(ignoreCommas, tagName);
	}

	private static String getValueOf(Element element, String tagName)
	{
		String value = element.getChildText(tagName);
		return (value == null) ? "" : value;
	}

	public String getLoggerName()
	{
		// log-name wins; when it is missing or blank, log-prefix is used, and after that the empty
		// string.
		return getValue("log-name", getValue("log-prefix", ""));
	}

	public String getProductCode()
	{
		return getValue("product-code", "SP");
	}

	public String getInstallationCode()
	{
		return getValue("installation-code", "FP");
	}

	public String getInstanceName()
	{
		// The only getter here whose default is null, so callers must handle a missing instance
		// name.
		return getValue("instance-name", null);
	}

	public String getTechnologyCode()
	{
		return getValue("technology-code", "SP");
	}

	public String getTimeframeField()
	{
		return getValue("timeframe-field", "DATESTAMP");
	}

	public String getTimeSliceType()
	{
		return getValue("time-slice-type", "T5");
	}

	public String getFilterValue()
	{
		return getValue("filter-value", "");
	}

	public boolean isNeedsPerformanceLog()
	{
		return "true".equalsIgnoreCase(getValue("log-performance", "false"));
	}

	public boolean isNeedsDateGrouping()
	{
		return "true".equalsIgnoreCase(getValue("date-grouping", "false"));
	}

	public boolean isIgnoreCommas()
	{
		return "true".equalsIgnoreCase(getIgnoreCommasValue("enabled"));
	}

	public String getIgnoreCommasStartChar()
	{
		return getIgnoreCommasValue("start-char");
	}

	public String getIgnoreCommasEndChar()
	{
		return getIgnoreCommasValue("end-char");
	}

	public boolean shouldReplaceWildCards()
	{
		// True as soon as one replace element was read, even one whose from and to texts are
		// equal.
		return !m_operandReplacements.isEmpty();
	}

	public Map<String, String> getOperandReplacements()
	{
		return m_operandReplacements;
	}
}
