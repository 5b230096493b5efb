/*
 * Base of every row kind that JAXB writes into a rowset. The two attributes shared by all rows
 * live here, and each subclass adds its own column elements. Fields are bound directly, so the
 * setters are the only way code fills them, while JAXB reads the fields themselves. The
 * @XmlSeeAlso list is what lets a context built for a rowset know each row subclass; a subclass
 * left out of it is not reachable through this class.
 */
package com.sydalia.infra.message.entities;

import com.sydalia.infra.message.MessageObjectInterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * One row of a rowset, with the attributes that every row carries; each kind of row is a subclass
 * that holds its own columns and is written as a row element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ JaxbInstanceRow.class, JaxbAlertsApptierNameFilter.class, JaxbAlertsEnvironmentNameFilter.class,
		JaxbAlertsInstanceNameFilter.class, JaxbAlertsInstanceRow.class, JaxbAlertsMetricAvailability.class,
		JaxbAlertsMetricForOperation.class, JaxbAlertsProxyNameFilter.class, JaxbCopyMetricsSettingsResponce.class,
		JaxbDisableAllMetricsResponce.class, JaxbEnableAvailabilityMetricsResponce.class,
		JaxbGetAlertsGeneralSettingsHistoricalPeriod.class, JaxbGetAlertsGeneralSettingsMaxRows.class,
		JaxbGetAlertsMOMSettings.class, JaxbGetAlertsMailSettings.class, JaxbGetAlertsSCOMSettings.class,
		JaxbGetAlertsSNMPSettings.class, JaxbGetAlertsSNMPSettingsTrapVersion.class,
		JaxbGetAlertsSNMPSettingsVersion.class, JaxbGetCustomizedMetricResponse.class,
		JaxbGetInstanceDefaultMail.class, JaxbGetMetricActionsDetails.class, JaxbGetMetricActionsSummary.class,
		JaxbGetMetricAgentsServerInstanceExcludeListTab.class, JaxbGetMetricAgentsThresholdsTab.class,
		JaxbGetMetricAgentsTypesTab.class, JaxbGetMetricCompactDetails.class, JaxbGetMetricDescriptionTab.class, JaxbGetMetricFocalsThresholdsTab.class,
		JaxbGetMetricLicensesThresholdTab.class, JaxbUpdateAlertsGeneralSettingsResponce.class,
		JaxbUpdateAlertsInstanceSettingsResponce.class, JaxbUpdateAlertsMOMSettingsResponce.class,
		JaxbUpdateAlertsMailSettingsResponce.class, JaxbUpdateAlertsSCOMSettingsResponce.class,
		JaxbUpdateAlertsSNMPSettingsResponce.class, JaxbUpdateMetricsAvailabilityResponce.class })
public abstract class JaxbRow implements MessageObjectInterface {

	// Written as the rownum attribute of the row element. There is no getter, so only JAXB reads
	// it, and while it stays null the attribute is left out.
	@XmlAttribute(name = "rownum")
	private String rownum;

	// Written as the filled attribute. Like rownum, it stays null, and so absent from the xml,
	// until its setter is called.
	@XmlAttribute(name = "filled")
	private String filled;

	public void setRownum(String value) {
		this.rownum = value;
	}

	public void setFilled(String value) {
		this.filled = value;
	}
}
