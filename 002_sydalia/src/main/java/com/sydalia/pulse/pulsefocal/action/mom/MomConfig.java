package com.sydalia.pulse.pulsefocal.action.mom;

/**
 * Holds connection settings for one MOM server along with the registry key names under which those
 * settings are stored.
 */
public class MomConfig {


	public static final String REGISTRY_PATH = 
		 "registry/products/alerts/mom/";
	
	//$PULSE_HOME/registry/products/alerts/mom/rule-guid is the guid 
	//of the Rule that Alerts generates.
	public static final String REGISTRY_GLOBAL_RULE_GUID="rule-guid";

	//The timeout in seconds for the initial registration
	public static final String REGISTRY_GLOBAL_REGISTRATION_TIMEOUT=
		"registration-timeout";
	//The timeout in seconds for the forwarding of insert alerts
	public static final String REGISTRY_GLOBAL_INSERTION_TIMEOUT=
		"insertion-timeout";
	

	//--------------- The details of the server:
	
	//The forwardee name, identify the registration at the MOM server.
	public static final String REGISTRY_PRODUCT_FORWARDEE="forwardee";

	//The server actual name to send insert alerts/register to/etc. 
	//can be an resolved IP.
	public static final String REGISTRY_PRODUCT_SERVER="server";
	public static final String REGISTRY_PRODUCT_SERVER_PORT="port";
	public static final String REGISTRY_PRODUCT_SERVER_DOMAIN="domain";
	public static final String REGISTRY_PRODUCT_USER_NAME="user";	
	public static final String REGISTRY_PRODUCT_USER_PASSWORD="password";
	public static final String REGISTRY_PRODUCT_GUID="guid";
	//the last connection status, as returned by MomConnector:
	//           -  1  : Operation OK
	//           -  101 : Socket timeout
	//           -  102 : Remote fault exception
	//           -  201 : Duplicate forwardee name
	//           -  202 : Not initialized
	//           -  203 : Authentication exception (401 Unauthorized)
	//           -  301 : XML parsing error (root element is missing)
	//           -  302 : Invalid forwardee id
	//           -  399 : Internal error
	public static final String REGISTRY_PRODUCT_STATUS="status";

	//the name of the forwardee
	private String forwardeeName;
	//server name (or IP address) & port & domain name & user name & password
	private String serverName;
	private int serverPort;
	private String serverDomain;
	private String userName;
	private String userPassword;
	//current guid of the forwardee
	private String guid;
	//Rule GUID
	private String ruleGuid;


	//timeout values
	private long insertionTimeout;
	private long registrationTimeout;
	//last connection status
	private int status;

	/**
	 * Every string starts as "" rather than null, because equals and hashCode dereference the
	 * server and user names.
	 */
	public MomConfig() {
		setForwardeeName("");
		setServerName("");
		// 1271 is the starting port until a stored value replaces it.
		setServerPort(1271);
		setServerDomain("");
		setUserName("");
		setUserPassword("");
		setGuid("");
		setRuleGuid("");
		setInsertionTimeout(0);
		setRegistrationTimeout(0);
		setStatus(0);
	}

	//getters & setters
	public String getForwardeeName() {
		return forwardeeName;
	}

	public void setForwardeeName(String newVal) {
		this.forwardeeName = newVal;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String newVal) {
		this.serverName = newVal;
	}	
	
	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int newVal) {
		this.serverPort = newVal;
	}

	public String getServerDomain() {
		return serverDomain;
	}

	public void setServerDomain(String newVal) {
		this.serverDomain = newVal;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String newVal) {
		this.userName = newVal;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String newVal) {
		this.userPassword = newVal;
	}
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String newVal) {
		this.guid = newVal;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int newVal) {
		this.status = newVal;
	}

	public long getInsertionTimeout() {
		return insertionTimeout;
	}

	public void setInsertionTimeout(long newVal) {
		this.insertionTimeout = newVal;
	}

	public long getRegistrationTimeout() {
		return registrationTimeout;
	}

	public void setRegistrationTimeout(long newVal) {
		this.registrationTimeout = newVal;
	}

	public String getRuleGuid() {
		return ruleGuid;
	}

	public void setRuleGuid(String newVal) {
		this.ruleGuid = newVal;
	}


	/**
	 * Returns a copy of this configuration (the status is not copied).
	 */
	public Object clone() {
		// Status is left at the constructor's 0 rather than copied. The rule GUID is set twice
		// below, which has no further effect.
		MomConfig newObj = new MomConfig();
		//clone the members...
		newObj.setForwardeeName(getForwardeeName());
		newObj.setServerName(getServerName());
		newObj.setServerPort(getServerPort());
		newObj.setServerDomain(getServerDomain());
		newObj.setUserName(getUserName());
		newObj.setUserPassword(getUserPassword());
		newObj.setGuid(getGuid());
		newObj.setRuleGuid(getRuleGuid());
		newObj.setInsertionTimeout(getInsertionTimeout());
		newObj.setRegistrationTimeout(getRegistrationTimeout());
		newObj.setRuleGuid(getRuleGuid());

		return newObj;
	}

	/**
	 * Two configurations are equal when server name, port and user name match.
	 */
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof MomConfig ) {
			MomConfig configB = (MomConfig) obj;
			// Forwardee name, domain, password and GUID are ignored, so configurations differing
			// only in those count as equal. A null server or user name here throws.
			return ( this.getServerName().equals(configB.getServerName()) &&
					(this.getServerPort() == configB.getServerPort()) &&
					this.getUserName().equals(configB.getUserName()) ); 
		}		
		return false;
	}


	/**
	 * configurations using the same server, port and user name
	 * share the same hash code
	 */
	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal configurations always hash alike.
		// Example: host "srv", port 1271, user "u" hashes the string "srv_1271_u".
		String strConfig = 
			getServerName() + "_" +
			getServerPort() +"_"+
			getUserName();
		return strConfig.hashCode();
	}

	@Override
	public String toString() {
		// The password is left out, so this text can go into logs.
		return "Server: " + getServerName() + 
			":" + getServerPort() +"\n"+
			   "User: " + getServerDomain() + "\\" + getUserName() + "\n" +
			   "Forwardee name: " + getForwardeeName();
	}


} //End of MomConfig
