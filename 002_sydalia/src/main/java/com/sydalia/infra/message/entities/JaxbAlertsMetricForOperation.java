/*
 * Carries one row of the alerts metric-for-operation list to xml: the availability row's group and
 * indicator fields without IS_ENABLED, plus DETAILS and FOR_OPERATION, all as text that JAXB binds
 * from the private fields.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (AlertsMetricForOperation), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbAlertsMetricForOperation extends JaxbRow {

	/**
	 * The setters are the only way in; nothing here reads the fields back, so the values leave the
	 * class only through JAXB.
	 */
	@XmlElement(name = "DETAILS")
	private String details;

	@XmlElement(name = "FOR_OPERATION")
	private String foroperation;

	@XmlElement(name = "GROUP_ID")
	private String groupid;

	@XmlElement(name = "GROUP_NAME")
	private String groupname;

	@XmlElement(name = "GROUP_NAME_SORT")
	private String groupnamesort;

	@XmlElement(name = "INDICATOR_ID")
	private String indicatorid;

	@XmlElement(name = "INDICATOR_NAME")
	private String indicatorname;

	@XmlElement(name = "INDICATOR_NAME_SORT")
	private String indicatornamesort;

	/**
	 * Each setter stores the text as given, with no checks, so an empty value is written as an
	 * empty element and a null one as none.
	 */
	public void setDETAILS(String value) {
		this.details = value;
	}

	public void setFOROPERATION(String value) {
		this.foroperation = value;
	}

	public void setGROUPID(String value) {
		this.groupid = value;
	}

	public void setGROUPNAME(String value) {
		this.groupname = value;
	}

	public void setGROUPNAMESORT(String value) {
		this.groupnamesort = value;
	}

	public void setINDICATORID(String value) {
		this.indicatorid = value;
	}

	public void setINDICATORNAME(String value) {
		this.indicatorname = value;
	}

	public void setINDICATORNAMESORT(String value) {
		this.indicatornamesort = value;
	}
}
