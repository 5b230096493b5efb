package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (UpdateAlertsMOMSettingsResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUpdateAlertsMOMSettingsResponce extends JaxbRow {

	/**
	 * This is the row's one column, written as UPDATE_MOM_SETTINGS_RESPONSE, and it is left out
	 * while null.
	 */
	@XmlElement(name = "UPDATE_MOM_SETTINGS_RESPONSE")
	private String updatemomsettingsresponse;

	public void setUPDATEMOMSETTINGSRESPONSE(String value) {
		this.updatemomsettingsresponse = value;
	}
}
