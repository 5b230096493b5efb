package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (EnableAvailabilityMetricsResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbEnableAvailabilityMetricsResponce extends JaxbRow {

	/**
	 * This is the row's only column. If it is never set, the row is written as an empty <row/>.
	 */
	@XmlElement(name = "ENABLE_AVAILABILITY_METRICS_RESPONSE")
	private String enableavailabilitymetricsresponse;

	public void setENABLEAVAILABILITYMETRICSRESPONSE(String value) {
		this.enableavailabilitymetricsresponse = value;
	}
}
