package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetAlertsGeneralSettingsHistoricalPeriod), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetAlertsGeneralSettingsHistoricalPeriod extends JaxbRow {

	/**
	 * The period is kept as text, so nothing here parses it or checks its range.
	 */
	@XmlElement(name = "HISTORICAL_TIME_PERIOD")
	private String historicaltimeperiod;

	public void setHISTORICALTIMEPERIOD(String value) {
		this.historicaltimeperiod = value;
	}
}
