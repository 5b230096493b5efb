package com.sydalia.javaperf.extensions.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Properties;

/**
 * This class provides a connection to the admin server through an AdminClient.
 */
public class Connector  {

	/**
	 * The defaults are the SOAP connector, with security on unless the credentials are empty.
	 */
	private AdminClient adminClient = null;
	private boolean connected = false;
	private String protocol = "SOAP";
	private boolean secured = true;
	private static final Trace trace = Trace.getInstance(Connector.class);

	/**
	 * Sets the AdminClient object
	 * @param adminClient
	 */
	public void setAdminClient(AdminClient adminClient){
		this.adminClient = adminClient;
	}

	/**
	 * Sets the connected value
	 * @param connected
	 */
	public void setConnected(boolean connected){
		this.connected = connected;
	}

	public void setProtocol(String protocol){
		this.protocol = protocol;
	}

	public void setSecured(boolean secured){
		this.secured = secured;
	}

	/**
	 * Returns the AdminClient
	 * @return AdminClient object
	 */
	public AdminClient getAdminClient(){
		return adminClient;
	}

	public boolean getConnected(){
		return connected;
	}

	public String getProtocol(){
		return protocol;
	}

	public boolean getSecured(){
		return secured;
	}

	/**
	 * The same value as getConnected.
	 */
	public boolean isConnected(){
		return connected;
	}

	/**
	 * An empty username or password turns security off permanently for this instance, even if
	 * setSecured(true) was called before. A null username or password throws NullPointerException.
	 */
	public boolean isSecured(){
		if(Constants.username.equalsIgnoreCase("") || Constants.password.equalsIgnoreCase("")){
			secured = false;
		}
		return secured;
	}

	/**
	 * This method connects to admin server and initializes the connection to the AdminClient.
	 *
	 */
	public void connect() throws Throwable {

		try {

          	Properties props = new Properties();
        	props.put("type", protocol);
        	props.put("host", Constants.adminhost);
        	props.put("port", Constants.adminport);

        	// Credentials and SSL store settings are sent only when security is on. Otherwise the
        	// connection is unsecured.
        	if(isSecured()){
        		props.put("securityEnabled", "true");
        		props.put("username", Constants.username);
        		props.put("password", Constants.password);

        		props.put("javax.net.ssl.trustStore", Constants.trustStore);
        		props.put("javax.net.ssl.trustStorePassword", Constants.truststorePassword);
        		props.put("javax.net.ssl.keyStore", Constants.keystore);
        		props.put("javax.net.ssl.keyStorePassword", Constants.keyStorePassword);
        	}

        	//Creates adminclient object
			adminClient = AdminClientFactory.createAdminClient(props);

			trace.log(TraceLevel.INFO,"AdminClient Connection Successful");
			// Stays false if createAdminClient throws.
			connected = true;

		} catch(Throwable ex) {

				// The error is logged and rethrown, so callers still see the original Throwable.
				trace.log(TraceLevel.ERROR,"AdminClient Connection Failed " + ex);
		    ex.printStackTrace();
		    throw ex;
		}

	}


	/**
	 * A test method that connects using the current constants.
	 * @param args
	 */
	public static void main(String args[])  {
		// Connects with whatever values Constants holds at that moment, since main sets none of
		// them.
		try {
			Connector connector = new Connector();
			connector.connect();
		} catch(Throwable ex) {
			ex.printStackTrace();
		}

	}

}
