/*
 * Checks that DialogTrackChange.calcDifference sorts two sets of parameters elements by their id
 * into the new, update, delete and unchanged lists of the document it returns.
 */
package com.sydalia.infra.dialogs.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jdom.Element;
import org.junit.jupiter.api.Test;

class DialogTrackChangeTest {

	/**
	 * One rule keyed by its id attribute, with a single name parameter whose value is the part a
	 * comparison can see change.
	 */
	private static Element parameters(String id, String name) {
		return new Element("parameters").setAttribute("id", id)
				.addContent(new Element("parameter").setAttribute("name", "name").setAttribute("value", name));
	}

	/**
	 * Joins the ids of the parameters under the named list in document order, so a list holding
	 * only rule 2 reads "2".
	 */
	private static String ids(Element root, String list) {
		StringBuilder ids = new StringBuilder();
		for (Object child : root.getChild(list).getChildren("parameters"))
			ids.append(((Element)child).getAttributeValue("id"));
		return ids.toString();
	}

	@Test
	void sortsTheRulesIntoNewUpdatedDeletedAndUnchanged() throws Exception {
		Element oldRules = new Element("old").addContent(parameters("1", "a")).addContent(parameters("2", "b")).addContent(parameters("3", "c"));
		// Rule 1 is kept as it was, rule 2 keeps its id but its name goes from b to B, rule 3 is
		// dropped, and -1 appears only on the new side.
		Element newRules = new Element("new").addContent(parameters("1", "a")).addContent(parameters("2", "B")).addContent(parameters("-1", "d"));

		Element difference = new DialogTrackChange().calcDifference(oldRules, newRules).getRootElement();

		assertEquals("-1", ids(difference, "new"));
		assertEquals("2", ids(difference, "update"));
		assertEquals("3", ids(difference, "delete"));
		assertEquals("1", ids(difference, "unchanged"));
	}
}
