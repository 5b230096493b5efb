/*
 * Holds one row naming a server and an instance, together with its installation and product codes,
 * all as text bound by field. Each code appears both as a raw value and as a _STRING column.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricAgentsThresholdsTab), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricAgentsThresholdsTab extends JaxbRow {

	/**
	 * INSTALLATION_CODE and INSTALLATION_CODE_STRING are separate fields that nothing here keeps
	 * in step, so a caller sets both.
	 */
	@XmlElement(name = "INSTALLATION_CODE")
	private String installationcode;

	@XmlElement(name = "INSTALLATION_CODE_STRING")
	private String installationcodestring;

	/**
	 * Unlike the agents types row, this row carries INSTANCE_NAME and SERVER_NAME instead of
	 * IN_EXCLUDE_LIST.
	 */
	@XmlElement(name = "INSTANCE_NAME")
	private String instancename;

	@XmlElement(name = "PRODUCT_CODE")
	private String productcode;

	@XmlElement(name = "PRODUCT_CODE_STRING")
	private String productcodestring;

	@XmlElement(name = "SERVER_NAME")
	private String servername;

	public void setINSTALLATIONCODE(String value) {
		this.installationcode = value;
	}

	public void setINSTALLATIONCODESTRING(String value) {
		this.installationcodestring = value;
	}

	public void setINSTANCENAME(String value) {
		this.instancename = value;
	}

	public void setPRODUCTCODE(String value) {
		this.productcode = value;
	}

	public void setPRODUCTCODESTRING(String value) {
		this.productcodestring = value;
	}

	public void setSERVERNAME(String value) {
		this.servername = value;
	}
}
