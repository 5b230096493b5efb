/*
 * Connects to a WebSphere administration endpoint. The constructor copies host, port, protocol,
 * credentials, server name and SSL store settings out of the connector context's Parameters.
 * connect, or initAdminClient directly, turns these into a Properties set for AdminClientFactory.
 * The "undefined" defaults of username and password act as markers that isSecured uses to decide
 * whether credentials and SSL settings are sent. getAdminClient returns null and isConnected
 * returns false until a call to initAdminClient succeeds.
 */
package com.sydalia.javaperf.metrics.websphere;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Properties;

public class WASConnector
{
	private AdminClient adminClient = null;
	private boolean connected = false;
	private String adminHost = "localhost";
	private String port = "8880";
	private String connector = "SOAP";
	private String username = "undefined";
	private String password = "undefined";
	private String serverName = "default server";
	private static final Trace trace = Trace.getInstance(WASConnector.class);
	/**
	 * Evaluated once per instance, so a trace level changed later does not affect this connector's
	 * verbose logging.
	 */
	private boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);

	/**
	 * Starts true; isSecured can only clear it, never set it back.
	 */
	private boolean secured = true;
	private String truststore = "";
	private String truststorePassword = "";
	private String keystore = "";
	private String keystorePassword = "";

	public static final String TRUST_STORE = "javax.net.ssl.trustStore";
	public static final String TRUST_STORE_PASSWORD = "javax.net.ssl.trustStorePassword";
	public static final String KEY_STORE = "javax.net.ssl.keyStore";
	public static final String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	/**
	 * constructor
	 */
	public WASConnector(ConnectorContext pc) throws Throwable
	{
		if (verbose)
			trace.log(TraceLevel.VERBOSE, "In constructor");

		try
		{
			Parameters params = pc.getParameters();

			// Each trimmed value must be present, because trim on a null parameter throws, and the
			// catch below logs and rethrows that exception.
			adminHost = params.getString("adminhost").trim();
			port = params.getString("port").trim();
			connector = params.getString("protocol").trim();
			username = params.getString("user").trim();

			// the password is only read when the configuration requires one
			String pwdReq = params.getString("passwordRequired").trim();
			// Any other value, for example "false", leaves password as "undefined", which later
			// makes isSecured return false so the client connects without credentials.
			if (pwdReq.equalsIgnoreCase("true"))
			{
				String pwd = params.getString("password");
				if (pwd != null)
				{
					password = pwd.trim();

				}
			}
			serverName = params.getString("servername").trim();
			// The store values are kept untrimmed here; initAdminClient trims them only when all
			// four are non-empty.
			truststore = params.getString("truststore");
			truststorePassword = params.getString("truststorePassword");
			keystore = params.getString("keystore");
			keystorePassword = params.getString("keystorePassword");

			if (verbose)
				trace.log(TraceLevel.VERBOSE, "host: " + adminHost);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "port: " + port);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "connector: " + connector);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "servername: " + serverName);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "truststore: " + truststore);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "truststorePassword: " + (isNotNull(truststorePassword) ? "****" : ""));
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "keystore: " + keystore);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "keystorePassword: " + (isNotNull(keystorePassword) ? "****" : ""));

		}
		catch (Throwable e)
		{
			// something went wrong reading agent properties
			trace.log(TraceLevel.ERROR, "constructor: exception", e);
			throw e;
		}

	}

	/**
	 * 
	 * connect to the server
	 */
	public void connect() throws Throwable
	{
		initAdminClient();
	}

	/**
	 * getServerName
	 */
	public String getServerName()
	{
		return this.serverName;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public boolean isSecured()
	{
		// Compared ignoring case, so a user configured as "Undefined" also counts as having no
		// credentials; once cleared, secured stays false on every later call.
		if (username.equalsIgnoreCase("undefined") || (password.equalsIgnoreCase("undefined")))
			this.secured = false;
		return secured;
	}

	/**
	 * 
	 * initialize the AdminClient
	 */
	public void initAdminClient() throws Throwable
	{
		try
		{
			final Properties properties = new Properties();
			properties.put("type", connector);
			properties.put("host", this.adminHost);
			properties.put("port", this.port);

			if (this.isSecured() == true)
			{
				properties.put("securityEnabled", "true");
				properties.put("username", this.username);
				properties.put("password", this.password);

				// The four SSL properties are added together or not at all; if any one is null or
				// empty, none of them is set.
				if (isNotNull(this.truststore) && isNotNull(this.truststorePassword) && isNotNull(this.keystore)
						&& isNotNull(this.keystorePassword))
				{

					properties.put(TRUST_STORE, this.truststore.trim());
					properties.put(TRUST_STORE_PASSWORD, this.truststorePassword.trim());
					properties.put(KEY_STORE, this.keystore.trim());
					properties.put(KEY_STORE_PASSWORD, this.keystorePassword.trim());

				}

			}
			this.adminClient = AdminClientFactory.createAdminClient(properties);
			if (verbose)
				trace.log(TraceLevel.VERBOSE, "AdminClient Connection Successful");
			// so connected is true
			connected = true;

		}
		catch (Throwable e)
		{
			// something went wrong creating the admin client

			trace.log(TraceLevel.ERROR, " AdminClient Connection Creation Failed ");
			trace.log(TraceLevel.ERROR, "initAdminClient: exception", e);
			// Rethrown after logging so the caller of connect sees the failure; connected and
			// adminClient keep their previous values because both assignments come after the
			// factory call.
			throw e;
		}

	}

	/**
	 * Returns false only for null or ""; a string of spaces counts as set.
	 */
	public boolean isNotNull(String value)
	{
		if (null == value)
		{
			return false;
		}
		else if (value.equals(""))
		{
			return false;
		}
		return true;
	}

	/**
	 * 
	 * returns the AdminClient instance
	 */
	public AdminClient getAdminClient()
	{

		return adminClient;
	}
}
