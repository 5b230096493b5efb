/*
 * Feeds text dictionaries for STC top-N records into an StsDataManager. The constructor creates
 * the manager and registers four dictionary tables. Each addRecord call turns a record's user,
 * browser, platform, URL and title texts into rows keyed by their hash values for the given time
 * slice. finish then calls sendData on the same manager. Tables must be registered before rows are
 * added, and the constructor does this. addRecord and finish catch and log their own exceptions,
 * so callers never see a failure.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

public class StcNormalizationManager implements SmartLinkTopNNormalizationInterface
{
	private StsDataManager stsDataManager;
	private SmartlinkLoggerInterface logger;
		
	/**
	 * Initialization failures are logged with code 3010541 and printed but not rethrown, so the
	 * object is still returned to the caller.
	 */
	public StcNormalizationManager(SmartlinkLoggerInterface logger)
	{
		try
		{
			this.logger	= logger;
			initSTSDictionaryTables();
		}
		catch(Exception ex)
		{
			logger.logSevere("3010541", "Error initializing StcNormalizationManager", null, ex);
			ex.printStackTrace();
		}

	}
	
	private void addTable(String name, String [] columns) throws PssInternalException
	{
		stsDataManager.addDictionaryTable(name, columns);
	}
		
	/**
	 * Registration order does not matter, but all four tables must exist before addRecord writes
	 * rows into them.
	 */
	private void initSTSDictionaryTables() throws PssInternalException
	{
		stsDataManager = new StsDataManager();
		
		addTable("PW_TPNT_NODE_TEXT", StcConstants.STS_ENTITY_LOOKUP_TABLE_COLUMNS);
		addTable("PW_TPBT_BROWSER_TYPE", StcConstants.STS_ENTITY_LOOKUP_BROWSER_TABLE_COLUMNS);
		addTable("PW_TPPL_PLATFORM", StcConstants.STS_ENTITY_LOOKUP_PLATFORM_TABLE_COLUMNS);
		addTable("PW_TPAU_APPLICATION_USER", StcConstants.STS_ENTITY_LOOKUP_USER_TABLE_COLUMNS);
	
	}
	
	
	/**
	 * Node-text rows have four columns: the hash as decimal text, the text, a null, and a type.
	 * User, browser and platform rows have two columns: the hash and the text. All steps share one
	 * try block, so an exception in any step is logged and the remaining entries of that record
	 * are skipped.
	 */
	public void addRecord(SmartlinkStsTopNRecord record, long timeSlice)
	{
		try
		{
			
			// AppUser
			if(record.getAppUserText() != null && record.getAppUserText().length() > 0)
			{
				stsDataManager.addDictionaryRecord(
						"PW_TPAU_APPLICATION_USER", 
						timeSlice, 
						new String[]{String.valueOf(record.getAppUserHash()),record.getAppUserText()},
						record.getAppUserHash());
			}
			
			// Browser
			if(record.getBrowserText() != null && record.getBrowserText().length() > 0)
			{
				stsDataManager.addDictionaryRecord(
					"PW_TPBT_BROWSER_TYPE", 
					timeSlice, 
					new String[]{String.valueOf(record.getBrowserHash()),record.getBrowserText()},
					record.getBrowserHash());
			}
			
			// Platform
			if(record.getPlatformText() != null && record.getPlatformText().length() > 0)
			{
				stsDataManager.addDictionaryRecord(
					"PW_TPPL_PLATFORM", 
					timeSlice, 
					new String[]{String.valueOf(record.getPlatformHash()),record.getPlatformText()},
					record.getPlatformHash());
			}
			//URL
			int maxLen = 2049;
			String urlText = record.getUrlText();
			if (urlText.length() > maxLen)
				urlText = urlText.substring(0, maxLen);

			// A record type of WC, in any letter case, is stored as PAGE and every other type as
			// URL. The same type is reused for the new URL row below.
			String urlType = record.getRecordType().equalsIgnoreCase("WC") ? "PAGE" : "URL";
			
			stsDataManager.addDictionaryRecord(
					"PW_TPNT_NODE_TEXT", 
					timeSlice, 
					new String[]{String.valueOf(record.getURLHash()),urlText,null,urlType},
					record.getURLHash());
			
			// A root record adds a second row with the same URL text under its colour hash, typed
			// WW-COLOR-URL. When a new URL text and hash are present, it also adds a row for the
			// new URL.
			if(record.isRoot()) {
				long colorHash = record.getColorHash();
					stsDataManager.addDictionaryRecord(
						"PW_TPNT_NODE_TEXT",
						timeSlice,
						new String[]{String.valueOf(colorHash), urlText, null, "WW-COLOR-URL"},
						colorHash);

				String newUrlText 	= record.getNewUrlText();
				Long newUrlHV 		= record.getNewURLHash();
				if (newUrlText != null && newUrlText.length() > maxLen)
					newUrlText = newUrlText.substring(0, maxLen);
				if (newUrlText != null && newUrlHV != null && !newUrlText.equals("") && !newUrlHV.equals(""))
					stsDataManager.addDictionaryRecord(
					"PW_TPNT_NODE_TEXT",
					timeSlice,
					new String[]{newUrlHV.toString(), newUrlText, null, urlType},
					newUrlHV);
			}
			//Title
			String titleText;
			// The literal text "null" is treated as absent, the same as a null reference.
			if ((titleText = record.getTitleText()) != null && !titleText.equals("null"))
			{
				if (titleText.length() > maxLen)
					titleText = titleText.substring(0, maxLen);
				stsDataManager.addDictionaryRecord(
						"PW_TPNT_NODE_TEXT", 
						timeSlice,
						new String[]{String.valueOf(record.getTitleHash()),titleText,null, "TITLE"},
						record.getTitleHash());
			}

			if ((titleText = record.getMultipleTitleText()) != null && !titleText.equals("null"))
			{
				if (titleText.length() > maxLen)
					titleText = titleText.substring(0, maxLen);
				stsDataManager.addDictionaryRecord(
						"PW_TPNT_NODE_TEXT",
						timeSlice,
						new String[]{Long.toString(record.getMultipleTitleHash()), titleText,null, "TITLE"},
						record.getMultipleTitleHash());
			}


			
		}
		catch(Exception ex)
		{
			logger.logSevere("3010542", "Error while trying to add record to normalization table", null, ex);
		}
	}
	
	
	/**
	 * Send failures are logged with code 3010543 and not rethrown.
	 */
	public void finish()
	{
		try
		{
			stsDataManager.sendData();
		}
		catch(Exception ex)
		{
			logger.logSevere("3010543", "Error while trying to send record data to PW", null, ex);
		}		
	}
}
