package com.sydalia.alerts.settings.registry;

/**
 * The SNMP alert provider settings: the agent's port and version, and the trap manager's port,
 * version and host, under the names that the alerts focal reads (snmp/..., snmp/snmp-traps/...).
 * The run flag is kept as "Y"/"N" and shown as "true"/"false".
 */
public class AlertsSNMPSettingsRegistry
{
	/*-- Registry paths --*/
	public static final String SNMP_SETTINGS = "alerts-settings/snmp/";
	public static final String RUN_SNMP = "run-snmp";
	public static final String PORT = "port";
	public static final String VERSION = "version";
	/**
	 * The trap keys nest one level lower, e.g. "alerts-settings/snmp/snmp-traps/manager-port".
	 */
	public static final String TRAP_PORT = "snmp-traps/manager-port";
	public static final String TRAP_VERSION = "snmp-traps/version";
	public static final String TRAP_HOST = "snmp-traps/manager-host";

	private String runSNMP;
	private String port;
	private String version;
	private String trapPort;
	private String trapVersion;
	private String trapHost;

	public AlertsSNMPSettingsRegistry()
	{
		// The values are read once, here; the getters return these copies and never re-read the
		// registry.
		runSNMP = AlertsRegistry.getValue(SNMP_SETTINGS + RUN_SNMP);
		port = AlertsRegistry.getValue(SNMP_SETTINGS + PORT);
		version = AlertsRegistry.getValue(SNMP_SETTINGS + VERSION);
		trapPort = AlertsRegistry.getValue(SNMP_SETTINGS + TRAP_PORT);
		trapVersion = AlertsRegistry.getValue(SNMP_SETTINGS + TRAP_VERSION);
		trapHost = AlertsRegistry.getValue(SNMP_SETTINGS + TRAP_HOST);
	}

	public String getRunSNMP()
	{
		// Any stored value other than "Y", including null or "y", reads as "false".
		return "Y".equals(runSNMP) ? "true" : "false";
	}

	/** only "true" or "yes" turn SNMP on */
	public void setRunSNMP(String value)
	{
		// The match is case-sensitive, so "True" or "YES" store "N". A null value throws
		// NullPointerException.
		runSNMP = (value.equals("true") || value.equals("yes")) ? "Y" : "N";
		AlertsRegistry.setValue(SNMP_SETTINGS + RUN_SNMP, runSNMP);
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String value)
	{
		port = value;
		AlertsRegistry.setValue(SNMP_SETTINGS + PORT, value);
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String value)
	{
		version = value;
		AlertsRegistry.setValue(SNMP_SETTINGS + VERSION, value);
	}

	public String getTrapPort()
	{
		return trapPort;
	}

	public void setTrapPort(String value)
	{
		trapPort = value;
		AlertsRegistry.setValue(SNMP_SETTINGS + TRAP_PORT, value);
	}

	public String getTrapVersion()
	{
		return trapVersion;
	}

	public void setTrapVersion(String value)
	{
		trapVersion = value;
		AlertsRegistry.setValue(SNMP_SETTINGS + TRAP_VERSION, value);
	}

	public String getTrapHost()
	{
		return trapHost;
	}

	public void setTrapHost(String value)
	{
		trapHost = value;
		AlertsRegistry.setValue(SNMP_SETTINGS + TRAP_HOST, value);
	}

	/**
	 * The run flag is compared in its "true"/"false" form.
	 * @return true if one of the values differs from the stored one
	 */
	public boolean isDifferentFrom(String newRunSNMP, String newPort, String newVersion, String newTrapPort, String newTrapVersion, String newTrapHost)
	{
		// Every argument must be non-null. Values are compared as exact strings, so port "0161"
		// differs from "161". newRunSNMP must be "true" or "false"; "yes" never matches.
		return !newRunSNMP.equals(getRunSNMP()) || !newPort.equals(getPort()) || !newVersion.equals(getVersion())
			|| !newTrapPort.equals(getTrapPort()) || !newTrapVersion.equals(getTrapVersion()) || !newTrapHost.equals(getTrapHost());
	}
}
