/*
 * Reads the run-SCOM flag from the alerts registry on construction, reports it as "true" or
 * "false", and stores changes back as "Y" or "N".
 */
package com.sydalia.alerts.settings.registry;

/**
 * This file encapsulates the registry values for the SCOM alert provider
 */
public class AlertsSCOMSettingsRegistry
{
	/*-- Registry paths --*/
	public static final String SCOM_SETTINGS = "alerts-settings/scom/";
	public static final String RUN_SCOM = "run-scom";
	
	private String runSCOM;
	
	public AlertsSCOMSettingsRegistry()
	{
		// AlertsRegistry.getValue writes "N" for this key when the first read fails, then reads
		// again.
		this.runSCOM = AlertsRegistry.getValue(SCOM_SETTINGS + RUN_SCOM);
	}
	
	public String getRunSCOM()
	{
		if(runSCOM.equals("Y"))
		{
			return "true";
		}
		else
		{
			return "false";
		}
	}
	
	public void setRunSCOM(String value)
	{
		// Only exact lowercase "true" or "yes" store Y; "TRUE" stores N.
		if(value.equals("true") || value.equals("yes"))
		{
			runSCOM = "Y";
		}
		else
		{
			runSCOM = "N";
		}
		
		AlertsRegistry.setValue(SCOM_SETTINGS + RUN_SCOM, runSCOM);
	}
	
	public Object clone()
	{
		// The copy rereads the flag from the registry instead of copying this field.
		AlertsSCOMSettingsRegistry newObj = new AlertsSCOMSettingsRegistry();
		
		return newObj;
	}
	
	public boolean isDifferentFrom(String newRunScom)
	{
		// Compares with the "true"/"false" form, so "yes" counts as different even when the flag
		// is Y.
		if(!newRunScom.equals(this.getRunSCOM()))
		{
			return true;
		}
		
		return false;
	}
}
