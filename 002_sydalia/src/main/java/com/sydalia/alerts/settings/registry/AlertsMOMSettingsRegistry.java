package com.sydalia.alerts.settings.registry;

/**
 * Caches the MOM provider settings read from the registry under MOM_SETTINGS; each public setter
 * updates the field and writes the value back at once.
 */
public class AlertsMOMSettingsRegistry
{
	/*-- Registry paths --*/
	public static final String MOM_SETTINGS = "alerts-settings/mom/";
	public static final String RUN_MOM = "run-mom";
		
	/**
	 * These keys are relative to MOM_SETTINGS, which AlertsRegistry further prefixes with its own
	 * root path.
	 */
	public static final String STATUS = "pf/status";
	public static final String FORWARDEE = "pf/forwardee";
	public static final String DOMAIN = "pf/domain";
	public static final String USERNAME = "pf/user";
	public static final String PASSWORD = "pf/password";
	public static final String SERVER = "pf/server";
	public static final String PORT = "pf/port";
	public static final String GUID = "pf/guid";
	public static final String RULE_GUID = "global/rule-guid";
	public static final String REGISTRATION_TIMEOUT = "global/registration-timeout";
	
	/*--- Data members ---*/
    private String runMOM;
	private String forwardeeName;
	private String domain;
	private String username;
	private String password;
	private String server;
	private String port;
	private String guid;
	private String status;
	private String ruleGuid;
	private String registrationTimeout;
	
	/**
	 * AlertsMOMSettingsRegistry constructor.
	 */
	public AlertsMOMSettingsRegistry() {
		// Any key that cannot be read comes back null from AlertsRegistry.getValue, so every field
		// here may be null after construction.
		runMOM = AlertsRegistry.getValue(MOM_SETTINGS + RUN_MOM);
		forwardeeName = AlertsRegistry.getValue(MOM_SETTINGS + FORWARDEE );
		domain = AlertsRegistry.getValue(MOM_SETTINGS + DOMAIN );
		username = AlertsRegistry.getValue(MOM_SETTINGS + USERNAME );
		password = AlertsRegistry.getValue(MOM_SETTINGS + PASSWORD );
		server = AlertsRegistry.getValue(MOM_SETTINGS + SERVER );
		port = AlertsRegistry.getValue(MOM_SETTINGS + PORT );
		guid = AlertsRegistry.getValue(MOM_SETTINGS + GUID );
		status  = AlertsRegistry.getValue(MOM_SETTINGS + STATUS );
		ruleGuid  = AlertsRegistry.getValue(MOM_SETTINGS + RULE_GUID );
		registrationTimeout = AlertsRegistry.getValue(MOM_SETTINGS + REGISTRATION_TIMEOUT );
	}
	
	/**Getters and Setters*/
	/** get mom status.*/
	public String getRunMOM()
	{
		// Throws NullPointerException if run-mom was missing when this object was built.
		if(runMOM.equals("Y"))
		{
			return "true";
		}
		// Any value other than the exact "Y" value means false
		return "false";
	}
	
	/**set mom status.*/
	public void setRunMOM(String value)
	{
		// Only "true" or "yes" (case-sensitive) store "Y"; anything else, including "Y" itself,
		// stores "N". A null value throws.
		if(value.equals("true") || value.equals("yes"))
		{
			runMOM = "Y";
		}
		else
		{
			runMOM = "N";
		}
		
		AlertsRegistry.setValue(MOM_SETTINGS + RUN_MOM, runMOM);
	}	
	
	/** get the configuration forwardee. */
	public String getForwardeeName() 
	{
		return forwardeeName;
	}
	
	/** set the configuration forwardee. */
	public void setForwardee(String value) 
	{
		this.forwardeeName = value;
		
		// The field is updated before the registry write, so a failed write is only logged and the
		// in-memory value still differs from the registry.
		AlertsRegistry.setValue(MOM_SETTINGS + FORWARDEE, value);
	}
	
    /**
     * getDomain
     * 
     * @return String
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * 
     * @param value
     */
    public void setDomain(String value)
    {
        domain = value;
        
		AlertsRegistry.setValue(MOM_SETTINGS + DOMAIN, value);
    }
	
	/** get username for servers */
	public String getUsername() 
	{
		return username;
	}
	
	/** set username for servers*/
	public void setUsername(String value) 
	{
		this.username = value;
		
		AlertsRegistry.setValue(MOM_SETTINGS + USERNAME, value);
	}
	
	/** get password for servers */
	public String getPassword() 
	{
		return password;
	}
	
	/** set password for servers*/
	public void setPassword(String value) 
	{
		this.password = value;
		
		AlertsRegistry.setValue(MOM_SETTINGS + PASSWORD, value);
	}
	
	/** get server for setup*/
	public String getServer() 
	{
		return server;
	}
	
	/** set server for setup*/
	public void setServer(String value) 
	{
		this.server = value;
		
		AlertsRegistry.setValue(MOM_SETTINGS + SERVER, value);
	}
	
	/** get port for setup*/
	public String getPort() 
	{
		return port;
	}
	
	/** set port for setup*/
	private void setPort(String value) 
	{
		this.port = value;
	}
	
	/**get Guid*/
	public String getGuid()
	{
		return guid;
	}	
	
	/**set Guid*/
	public void setGuid(String value)
	{
		guid = value;
		
		AlertsRegistry.setValue(MOM_SETTINGS + GUID, value);
	}	
	
	/** get status*/
	public int getStatus() 
	{
		// Throws NumberFormatException if the stored status is missing or not an integer.
		return Integer.parseInt(status);
	}
	
	/** set status*/
	public void setStatus(int value) 
	{
		status = String.valueOf(value);
		
		AlertsRegistry.setValue(MOM_SETTINGS + STATUS, status);
	}
	
	/** get Rule guid */
	public String getRuleGuid() 
	{
		return ruleGuid;
	}
	
	/**set rule guid*/
	private void setRuleGuid(String value)
	{
		this.ruleGuid = value;
	}

	/** get MOM registration timeout */
	public long getRegistrationTimeout() 
	{
		// Throws NumberFormatException if the timeout is missing or not numeric.
		return Long.parseLong(registrationTimeout);
	}
	
	/** set MOM registration timeout */
	private void setRegistrationTimeout(long value) 
	{
		this.registrationTimeout = String.valueOf(value);
	}
	
	/**
	 * The copy is built from a fresh registry read, then each public setter writes this object's
	 * values back to the registry, so cloning also persists them. Status and run-mom are not
	 * copied from this object.
	 */
	public Object clone() 
	{
		AlertsMOMSettingsRegistry newObj = new AlertsMOMSettingsRegistry();
		
		newObj.setForwardee ( this.getForwardeeName() );
		newObj.setRuleGuid ( this.getRuleGuid() );
		newObj.setServer ( this.getServer() );
		newObj.setPort ( this.getPort() );
		newObj.setDomain ( this.getDomain() );
		newObj.setUsername ( this.getUsername() );
		newObj.setPassword ( this.getPassword() );
		newObj.setGuid ( this.getGuid() );
		// Throws if the registration timeout cannot be parsed, after the earlier setters have
		// already written.
		newObj.setRegistrationTimeout ( this.getRegistrationTimeout() );

		return newObj;
	}
	
	public boolean equals(Object obj)
	{
		if( obj instanceof AlertsMOMSettingsRegistry )
		{
			AlertsMOMSettingsRegistry configB = (AlertsMOMSettingsRegistry)obj;
			
			// Identity is server, port and username only; domain, password and GUIDs are ignored.
			// A null server or username on this object throws, while port may be null.
			if
			(this.getServer().equals(configB.getServer())
			&& java.util.Objects.equals(this.getPort(), configB.getPort())
			&& this.getUsername().equals(configB.getUsername()))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Check to see if the server, domain, username or password has been changed
	 * 
	 * @param newServer			New server name
	 * @param newDomain			New domain
	 * @param newUsername		New username
	 * @param newPassword		New password
	 * @return boolean			True if any of the values changed
	 */
	public boolean isDifferentFrom(String newServer, String newDomain, String newUsername, String newPassword)
	{
		// Arguments must be non-null; a null stored value simply compares as different.
		if ( newServer.equals( this.getServer() ) &&
			 newDomain.equals( this.getDomain() ) &&
			 newUsername.equals( this.getUsername() ) &&
			 newPassword.equals( this.getPassword() ) )
		{
			return false;
		}
		
		return true;
	}
	
	public String toString()
	{
		return 	  "Server: " 	+ getServer()
				+ ":" 			+ getPort()
				+ "\nUser: " 		+ getDomain()
				+ "\\" 			+ getUsername()
				+ "\nForwardee name: "	+ getForwardeeName();
	}
	
	/** @see java.lang.Object#hashCode() */
	public int hashCode() 
	{
		// Built from the same three fields as equals, so equal objects hash alike; nulls append as
		// "null".
		return 
			new StringBuffer()
				.append( getServer() ) 
				.append( "_" ) 
				.append( getPort() ) 
				.append( "_" ) 
				.append( getUsername() )
				.toString()
			.hashCode();
	}
	
}
