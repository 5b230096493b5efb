package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsSCOMSettings), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsSCOMSettings extends JaxbRow {

	/**
	 * This is the single column. If it is never set, the row carries no child element at all.
	 */
	@XmlElement(name = "RUN_SCOM")
	private String runscom;

	public void setRUNSCOM(String value) {
		this.runscom = value;
	}
}
