/*
 * Converts IPv4 text into a long that holds its four bytes, first byte highest, and converts that
 * long back to dotted text. The long can also be split into its first byte and its low 24 bits,
 * and rebuilt from those parts. The numeric parsers return 0 on null or unparsable text instead of
 * throwing.
 */
package com.sydalia.api.sharedutil.utilities;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 
 * Utility class with static methods to transform IP addresses and to get numbers from strings
 *
 */
public class IPUtil 
{
	private IPUtil()
	{
		// just to make it unaccesible
	}

	public static long getIpInLong(String saddress) 
	{ 
		if (saddress.length() == 0)
			return -1;

		long address = 0;
		try
		{
			InetAddress iaddr = InetAddress.getByName(saddress);
			byte[] addr = iaddr.getAddress();
			address = (addr[3] & 0xFF);
			address |= ((addr[2] << 8) & 0xFF00);
			address |= ((addr[1] << 16) & 0xFF0000);
			address |= ((addr[0] << 24) & 0xFF000000L);
		}
		catch(UnknownHostException e)
		{
			address = -1;
		}    
		return address; 
	}

	public static String getIpInString(long address) 
	{ 
		if (address == -1)
			return "0.0.0.0";		
		return (address >>> 24 & 0xFF) + "." +
		(address >>> 16 & 0xFF) + "." +
		(address >>> 8 & 0xFF) + "." +
		(address >>> 0 & 0xFF);
	}

	public static long getIpInLong(int ipMost, int ipLeast) 
	{ 
		// This reverses the split into first byte and low 24 bits: 10 and 1 rebuild 167772161.
		return ipMost*256L*256*256 + ipLeast; 
	}

	public static long getMostSignificant(String ipInString) 
	{ 
		long address = 0;
		try
		{
			InetAddress iaddr = InetAddress.getByName(ipInString);
			byte[] addr = iaddr.getAddress();
			address |= (addr[0] & 0xFF);
		}
		catch(UnknownHostException e)
		{
			address = -1;
		}  
		return address;		 
	} 

	public static short getMostSignificant(long ipInLong) 
	{ 
		return (short) (ipInLong >> 24);
	} 


	public static int getLeastSignificant(long ipInLong)
	{ 		
		// The int mask 0xFF000000 widens to a long with every bit from 24 upward set, so the XOR
		// keeps only the low 24 bits. For example, 167772161 gives 1.
		return (int)(ipInLong ^ (ipInLong & 0xFF000000)) ; 
	} 

	public static long getLeastSignificant(String ipInString) 
	{ 
		long address = 0;
		try
		{
			InetAddress iaddr = InetAddress.getByName(ipInString);
			byte[] addr = iaddr.getAddress();
			address = (addr[3] & 0xFF);
			address |= ((addr[2] << 8) & 0xFF00);
			address |= ((addr[1] << 16) & 0xFF0000);
		}
		catch(UnknownHostException e)
		{
			address = -1;
		}  
		return address;			
	} 

	public static short getShortFromString(String strShort)
	{
		try
		{
			if (strShort == null)
				return 0;
			
			return Short.parseShort(strShort.trim());
		}
		catch(NumberFormatException ex)
		{
			Logger.info("9010172", strShort, new Object[]{ex});
		}

		return 0;
	}
	
	public static long getLongFromString(String strLong)
	{
		try
		{
			if (strLong == null)
				return 0;
			
			return Long.parseLong(strLong.trim());
		}
		catch(NumberFormatException ex)
		{
			Logger.info("9010172", null, new Object[]{ex});
		}

		return 0L;
	}

	
	public static int getIntegerFromString(String strInt)
	{
		try
		{
			if (strInt == null)
				return 0;
			
			return Integer.parseInt(strInt.trim());
		}
		catch(NumberFormatException ex)
		{
			Logger.info("9010172", strInt, new Object[]{ex});
		}

		return 0;
	}


}
