/*
 * Holds one row with SNMP_VERSION as a child element and a default as a row attribute, both text,
 * laid out like the trap version and max rows rows.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsSNMPSettingsVersion), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsSNMPSettingsVersion extends JaxbRow {

	/**
	 * The field name avoids the reserved word default; the XML name comes from the annotation.
	 */
	@XmlAttribute(name = "default")
	private String defaultValue;

	@XmlElement(name = "SNMP_VERSION")
	private String snmpversion;

	public void setDefault(String value) {
		this.defaultValue = value;
	}

	public void setSNMPVERSION(String value) {
		this.snmpversion = value;
	}
}
