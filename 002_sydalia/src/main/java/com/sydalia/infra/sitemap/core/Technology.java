package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * A technology of the site map with the instances of it that the user sees.
 */
public class Technology {
	/**
	 * Used both as the request child that names a technology and as the code element of a row.
	 */
	public static final String TECHNOLOGY_CODE = "technology-code";

	private TechnologyCode m_code;
	private LinkedList<I3Instance> m_instances = new LinkedList<I3Instance>();

	public Technology(TechnologyCode code) {
		m_code = code;
	}

	/**
	 * The technology code that the request names.
	 */
	public static String getTechnologyCode(Element request) throws PssInternalException {
		return XmlUtility.getChildTextMandatory(request, TECHNOLOGY_CODE);
	}

	public void add(I3Instance instance) {
		m_instances.add(instance);
	}

	/**
	 * The technology as a row: its code, its name in the language and how many instances it has.
	 */
	public Element getTechnology(UiLanguage language) throws PssInternalException {
		Element row = new Element("row");
		row.addContent(new Element(TECHNOLOGY_CODE).setText(m_code.getCode()));
		row.addContent(new Element("technology-name").setText(m_code.getResourceText(language)));
		// Counts the instances added so far, so every instance must be added before the row is
		// built.
		row.addContent(new Element("instances-count").setText(String.valueOf(m_instances.size())));
		return row;
	}

	/**
	 * The instances of the technology as a rowset of instance rows.
	 */
	public Element getInstances(UiLanguage language) throws PssInternalException {
		Element rowset = new Element("rowset");
		for (I3Instance instance : m_instances) {
			// Each instance gives its own row; the rowset is empty when no instance was added.
			rowset.addContent(instance.toXml("row"));
		}
		return rowset;
	}
}
