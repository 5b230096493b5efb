/*
 * Holds one row of the RUN_SNMP, SNMP_PORT, SNMP_TRAP_HOST and SNMP_TRAP_PORT columns, each as
 * text bound by JAXB through its field.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsSNMPSettings), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsSNMPSettings extends JaxbRow {

	@XmlElement(name = "RUN_SNMP")
	private String runsnmp;

	/**
	 * Ports stay strings: "8080" and "08080" both pass unchanged, and no range check happens
	 * before marshalling.
	 */
	@XmlElement(name = "SNMP_PORT")
	private String snmpport;

	@XmlElement(name = "SNMP_TRAP_HOST")
	private String snmptraphost;

	@XmlElement(name = "SNMP_TRAP_PORT")
	private String snmptrapport;

	public void setRUNSNMP(String value) {
		this.runsnmp = value;
	}

	public void setSNMPPORT(String value) {
		this.snmpport = value;
	}

	public void setSNMPTRAPHOST(String value) {
		this.snmptraphost = value;
	}

	public void setSNMPTRAPPORT(String value) {
		this.snmptrapport = value;
	}
}
