package com.sydalia.infra.message.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A row of the alerts settings GUI's response (UpdateAlertsMailSettingsResponce), every value as text.
 */
@XmlRootElement(name = "row")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUpdateAlertsMailSettingsResponce extends JaxbRow {

	/**
	 * The element is named EMAIL, not Mail as the class is; renaming either side changes the xml
	 * of this row.
	 */
	@XmlElement(name = "UPDATE_EMAIL_SETTINGS_RESPONSE")
	private String updateemailsettingsresponse;

	public void setUPDATEEMAILSETTINGSRESPONSE(String value) {
		this.updateemailsettingsresponse = value;
	}
}
