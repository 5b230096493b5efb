package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (GetMetricLicensesThresholdTab), every value as text:
 * the same columns as the agents types tab.
 */
@XmlRootElement(name = "row")
public class JaxbGetMetricLicensesThresholdTab extends JaxbGetMetricAgentsTypesTab {
}
