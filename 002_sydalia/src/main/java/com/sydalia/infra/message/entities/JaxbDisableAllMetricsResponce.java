package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (DisableAllMetricsResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbDisableAllMetricsResponce extends JaxbRow {

	/**
	 * There is no getter, so the value is only ever read by JAXB through the field. A null value
	 * leaves the element out.
	 */
	@XmlElement(name = "DISABLE_ALL_METRICS_RESPONSE")
	private String disableallmetricsresponse;

	public void setDISABLEALLMETRICSRESPONSE(String value) {
		this.disableallmetricsresponse = value;
	}
}
