/*
 * Holds one full metric settings row as twenty text columns: thresholds, sampling settings,
 * include and exclude lists, flags, and the six action columns of the actions summary row.
 * Thirteen columns have getters, while KEY_METRIC and the six action columns have setters only.
 * Every field is still marshalled, since JAXB reads fields directly.
 */
package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricCompactDetails), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbGetMetricCompactDetails extends JaxbRow {

	/**
	 * Thresholds are text, so a string comparison puts "90" after "100"; parse both before
	 * comparing warning and critical values.
	 */
	@XmlElement(name = "CRITICAL_THRESHOLD")
	private String criticalthreshold;

	@XmlElement(name = "DISPLAY_TYPE")
	private String displaytype;

	/**
	 * EXCLUDE_LIST and INCLUDE_LIST are each one string, kept as written with no splitting or
	 * check for overlap.
	 */
	@XmlElement(name = "EXCLUDE_LIST")
	private String excludelist;

	@XmlElement(name = "IGNORE_PLANNED_DOWNTIME")
	private String ignoreplanneddowntime;

	@XmlElement(name = "INCLUDE_LIST")
	private String includelist;

	@XmlElement(name = "INDICATOR_ID")
	private String indicatorid;

	@XmlElement(name = "INDICATOR_TYPE")
	private String indicatortype;

	/**
	 * IS_ENABLED and IGNORE_PLANNED_DOWNTIME are text flags. getISENABLED returns whatever the
	 * sender wrote, or null when the element was absent.
	 */
	@XmlElement(name = "IS_ENABLED")
	private String isenabled;

	@XmlElement(name = "KEY_METRIC")
	private String keymetric;

	/**
	 * MAIL through SNMP repeat the actions summary columns by name, so their values can be copied
	 * across as strings.
	 */
	@XmlElement(name = "MAIL")
	private String mail;

	/**
	 * MIN_VALUE_TO_SAMPLE, SAMPLING_PERIOD, SAMPLING_RATE and TIMING_BASE arrive as strings; any
	 * unit or numeric meaning is applied by the caller after parsing.
	 */
	@XmlElement(name = "MIN_VALUE_TO_SAMPLE")
	private String minvaluetosample;

	@XmlElement(name = "MOM")
	private String mom;

	@XmlElement(name = "MSGBOX")
	private String msgbox;

	@XmlElement(name = "PROGRAM")
	private String program;

	@XmlElement(name = "SAMPLING_PERIOD")
	private String samplingperiod;

	@XmlElement(name = "SAMPLING_RATE")
	private String samplingrate;

	@XmlElement(name = "SCOM")
	private String scom;

	@XmlElement(name = "SNMP")
	private String snmp;

	@XmlElement(name = "TIMING_BASE")
	private String timingbase;

	@XmlElement(name = "WARNING_THRESHOLD")
	private String warningthreshold;

	public String getCRITICALTHRESHOLD() {
		return criticalthreshold;
	}

	public void setCRITICALTHRESHOLD(String value) {
		this.criticalthreshold = value;
	}

	public String getDISPLAYTYPE() {
		return displaytype;
	}

	public void setDISPLAYTYPE(String value) {
		this.displaytype = value;
	}

	public String getEXCLUDELIST() {
		return excludelist;
	}

	public void setEXCLUDELIST(String value) {
		this.excludelist = value;
	}

	public String getIGNOREPLANNEDDOWNTIME() {
		return ignoreplanneddowntime;
	}

	public void setIGNOREPLANNEDDOWNTIME(String value) {
		this.ignoreplanneddowntime = value;
	}

	public String getINCLUDELIST() {
		return includelist;
	}

	public void setINCLUDELIST(String value) {
		this.includelist = value;
	}

	public String getINDICATORID() {
		return indicatorid;
	}

	public void setINDICATORID(String value) {
		this.indicatorid = value;
	}

	public String getINDICATORTYPE() {
		return indicatortype;
	}

	public void setINDICATORTYPE(String value) {
		this.indicatortype = value;
	}

	public String getISENABLED() {
		return isenabled;
	}

	public void setISENABLED(String value) {
		this.isenabled = value;
	}

	/**
	 * No getter for KEY_METRIC: Java code can set it, and JAXB still writes it, but nothing here
	 * reads it back.
	 */
	public void setKEYMETRIC(String value) {
		this.keymetric = value;
	}

	public void setMAIL(String value) {
		this.mail = value;
	}

	public String getMINVALUETOSAMPLE() {
		return minvaluetosample;
	}

	public void setMINVALUETOSAMPLE(String value) {
		this.minvaluetosample = value;
	}

	public void setMOM(String value) {
		this.mom = value;
	}

	public void setMSGBOX(String value) {
		this.msgbox = value;
	}

	public void setPROGRAM(String value) {
		this.program = value;
	}

	public String getSAMPLINGPERIOD() {
		return samplingperiod;
	}

	public void setSAMPLINGPERIOD(String value) {
		this.samplingperiod = value;
	}

	public String getSAMPLINGRATE() {
		return samplingrate;
	}

	public void setSAMPLINGRATE(String value) {
		this.samplingrate = value;
	}

	public void setSCOM(String value) {
		this.scom = value;
	}

	public void setSNMP(String value) {
		this.snmp = value;
	}

	public String getTIMINGBASE() {
		return timingbase;
	}

	public void setTIMINGBASE(String value) {
		this.timingbase = value;
	}

	public String getWARNINGTHRESHOLD() {
		return warningthreshold;
	}

	public void setWARNINGTHRESHOLD(String value) {
		this.warningthreshold = value;
	}
}
