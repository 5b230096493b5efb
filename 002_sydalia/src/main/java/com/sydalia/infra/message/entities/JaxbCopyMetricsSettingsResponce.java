package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (CopyMetricsSettingsResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbCopyMetricsSettingsResponce extends JaxbRow {

	/**
	 * Only this element name shapes the XML. With field access JAXB never calls the setter, so the
	 * field and setter can be renamed freely.
	 */
	@XmlElement(name = "COPY_METRICS_SETTINGS_RESPONSE")
	private String copymetricssettingsresponse;

	public void setCOPYMETRICSSETTINGSRESPONSE(String value) {
		this.copymetricssettingsresponse = value;
	}
}
