package com.sydalia.infra.actionitem.core.registry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Parts that a product's action item resources share, kept once in the product's "includes"
 * element (a child each, named by its "name" attribute) and referred to from a resource by an
 * include element with the same name.
 */
public class ProductIncludes {
	public static final String INCLUDES = "includes";
	public static final String INCLUDE = "include";
	public static final String NAME = "name";

	private HashMap<String, Element> m_includes = new HashMap<String, Element>();

	public ProductIncludes(Element product) {
		if (product == null || product.getChild(INCLUDES) == null)
			return;
		for (Object child : product.getChild(INCLUDES).getChildren()) {
			Element include = (Element) child;
			// A later child with the same name replaces an earlier one. A child without a name is
			// kept under a null key.
			m_includes.put(include.getAttributeValue(NAME), include);
		}
	}

	/**
	 * @return a copy of the resource with each include element replaced by the content it names
	 */
	@SuppressWarnings("unchecked")
	public Element replace(Element resource) {
		// With no includes the resource itself comes back, not a clone.
		if (m_includes.isEmpty())
			return resource;
		Element result = (Element) resource.clone();
		// The references are gathered first, because the descendants iterator cannot go on while
		// the tree changes under it. This also means include elements inside the inserted content
		// are not expanded.
		List<Element> references = new LinkedList<Element>();
		for (Iterator<?> it = result.getDescendants(new ElementFilter(INCLUDE)); it.hasNext();)
			references.add((Element) it.next());
		for (Element reference : references) {
			Element included = m_includes.get(reference.getAttributeValue(NAME));
			// A reference with an unknown name is left in place.
			if (included == null)
				continue;
			Element parent = reference.getParentElement();
			int index = parent.indexOf(reference);
			parent.removeContent(reference);
			// The same include can be used several times and an element has only one parent, so
			// each child is cloned. index++ keeps the children in order at the reference's place:
			// a reference at index 2 with three children gives them indexes 2, 3 and 4.
			for (Object content : included.getChildren())
				parent.addContent(index++, (Element) ((Element) content).clone());
		}
		return result;
	}
}
