/*
 * Eager singleton that hashes a string to a long through TacBase64 and renders that long as base64
 * text; getBase64Hash always goes through getHash, so both results come from the same number.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.insight.shared.tacInfra.TacBase64;

import java.io.Serializable;

public class TacHashingProvider extends HashingProvider implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static TacHashingProvider instance = new TacHashingProvider();
	
	private TacHashingProvider()
	{}
	
	public static TacHashingProvider getInstance()
	{
		return instance;
	}
	
	public long getHash(String data)
	{
		return TacBase64.getHashCode(data);
	}

	public String getBase64Hash(String data)
	{
		return TacBase64.TACConvertToBase64(getHash(data));
	}
	

}
