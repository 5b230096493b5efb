package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (AlertsInstanceNameFilter), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsInstanceNameFilter extends JaxbRow {

	/**
	 * The element name must match the response's column; JAXB binds the field itself, and the
	 * setter only fills it from code.
	 */
	@XmlElement(name = "INSTANCE_NAME")
	private String instancename;

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}
}
