package com.sydalia.infra.dialogs.utils;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * This class enables to test equality between two XML elements.
 * The equality is equality of XML specification.
 * It allows for two different XML elements to be compared semantically according to the XML specification.
 * The equality tests includes: name, attributes, and child elements. 
 * For attributes, the equalizer will check for name and evaluated value.
 * For contents, will make sure that only one order of appearance is allowed, and checked iteratively for all children.
  * 
*/
public class XMLElementScannerEqualizer implements Equalizer{

	/**
	 *  Test the equality of two JDOM Elements, using scanning as described:
	 * Equality of two XML elements, tested according to the XML specification
	 * */
	public boolean equalize(Object source, Object target){
		boolean ret=false;
		Element sResp =(Element)source;
		Element tResp =(Element)target;
		ret = equalizeElement(sResp,tResp);
		return ret;
	}

	/**
	 *  Test the equality of two JDOM Elements, using scanning as described:
	 * Equality of two XML Elements, which are not the same Objects
	 * */
	boolean equalizeElement(Element first, Element second) {
		// name is a must
		if (!first.getName().equals(second.getName())) {
			return false;
		}
		List a1, a2; // attributes lists of the two elements
		a1 = first.getAttributes();
		a2 = second.getAttributes();
		if (!equalizeAttributes(a1, a2)) {
			return false;
		}
		a1 = first.getChildren(); //children of the first element
		a2 = second.getChildren(); //children of the second element
		if (!equalizeElementChildren(a1, a2)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Test the equality of two JDOM Element's Children
	 */
	boolean equalizeElementChildren(List l1, List l2) {
		// Children are compared by position, so the same children in another order are not equal.
		if (l1.size() != l2.size()) {
			return false;
		}
		Iterator iI = l1.iterator(); //iterator for l1
		Iterator iJ = l2.iterator(); //iterator for l2
		Element one = null;
		Element two = null;
		while (iI.hasNext()) {
			one = (Element) iI.next();
			two = (Element) iJ.next();
			if (!equalizeElement(one, two)) {
				return false;
			}
		}
		//if we got here the two Lists are equal
		return true;
	}

	/**
	 * Tests the equality of two JDOM Element's Attributes
	 */
	boolean equalizeAttributes(List l1, List l2) {
		// Attributes are matched by name regardless of position, so equal sets listed in a different order
		// compare as equal.
		if (l1.size() != l2.size()) {
			return false;
		}
		Iterator iI = l1.iterator(); //iterator for l1
		Iterator iJ = l2.iterator(); //iterator for l2
		Attribute one = null;
		Attribute two = null;
		while (iI.hasNext()) {
			one = (Attribute) iI.next();
			boolean found = false;
			iJ = l2.iterator();
			while (iJ.hasNext() && !found) {
				two = (Attribute) iJ.next();
				found = equalizeAttribute(one, two);
			}
			if (!found) {
				return false;
			}
		}
		//if we got here the two Lists are equal
		return true;
	}

	/**
	 * Tests the equality of two JDOM Attributes
	 */
	boolean equalizeAttribute(Attribute a1, Attribute a2) {
		// Values are compared as exact strings, with no trimming or normalising.
		if (a1.getName().equals(a2.getName())) {
			return a1.getValue().equals(a2.getValue());
		}
		return false;
	}

}
