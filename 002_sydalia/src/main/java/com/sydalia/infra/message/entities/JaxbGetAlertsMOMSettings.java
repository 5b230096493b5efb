/*
 * Holds one row of six columns (five MOM_* plus RUN_MOM) as text for JAXB. The fields are bound
 * directly, so the setters only fill the row before marshalling, and no value is parsed or
 * checked.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsMOMSettings), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsMOMSettings extends JaxbRow {

	@XmlElement(name = "MOM_DOMAIN")
	private String momdomain;

	@XmlElement(name = "MOM_SERVER")
	private String momserver;

	@XmlElement(name = "MOM_STATUS")
	private String momstatus;

	@XmlElement(name = "MOM_USER_NAME")
	private String momusername;

	@XmlElement(name = "MOM_USER_PASSWORD")
	private String momuserpassword;

	/**
	 * RUN_MOM is text, so a flag such as "1" or "true" passes through as written; nothing here
	 * maps it to a boolean.
	 */
	@XmlElement(name = "RUN_MOM")
	private String runmom;

	public void setMOMDOMAIN(String value) {
		this.momdomain = value;
	}

	public void setMOMSERVER(String value) {
		this.momserver = value;
	}

	public void setMOMSTATUS(String value) {
		this.momstatus = value;
	}

	public void setMOMUSERNAME(String value) {
		this.momusername = value;
	}

	public void setMOMUSERPASSWORD(String value) {
		this.momuserpassword = value;
	}

	public void setRUNMOM(String value) {
		this.runmom = value;
	}
}
