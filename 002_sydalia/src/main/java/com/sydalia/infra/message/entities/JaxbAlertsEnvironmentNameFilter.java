package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (AlertsEnvironmentNameFilter), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsEnvironmentNameFilter extends JaxbRow {

	/**
	 * The element name must match the response's column; JAXB binds the field itself, and the
	 * setter only fills it from code.
	 */
	@XmlElement(name = "INSTANCE_ENV_NAME")
	private String instanceenvname;

	public void setINSTANCEENVNAME(String value) {
		this.instanceenvname = value;
	}
}
