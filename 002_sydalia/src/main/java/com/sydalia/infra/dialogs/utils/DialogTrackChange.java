package com.sydalia.infra.dialogs.utils;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Matches the "parameters" elements of the old and the new form of a dialog by their id:
 * one with no match in the old form is new, one with no match in the new form is deleted,
 * and one in both is unchanged when equal, else updated.
 */
public class DialogTrackChange implements TrackChange
{
	private static final String PARAMETERS = "parameters";
	private static final String ID = "id";

	public Document calcDifference(Element oldElm, Element newElm) throws PssInternalException
	{
		Element root = new Element("differenceList");
		Element newList = new Element("new");
		Element updateList = new Element("update");
		Element deleteList = new Element("delete");
		Element unchangedList = new Element("unchanged");
		// All four lists are always present, though any may be empty.
		root.addContent(newList).addContent(updateList).addContent(deleteList).addContent(unchangedList);

		Map<String, Element> oldById = new HashMap<String, Element>();
		if (oldElm != null)
		{
			for (Object child : oldElm.getChildren(PARAMETERS))
			{
				Element parameters = (Element)child;
				// When old elements share an id, the map keeps the last one under that id.
				oldById.put(parameters.getAttributeValue(ID), parameters);
			}
		}
		XMLElementScannerEqualizer equalizer = new XMLElementScannerEqualizer();
		if (newElm != null)
		{
			for (Object child : newElm.getChildren(PARAMETERS))
			{
				Element parameters = (Element)child;
				// Removing the match leaves in the map only the old ids that the new form lacks.
				Element old = oldById.remove(parameters.getAttributeValue(ID));
				// Clones are added because a JDOM element cannot have two parents.
				if (old == null)
					newList.addContent((Element)parameters.clone());
				else if (equalizer.equalize(old, parameters))
					unchangedList.addContent((Element)parameters.clone());
				else
					updateList.addContent((Element)parameters.clone());
			}
		}
		// Scans the old form again so deletions are listed in document order. All old elements
		// sharing an unmatched id are deleted.
		if (oldElm != null)
		{
			for (Object child : oldElm.getChildren(PARAMETERS))
			{
				Element parameters = (Element)child;
				if (oldById.containsKey(parameters.getAttributeValue(ID)))
					deleteList.addContent((Element)parameters.clone());
			}
		}
		return new Document(root);
	}
}
