/*
 * Static helpers for dotted IPv4 strings and ports. Validation throws InfraException or
 * CommunicationException carrying error numbers and parameters. Other helpers convert between
 * dotted form and a 32-bit value held in a long, resolve host names through InetAddress and cache
 * the local host name on first use.
 */
package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class IpUtil {
	/**
	 * Volatile so that a name resolved by one thread is visible to the others; threads racing at
	 * first use may each resolve it.
	 */
	private volatile static String m_localHost = null;
	
	public static void validateIp(String ip) throws PssInternalException {
		boolean firstByte = true;
		boolean invalid = false;

		try {
			StringTokenizer st = new StringTokenizer(ip,".");

			// let's check that we have 4 octets
			if (st.countTokens() == 4) {
				while (st.hasMoreTokens()) {
					int myByte = Integer.parseInt(st.nextToken());

					if (myByte < 0 || (firstByte && myByte > 253) || (!firstByte && myByte > 255)) 
						invalid = true;

					firstByte = false;
				}
			} else {
				invalid = true;
			}

			if (invalid)
				throw new InfraException(null, ip + "is an invalid IP address.");

		} catch (NumberFormatException e) {
			throw new InfraException(e, ip + "is an invalid IP address.");
		}

	}
	
	/**
	 * Applies the same rules as validateIp, but failures go through throwValidiateIpError so the
	 * error carries a number and the location.
	 */
	public static void validateIpForLocation(String ip, String locationName) throws PssInternalException {
		boolean firstByte = true;
		boolean invalid = false;
        
        try {
            StringTokenizer st = new StringTokenizer(ip,".");
            
            //let's check that we have 4 octets
            if (st.countTokens() == 4) {
                while (st.hasMoreTokens()) {
                    int myByte = Integer.parseInt(st.nextToken());
                    
                    if (myByte < 0 || (firstByte && myByte > 253) || (firstByte == false && myByte > 255))                                  
                        invalid = true;
                    
                    firstByte = false;
                }
            } else {
                invalid = true;
            }
            
            if (invalid)
            	throwValidiateIpError(null, locationName, ip);
                
        } catch (NumberFormatException e) {
            throwValidiateIpError(e, locationName, ip);                    
        }

	}
	
	/**
	 * Uses error 17742 when no location is given and 17741 with a location parameter otherwise;
	 * the ip parameter is set in both cases.
	 */
	private static void throwValidiateIpError(NumberFormatException cause, String locationName, String ip) throws PssInternalException {
		InfraException e = new InfraException(cause, "invalid ip");
		if (locationName == null) {
			 e.setErrorNumber(17742);
		} else {
			 e.setErrorNumber(17741);
			 e.setParameter("location", locationName);
		}
		
		e.setParameter("ip", ip);
		throw e;

	}
	
	public static long convertIpToLong(String s) throws PssInternalException {
		long num = 0;

		StringTokenizer st = new StringTokenizer(s, ".");

		// --- Build the word
		String octetString = null;
		long octet = 0;

		for (int shift = 24; shift >= 0; shift -= 8) {
			try {
				// With fewer than four parts nextToken throws, and that is reported as a
				// conversion failure.
				octetString = st.nextToken();
				octet = Long.valueOf(octetString);
			} catch (Exception e) {
				throw new InfraException(e, "Failed to convert IP " + s + " to long.");
			}
			if (octet < 0 || octet > 255) {
				throw new InfraException(null, "Failed to convert IP " + s + " to long.");
			}
			num |= (octet << shift);
		}

		// --- Are there any extra octets -- not supposed to be here
		if (st . hasMoreTokens()) {
			throw new InfraException(null, "Failed to convert IP " + s + " to long.");
		}

		return num;
	}	
	
	/**
	 * Inverse of convertIpToLong that uses only the low 32 bits; for example, 3232235786 gives
	 * 192.168.1.10.
	 */
	public static String convertLongToIP(long nIP) {
		long l1 = nIP & 0x00FFL;
		long l2 = (nIP >> 8) & 0x00FFL;
		long l3 = (nIP >> 16) & 0x00FFL;
		long l4 = (nIP >> 24) & 0x00FFL;
		String str = l4 + "." + l3 + "." + l2 + "." + l1;
		return str;	
	}
	
	public static void validatePort(int port) throws PssInternalException {
		// Accepts 1..65535; zero and out-of-range values fail with error 17671 and the range
		// bounds as parameters.
		if (port > 0 && port < 65536) {
			return;
		}
		
		CommunicationException e = new CommunicationException("port " + port + " is out of range");
		e.setErrorNumber(17671);
		e.setParameter("port", port);
		e.setParameter("from", 1);
		e.setParameter("to", 65535);
		throw e;		
	}
	
	public static void validatePort(String port) throws PssInternalException {
		try {
			int portInt = Integer.parseInt(port );
			validatePort(portInt);
		} catch (NumberFormatException e)  {
			throw new CommunicationException("port " + port + " is not valid number");
		}
		
	}

	public static String getIpFromName(String hostName) throws PssInternalException {
		try {
			// May do a name lookup; an IP literal is parsed without one.
			return InetAddress . getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			throw new CommunicationException("Unable to convert host name " + hostName + " to IP.", e);
		}
	}

	public static String getLocalHostName() {
		if (m_localHost == null) {
			try {
				m_localHost = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException e) {
				// Falls back to the loopback address text when the local name cannot be resolved.
				m_localHost =  "127.0.0.1";
			}
		}
		return m_localHost;
	}
	
	public static String makeAddress(InetAddress address) {
		// Prints each raw address byte as an unsigned decimal, joins them with dots and then drops
		// the trailing dot; a 16-byte IPv6 address likewise becomes 16 dotted numbers.
		byte[] add = address.getAddress();
		String ret = "";
		for (int i = 0; i < add.length; i++) {
			ret += (add[i] & 0xff) + ".";
		}
		ret = ret.substring(0, ret.length() - 1);
		return ret;
	}
	
}
