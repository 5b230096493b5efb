/*
 * Holds one row with an INSTANCE_EXCLUDE_LIST and a SERVER_EXCLUDE_LIST, each as a single string
 * for JAXB.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricAgentsServerInstanceExcludeListTab), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricAgentsServerInstanceExcludeListTab extends JaxbRow {

	/**
	 * Each list is one text value; any separator inside it is kept as written and never split
	 * here.
	 */
	@XmlElement(name = "INSTANCE_EXCLUDE_LIST")
	private String instanceexcludelist;

	@XmlElement(name = "SERVER_EXCLUDE_LIST")
	private String serverexcludelist;

	public void setINSTANCEEXCLUDELIST(String value) {
		this.instanceexcludelist = value;
	}

	public void setSERVEREXCLUDELIST(String value) {
		this.serverexcludelist = value;
	}
}
