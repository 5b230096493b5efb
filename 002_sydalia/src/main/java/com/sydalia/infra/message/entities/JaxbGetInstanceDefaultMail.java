/*
 * Holds one row with a DEFAULT_MAIL value and an ORDER_F column as text, filled by setters and
 * written by JAXB from the fields.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetInstanceDefaultMail), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetInstanceDefaultMail extends JaxbRow {

	@XmlElement(name = "DEFAULT_MAIL")
	private String defaultmail;

	/**
	 * As text, ORDER_F sorts "10" before "9" if a caller orders rows by this string.
	 */
	@XmlElement(name = "ORDER_F")
	private String orderf;

	public void setDEFAULTMAIL(String value) {
		this.defaultmail = value;
	}

	public void setORDERF(String value) {
		this.orderf = value;
	}
}
