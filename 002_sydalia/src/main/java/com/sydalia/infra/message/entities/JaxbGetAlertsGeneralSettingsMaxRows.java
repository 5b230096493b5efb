/*
 * Holds one setting row for JAXB: the MAX_ROWS_TO_RETRIEVE column as a child element and a default
 * as an attribute on the row, both as unchecked text.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsGeneralSettingsMaxRows), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsGeneralSettingsMaxRows extends JaxbRow {

	/**
	 * An attribute, not an element, so setDefault("100") gives <row default="100">. The Java field
	 * cannot be called default, a reserved word, so the XML name comes from the annotation.
	 */
	@XmlAttribute(name = "default")
	private String defaultValue;

	@XmlElement(name = "MAX_ROWS_TO_RETRIEVE")
	private String maxrowstoretrieve;

	public void setDefault(String value) {
		this.defaultValue = value;
	}

	public void setMAXROWSTORETRIEVE(String value) {
		this.maxrowstoretrieve = value;
	}
}
