package com.sydalia.api.retriever.format;

import com.sydalia.api.retriever.FocalPoint.Dumpable;
import com.sydalia.api.retriever.query.InfoObject;

import org.jdom.Element;

/** The settings that a query gives one formatter. */
public interface IFormatInfo extends InfoObject, Dumpable
{
	/**
	 * @return false when the formatter element is not valid
	 */
	boolean parseFromXml(Element queryFormatterElement);
}
