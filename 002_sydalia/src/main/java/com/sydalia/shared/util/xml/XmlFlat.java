package com.sydalia.shared.util.xml;

import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Reads an element's descendants by a path of child names, such as "response/rowset/row": each
 * step takes the first child of that name.
 */
public class XmlFlat {
	private Element m_element;

	public XmlFlat(Element element) {
		m_element = element;
	}

	/**
	 * @return the element at the path, or null when a step is missing
	 */
	public Element getElement(String path) {
		Element current = m_element;
		// StringTokenizer skips empty steps, so "a//b" and "/a/b/" read as "a/b", and an empty
		// path returns the element itself.
		StringTokenizer steps = new StringTokenizer(path, "/");
		while (current != null && steps.hasMoreTokens()) {
			// Only the first child of each name is followed; later siblings of that name are never
			// reached.
			current = current.getChild(steps.nextToken());
		}
		return current;
	}

	/**
	 * @return the text of the element at the path, or null when it is missing
	 */
	public String getElementText(String path) {
		Element element = getElement(path);
		return element == null ? null : element.getText();
	}

	/**
	 * @return the attribute of the element at the path, or null when either is missing
	 */
	public String getAttribute(String path, String attribute) {
		Element element = getElement(path);
		return element == null ? null : element.getAttributeValue(attribute);
	}
}
