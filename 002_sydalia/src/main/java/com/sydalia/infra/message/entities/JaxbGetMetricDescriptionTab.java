/*
 * Holds one row with a metric's DESCRIPTION, INDICATOR_ID, INDICATOR_NAME and INDICATOR_TYPE as
 * text. It repeats the customized metric row's indicator columns, with DESCRIPTION in place of
 * GROUP_ID.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricDescriptionTab), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricDescriptionTab extends JaxbRow {

	/**
	 * DESCRIPTION is free text. JAXB escapes characters such as < and & on marshalling, so no
	 * escaping is needed before setDESCRIPTION.
	 */
	@XmlElement(name = "DESCRIPTION")
	private String description;

	@XmlElement(name = "INDICATOR_ID")
	private String indicatorid;

	@XmlElement(name = "INDICATOR_NAME")
	private String indicatorname;

	@XmlElement(name = "INDICATOR_TYPE")
	private String indicatortype;

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setINDICATORID(String value) {
		this.indicatorid = value;
	}

	public void setINDICATORNAME(String value) {
		this.indicatorname = value;
	}

	public void setINDICATORTYPE(String value) {
		this.indicatortype = value;
	}
}
