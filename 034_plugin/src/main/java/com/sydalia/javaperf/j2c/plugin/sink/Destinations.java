/*
 * A fixed set of named destination categories used as a type-safe enumeration. The private
 * constructor makes the eight constants the only instances. toString returns each one's display
 * label.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

public class Destinations {
	private final String name;
	
	public final static Destinations RMI = new Destinations("RMI Calls");
	public final static Destinations JDBC = new Destinations("JDBC");
	public final static Destinations JMS = new Destinations("JMS Calls");
	public final static Destinations Tuxedo = new Destinations("Tuxedo");
	public final static Destinations SAP = new Destinations("SAP");
	public final static Destinations WebService = new Destinations("Web Service Calls");
	public final static Destinations Remoting = new Destinations("Remoting Calls");
	public final static Destinations ExternalCall = new Destinations("External Calls");
	
	/**
	 * Private, so no instances can exist besides the constants declared above.
	 */
	private Destinations(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
