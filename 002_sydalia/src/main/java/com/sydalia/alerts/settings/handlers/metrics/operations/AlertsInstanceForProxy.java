/*
 * Holds one instance's id, name, apptier, environment and proxy name as plain strings. getJaxbRow
 * copies all seven values into a JaxbInstanceRow for a response. getFieldValue returns a single
 * value by a column-style key, which AlertsInstanceForProxyFieldGetter uses through
 * EnhancedListFieldInterface. compareTo orders instances by instance id alone.
 */
package com.sydalia.alerts.settings.handlers.metrics.operations;

import com.sydalia.infra.message.entities.JaxbInstanceRow;
import com.sydalia.shared.util.exception.PssInternalException;

public class AlertsInstanceForProxy implements Comparable<AlertsInstanceForProxy>
{
	/**
	 * These are the keys that getFieldValue accepts. The apptier and environment keys carry an
	 * INSTANCE_ prefix, so callers must pass the constant values, not the Java field names.
	 */
	public static final String INSTANCE_ID = "INSTANCE_ID";
	public static final String INSTANCE_NAME = "INSTANCE_NAME";
	public static final String APPTIER_ID = "INSTANCE_APPTIER_ID";
	public static final String APPTIER_NAME = "INSTANCE_APPTIER_NAME";
	public static final String ENVIRONMENT_ID = "INSTANCE_ENV_ID";
	public static final String ENVIRONMENT_NAME = "INSTANCE_ENV_NAME";
	public static final String INSTANCE_PROXY_NAME = "INSTANCE_PROXY_NAME";
	
	private String instanceId;   
	private String instanceName;   
	private String apptierId;   
	private String apptierName; 
	private String environmentId;   
	private String environmentName;
	private String proxyName;
	
	/**
	 * Values are stored exactly as given, with no checks, and nulls are accepted. Nothing in the
	 * body throws PssInternalException.
	 */
	public AlertsInstanceForProxy(String p_instanceId, 
								  String p_instanceName, 
								  String p_apptierId, 
								  String p_apptierName, 
								  String p_environmentId, 
								  String p_environmentName, 
								  String p_instanceProxyName) throws PssInternalException
	{
		instanceId = p_instanceId;
		instanceName = p_instanceName;
		apptierId = p_apptierId;
		apptierName = p_apptierName; 
		environmentId = p_environmentId;
		environmentName = p_environmentName;
		proxyName = p_instanceProxyName;
	}
	
	public JaxbInstanceRow getJaxbRow() throws PssInternalException
	{
		JaxbInstanceRow row = new JaxbInstanceRow ();
		row.setINSTANCEID(instanceId);
        row.setINSTANCENAME(instanceName);
        row.setINSTANCEAPPTIERID(apptierId);
        row.setINSTANCEAPPTIERNAME(apptierName);
        row.setINSTANCEENVID(environmentId);
        row.setINSTANCEENVNAME(environmentName);
        row.setINSTANCEPROXYNAME(proxyName);
        return row;
	}
	
	/**
	 * fieldName is matched against the constants with exact, case-sensitive equals, and an unknown
	 * name yields null rather than an error. Example: "INSTANCE_ENV_NAME" returns environmentName,
	 * while "ENVIRONMENT_NAME" returns null.
	 */
	public String getFieldValue(String fieldName) throws PssInternalException
	{
		if (fieldName.equals(INSTANCE_ID))
		{
			return instanceId;
		}
		
		if (fieldName.equals(INSTANCE_NAME))
		{
			return instanceName;
		}

		if (fieldName.equals(APPTIER_ID))
		{
			return apptierId;
		}

		if (fieldName.equals(APPTIER_NAME))
		{
			return apptierName;
		}

		if (fieldName.equals(ENVIRONMENT_ID))
		{
			return environmentId;
		}

		if (fieldName.equals(ENVIRONMENT_NAME))
		{
			return environmentName;
		}
		
		if (fieldName.equals(INSTANCE_PROXY_NAME))
		{
			return proxyName;
		}

		return null;
	}

	/**
	 * Compares instance ids as strings, so "10" sorts before "9". Two instances with equal ids
	 * compare as 0 even if their other fields differ.
	 */
	public int compareTo(AlertsInstanceForProxy other) 
	{
		return this.instanceId.compareTo(other.instanceId);
	} 
}
