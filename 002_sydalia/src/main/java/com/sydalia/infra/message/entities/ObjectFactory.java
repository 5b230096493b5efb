package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXB bind the message entities by their package name.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * A context built from the package name starts from the types made here and those they refer
	 * to.
	 */
	public JaxbError createJaxbError() {
		return new JaxbError();
	}

	public Rowsets createRowsets() {
		return new Rowsets();
	}

	public JaxbAlertsTabRequest createJaxbAlertsTabRequest() {
		return new JaxbAlertsTabRequest();
	}
}
