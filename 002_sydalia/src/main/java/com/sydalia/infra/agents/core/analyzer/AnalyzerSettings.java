/*
 * Wraps one analyzer's settings element and turns it into a running analyzer. produceAnalyzer
 * reads the mandatory "name" child, resolves it as a class in AbstractIvpAnalyzer's package,
 * instantiates it by reflection and initializes it with the agent and this settings object. The
 * typed getters read child element text and return null, a default value or an exception when the
 * child is missing. toXml returns a detached copy named ROOT, which IvpFactory sends to the
 * server.
 */
package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * @description holds the settings per ivp analyzer, each ivp analyzer uses special settings
 * 
 */

public class AnalyzerSettings {
	public static final String ROOT = "analyzer-settings";
	/**
	 * The element is held by reference, not copied, so later changes to it by the caller are
	 * visible here.
	 */
	private Element m_xml;

	public AnalyzerSettings(Element root) throws PssInternalException {
		m_xml = root;
	}

	public AbstractIvpAnalyzer produceAnalyzer(AgentWithStatus agent, boolean isFromRemote)
			throws PssInternalException {
		// The name is a simple class name appended to the analyzer package; for example, "Foo"
		// becomes the package of AbstractIvpAnalyzer plus ".Foo".
		String name = XmlUtility.getChildTextMandatory(m_xml, "name");

		// full name of analyzer
		String className = new StringBuffer().append(AbstractIvpAnalyzer.class.getPackage().getName()).append(".")
				.append(name).toString();

		AbstractIvpAnalyzer analyzer = new EnhancedClass<AbstractIvpAnalyzer>(className).newInstance();
		analyzer.initialize(agent, this, isFromRemote);

		return analyzer;
	}

	public Element toXml() {
		// Works on a clone, so renaming to ROOT does not alter m_xml; detaching ensures the copy
		// has no parent and can be added under another element.
		Element result = (Element) m_xml.clone();
		result.detach();
		result.setName(ROOT);
		return result;
	}

	// ----------------------
	// SETTINGS
	// ----------------------
	public Element getSettingElement(String name, boolean mandatory) throws InfraException {
		Element value = m_xml.getChild(name);
		if (value == null && mandatory) {
			throw new InfraException(null, new StringBuffer("ivp analyzer setting ").append(name).append(" is missing")
					.toString());
		}
		return value;
	}

	public String getSetting(String name, boolean mandatory) throws InfraException {
		Element value = getSettingElement(name, mandatory);
		if (value == null) {
			return null;
		}
		return value.getText();
	}

	/**
	 * Non-numeric text makes the Long constructor throw NumberFormatException; the Integer getter
	 * below behaves the same way.
	 */
	public Long getSettingLong(String name, boolean mandatory) throws InfraException {
		String value = getSetting(name, mandatory);
		if (value == null) {
			return null;
		}
		return new Long(value);
	}

	public Integer getSettingInteger(String name, boolean mandatory) throws InfraException {
		String value = getSetting(name, mandatory);
		if (value == null) {
			return null;
		}
		return new Integer(value);
	}

	/**
	 * Only text equal to "true", ignoring case, gives true; any other present text, such as "yes",
	 * gives false, and a missing setting gives defaultValue.
	 */
	public boolean getSettingBooleanWithDefault(String name, boolean defaultValue) throws InfraException {
		String value = getSetting(name, false);
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * Unlike the method above, a missing optional setting yields null instead of a default value.
	 */
	public Boolean getSettingBoolean(String name, boolean mandatory) throws InfraException {
		String value = getSetting(name, mandatory);
		if (value == null) {
			return null;
		}
		return new Boolean(value);
	}

}
