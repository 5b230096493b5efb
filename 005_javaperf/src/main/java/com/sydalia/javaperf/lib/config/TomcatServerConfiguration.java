/*
 * The methods declare what a Tomcat configuration offers: each per-pool getter and setter takes a
 * pool name from getPoolNames(), while the protocol, HTTP port and HTTPS flag belong to the server
 * as a whole.
 */
package com.sydalia.javaperf.lib.config;

import java.util.Iterator;

/*
 * The data source pools and the HTTP connector of a Tomcat server.xml.
 */
public interface TomcatServerConfiguration
{
	/**
	 * Declared to throw any Exception, so callers must catch or pass on a checked Exception.
	 */
	public void save() throws Exception;
	public Iterator getPoolNames();
	public String getDatabase(String poolName);
	public String getDatabaseDriver(String poolName);
	public String getUser(String poolName);
	public String getHost(String poolName);
	/**
	 * The pool port is an int, unlike getHttpPort, which gives a String.
	 */
	public int getPort(String poolName);
	public String getSSID(String poolName);
	public String getURL(String poolName);
	public String getCommunicationProtocol();
	public String getHttpPort();
	public boolean getHttpsEnabled();
	public void setHttpsEnabled(boolean enabled);
	public void setDatabase(String poolName, String dbname);
	public void setUser(String poolName, String user);
	public void setHost(String poolName, String host);
	public void setPort(String poolName, int port);
	public void setSSID(String poolName, String ssid);
}
