package com.sydalia.infra.dialogs.utils;

import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Works out what changed between the old and the new form of a definition.
 */
public interface TrackChange
{
	/**
	 * @return a document whose root holds the "new", "update", "delete" and "unchanged" lists of "parameters" elements
	 */
	Document calcDifference(Element oldElm, Element newElm) throws PssInternalException;
}
