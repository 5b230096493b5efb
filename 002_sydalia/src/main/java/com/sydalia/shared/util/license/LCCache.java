package com.sydalia.shared.util.license;

import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;

/**
 * File cache of validated licenses, one XML file per license key, with an optional key suffix.
 */
class LCCache
{
	//
	// license.xml file sub elements
	//
	
	private static final String ELEMENT_CACHE_CREATE         = "cache-create-date";

	//
	// constants
	//		
			
	private static final long CACHE_TTL_FACTOR  = 86400000L; // number of miliseconds in one day
	
	/**
	 * Path is resolved once, when the class loads.
	 */
	private static final String PATH_PREFIX =  
		CommunicationRootFolder.getFullPath (new StringBuffer ("infra").append (File.separator).append ("licenses").append (File.separator).toString());

	//
	// data
	//
	
	private String cacheKey;
	
	//
	// set the suffix added to cache file names
	//
			
	void setKey (String key)
	{
		cacheKey = key;		
	}	
	
	//
	// add license element
	//
	
	void addLicense (LC lc, long remoteTime) throws PssInternalException
	{
		// Only licenses that pass validation are written to the cache.
		lc.validate (remoteTime);	
		
		if ( ! lc.isValid())
			{
			// do not save invalid license
			
			return;	
			}
						
		Document doc = lc.toDocument();
		
		// add cache validity period
		
		addCacheValidity (doc);
						
		// save to cache (add)
		
		saveToFile (lc.getKey(), doc);			
	}	
				
	//
	// add cache validity info
	//
	
	private void addCacheValidity (Document doc) throws PssInternalException
	{					
		// The creation time is stored in epoch milliseconds, later read by cacheExpires.
		String today = String.valueOf (new Date().getTime());
					
		Element main = doc.getRootElement();
		
		Element date = new Element (ELEMENT_CACHE_CREATE).setText (today);
		
		main.addContent (date);
	}
	
	//
	// check if cache has reached its usefulness (expiration time)
	//
	
	private boolean cacheExpires (Document doc, int ttlDays) throws PssInternalException
	{		
		// calculate expiration time
		
		Element main = doc.getRootElement();
		
		String createDateStr = LCUtils.getSubElementText (main, ELEMENT_CACHE_CREATE);			
		
		// A missing or non-numeric creation date throws here instead of counting as expired.
		long constTime = new Long (createDateStr);		
		
		Date createDate = new Date (constTime);		
		
		Date today = new Date();

		// if the creation date of the cache is AFTER TODAY, something is wrong
		
		if (createDate.after (today))
			{
			// A creation date in the future is logged but still treated as not expired.
			LCLogger.logFine ("license cache corrupted, created in future");
		
			return false;
			}
		
		// For example, ttlDays=3 gives 3 * 86400000 = 259200000 ms after creation.
		Date expires = new Date (createDate.getTime() + CACHE_TTL_FACTOR * ttlDays);
		
		if (expires.before (today))
			{
			return true;			
			}
			
		return false;
	}
	
	//
	// save to cache file 
	//
	
	private void saveToFile (String filename, Document doc) throws PssInternalException
	{
		try
			{
			// one file per license - names are given by caller
			
			new XmlPrinter (doc).print (getCacheName (filename));			
			}
		
		catch (Exception e)
			{
			throw new InfraException (e, "error saving license to cache");
			} 
	}
	
	//
	// retrieve cached data
	//
	
	boolean getData (LC lc, int ttlDays, long remoteTime) throws PssInternalException
	{
		Document cachedDoc = loadFromCache (lc.getKey());
		
		if (cachedDoc == null)
			{
			// false means the cache has no answer and the caller should look elsewhere.
			return false;
			}
				
		// create a new LC obj from the cached file
		
		LC cached = new LC (cachedDoc);
		
		// if expired, return false
		
		if (cacheExpires (cachedDoc, ttlDays))
			{
			return false;
			}
		
		// cache up to date - validate
				
		cached.validate (remoteTime);
									
		// return the cache result as the final answer		
	
		if (cached.isValid())			
			{
			lc.setValid();
			}
		
		// true means the cache gave the final answer; lc is marked valid only if the cached copy
		// validated.
		return true;	
	}
	
	//
	// retrieve cached validity data
	//
	
	private Document loadFromCache (String filename) throws PssInternalException
	{
		// get the licenses dir.
		// get the cache filename within the dir-name
		
		try
			{
			return new XmlBuilder (getCacheName (filename)).getDocument();			
			}
		
		catch (PssInternalException e)
			{
			// Load failures only count as a cache miss; exceptions other than PssInternalException
			// are not caught here.
			LCLogger.logFine (e, "cache loading failed - ignoring");
			
			return null;						
			}		
	}
	
	//
	// full path of the cache file for a license key
	//
	
	private String getCacheName (String filename)
	{
		String name = PATH_PREFIX + filename;
		
		if (cacheKey != null)
			{
			// For example, key "P_I_F_S" with suffix "x" gives "P_I_F_S_x.xml" under the licenses
			// folder.
			name += "_" + cacheKey;			
			}
		
		return name +  ".xml";		
	}	
}
