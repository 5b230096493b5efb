package com.sydalia.api.retriever.format;

import org.jdom.Element;

/** The base of the formatters' settings. */
public abstract class AFormatInfo implements IFormatInfo
{
	/**
	 * Each subclass reads its own settings from the query's formatter element; false rejects the
	 * element.
	 */
	public abstract boolean parseFromXml(Element queryFormatterElement);
}
