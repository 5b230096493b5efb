/*
 * Reads connection attributes from an object expected to be a JCO.Client. Each getter casts the
 * object and returns one value, and it turns any exception, a failed cast included, into null.
 * getSmartlinkString builds on getSystemID to give a non-null tag for log statements, and debug
 * prints every attribute it can read.
 */
package com.sydalia.javaperf.aop.jco;

import com.sap.mw.jco.JCO;

/**
 * JCO client analyzer.
 * This utility is only used to analyze JCO client diagnostic information.
 */
public class JcoClientAnalyzer 
{
	@SuppressWarnings("unused")
	private final char separator = '|';
	
	/**
	 * Return the System ID, or "NUL" if not available.
	 */
	public String getSmartlinkString (Object jcoClient)
	{
		// Example: a client whose attributes report system ID "PRD" yields "PRD". A non-client
		// argument makes getSystemID return null, so the result is "NUL".
		String result = getSystemID (jcoClient);
		if (result == null)
			result = "NUL";
		return result;
	}
	
	public String getDestination (Object jcoClient)
	{
		String result = null;
		try {
			JCO.Client c1 = (JCO.Client) jcoClient;
			JCO.Attributes a1 = c1.getAttributes();
			// Destination and system ID come from the client's attributes object, while system
			// number and host are read directly from the client.
			result = a1.getDestination();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public String getSystemID (Object jcoClient)
	{
		String result = null;
		try {
			JCO.Client c1 = (JCO.Client) jcoClient;
			JCO.Attributes a1 = c1.getAttributes();
			result = a1.getSystemID();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public String getSystemNumber (Object jcoClient)
	{
		String result = null;
		try {
			JCO.Client c1 = (JCO.Client) jcoClient;
			result = c1.getSystemNumber();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public String getASHost (Object jcoClient)
	{
		String result = null;
		try {
			JCO.Client c1 = (JCO.Client) jcoClient;
			result = c1.getASHost();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public void debug (Object jcoClient)
	{
		try {
			// One exception ends the output where it occurs: lines already printed stay and the
			// rest are skipped. A null URL also stops output at that point, because toString is
			// called on it.
			JCO.Client jco = (JCO.Client) jcoClient;
			String ASHost = jco.getASHost();
			String GWHost = jco.getGWHost();
			String Client = jco.getClient();
			String GWServ = jco.getGWServ();
			String MSHost = jco.getMSHost();
			String SystemID = jco.getSystemID();
			String SystemNumber = jco.getSystemNumber();
			String User = jco.getUser();
			
			System.out.println ("^^^^ JcoClientAnalyzer: ");
			System.out.println ("^^^^ ASHost: " + ASHost);
			System.out.println ("^^^^ GWHost: " + GWHost);
			System.out.println ("^^^^ Client: " + Client);
			System.out.println ("^^^^ GWServ: " + GWServ);
			System.out.println ("^^^^ MSHost: " + MSHost);
			System.out.println ("^^^^ SystemID: " + SystemID);
			System.out.println ("^^^^ SystemNumber: " + SystemNumber);
			System.out.println ("^^^^ User: " + User);
			// Attributes and properties are printed through their own toString.
			System.out.println ("^^^^ Attrs: " + jco.getAttributes().toString());
			System.out.println ("^^^^ Props: " + jco.getProperties().toString());
			String URL = jco.getURL().toString();
			System.out.println ("^^^^ URL: " + URL);
			
			System.out.println ("^^^^^^^^^^^^^^^^^^^^^^^ ");

		} catch (Exception e) {
			System.err.println ("^^^^^ exception in JcoClientAnalyzer.debug : " + e);
		}		
	}

}
