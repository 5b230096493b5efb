/*
 * Holds one action row of a metric as text. Unlike most row classes beside it, it offers getters,
 * so Java code can read ACTION_TYPE, ALERT_STATUS, LASTING, PARAMETERS and TEXT back after
 * unmarshalling.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricActionsDetails), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricActionsDetails extends JaxbRow {

	@XmlElement(name = "ACTION_TYPE")
	private String actiontype;

	@XmlElement(name = "ALERT_STATUS")
	private String alertstatus;

	/**
	 * INSTANCE_ID has a setter but no getter; it still reaches the XML because access is by field.
	 */
	@XmlElement(name = "INSTANCE_ID")
	private String instanceid;

	@XmlElement(name = "LASTING")
	private String lasting;

	/**
	 * PARAMETERS is one string; any inner structure is left for the caller to parse.
	 */
	@XmlElement(name = "PARAMETERS")
	private String parameters;

	@XmlElement(name = "TEXT")
	private String text;

	public String getACTIONTYPE() {
		return actiontype;
	}

	public void setACTIONTYPE(String value) {
		this.actiontype = value;
	}

	public String getALERTSTATUS() {
		return alertstatus;
	}

	public void setALERTSTATUS(String value) {
		this.alertstatus = value;
	}

	public void setINSTANCEID(String value) {
		this.instanceid = value;
	}

	public String getLASTING() {
		return lasting;
	}

	public void setLASTING(String value) {
		this.lasting = value;
	}

	public String getPARAMETERS() {
		return parameters;
	}

	public void setPARAMETERS(String value) {
		this.parameters = value;
	}

	public String getTEXT() {
		return text;
	}

	public void setTEXT(String value) {
		this.text = value;
	}
}
