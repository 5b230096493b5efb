/*
 * Holds one row of IN_EXCLUDE_LIST, PRODUCT_CODE and PRODUCT_CODE_STRING as text: the agents types
 * row without its installation code columns.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricFocalsThresholdsTab), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricFocalsThresholdsTab extends JaxbRow {

	/**
	 * A text value, so the marker and the two product code columns all pass through unchecked.
	 */
	@XmlElement(name = "IN_EXCLUDE_LIST")
	private String inexcludelist;

	@XmlElement(name = "PRODUCT_CODE")
	private String productcode;

	@XmlElement(name = "PRODUCT_CODE_STRING")
	private String productcodestring;

	public void setINEXCLUDELIST(String value) {
		this.inexcludelist = value;
	}

	public void setPRODUCTCODE(String value) {
		this.productcode = value;
	}

	public void setPRODUCTCODESTRING(String value) {
		this.productcodestring = value;
	}
}
