/*
 * Holds one row of six action columns (MAIL, MOM, MSGBOX, PROGRAM, SCOM, SNMP) as text. The same
 * six columns appear in the compact details row, where they sit beside the thresholds.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricActionsSummary), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricActionsSummary extends JaxbRow {

	/**
	 * Each column is text; a null field is dropped from the marshalled row, so an absent element
	 * and an unset field look alike.
	 */
	@XmlElement(name = "MAIL")
	private String mail;

	@XmlElement(name = "MOM")
	private String mom;

	@XmlElement(name = "MSGBOX")
	private String msgbox;

	@XmlElement(name = "PROGRAM")
	private String program;

	@XmlElement(name = "SCOM")
	private String scom;

	@XmlElement(name = "SNMP")
	private String snmp;

	public void setMAIL(String value) {
		this.mail = value;
	}

	public void setMOM(String value) {
		this.mom = value;
	}

	public void setMSGBOX(String value) {
		this.msgbox = value;
	}

	public void setPROGRAM(String value) {
		this.program = value;
	}

	public void setSCOM(String value) {
		this.scom = value;
	}

	public void setSNMP(String value) {
		this.snmp = value;
	}
}
