/*
 * Carries one row of the alerts instance list to xml: JAXB reads the private fields directly, each
 * under its annotated element name, and the setters only fill them, so the values leave the class
 * only through marshalling.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (AlertsInstanceRow), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsInstanceRow extends JaxbRow {

	/**
	 * Renaming a field alone leaves the xml unchanged; the annotated name is what is written.
	 */
	@XmlElement(name = "ALERTS_CONNECTED")
	private String alertsconnected;

	@XmlElement(name = "DEFAULT_MAIL")
	private String defaultmail;

	@XmlElement(name = "INSTANCE_ID")
	private String instanceid;

	@XmlElement(name = "INSTANCE_NAME")
	private String instancename;

	@XmlElement(name = "SERVER_NAME")
	private String servername;

	@XmlElement(name = "SNMP_CONNECTED")
	private String snmpconnected;

	/**
	 * A field whose setter is never called stays null, and JAXB then writes no element for it.
	 */
	public void setALERTSCONNECTED(String value) {
		this.alertsconnected = value;
	}

	public void setDEFAULTMAIL(String value) {
		this.defaultmail = value;
	}

	public void setINSTANCEID(String value) {
		this.instanceid = value;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public void setSERVERNAME(String value) {
		this.servername = value;
	}

	public void setSNMPCONNECTED(String value) {
		this.snmpconnected = value;
	}
}
