package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (UpdateMetricsAvailabilityResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUpdateMetricsAvailabilityResponce extends JaxbRow {

	/**
	 * This is the row's one column, written as UPDATE_METRICS_AVAILABILITY_RESPONSE, and it is
	 * left out while null, as for the other rows.
	 */
	@XmlElement(name = "UPDATE_METRICS_AVAILABILITY_RESPONSE")
	private String updatemetricsavailabilityresponse;

	public void setUPDATEMETRICSAVAILABILITYRESPONSE(String value) {
		this.updatemetricsavailabilityresponse = value;
	}
}
