/*
 * Holds one row of mail settings (EMAIL_FROM, MAIL_SERVER, RUN_MAIL) as text. JAXB reads the
 * fields directly, and the class offers setters only, with no getters.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsMailSettings), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsMailSettings extends JaxbRow {

	@XmlElement(name = "EMAIL_FROM")
	private String emailfrom;

	@XmlElement(name = "MAIL_SERVER")
	private String mailserver;

	/**
	 * A field left null is omitted from the marshalled row rather than written empty.
	 */
	@XmlElement(name = "RUN_MAIL")
	private String runmail;

	public void setEMAILFROM(String value) {
		this.emailfrom = value;
	}

	public void setMAILSERVER(String value) {
		this.mailserver = value;
	}

	public void setRUNMAIL(String value) {
		this.runmail = value;
	}
}
