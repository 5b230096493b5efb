/*
 * Holds one row with SNMP_TRAP_VERSION as a child element and a default as an attribute of the
 * row, both as text, in the same shape as the SNMP_VERSION row.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsSNMPSettingsTrapVersion), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsSNMPSettingsTrapVersion extends JaxbRow {

	/**
	 * Marshalled as <row default="..."> when set and left out when null.
	 */
	@XmlAttribute(name = "default")
	private String defaultValue;

	@XmlElement(name = "SNMP_TRAP_VERSION")
	private String snmptrapversion;

	public void setDefault(String value) {
		this.defaultValue = value;
	}

	public void setSNMPTRAPVERSION(String value) {
		this.snmptrapversion = value;
	}
}
