package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages all the configuration setting that the system need in roder to extract, process and load all the record
 * 
 */
public class RecordTypesManager implements Configurable
{
	/**
	 * Holds all the record type setting objects.
	 */
	protected HashMap<String, RecordTypeSettings> recordTypesSettingHash = new HashMap<String, RecordTypeSettings>();
	
	/**
	 * the only record type setting if there is only one recordType
	 */
	protected RecordTypeSettings singleRecordTypeSetting;
	
	/**
	 * contains the record counter
	 */
	protected int recordTypesCounter;
	
	/**
	 * xml configuration parameter name.
	 */
	private static final String RECORD_MANAGER = "record-manager";

	/**
	 * return true if the record type exists in the configuration
	 * @param recordType record type name
	 * @return true if the record type exists in the configuration
	 */
	public boolean isRecord(String recordType) 
	{
		// With exactly one type, the name is compared with that type rather than looked up in the
		// map.
		if (recordTypesCounter == 1)
			return singleRecordTypeSetting.getRecordType().equals(recordType);
		else
			return recordTypesSettingHash.containsKey(recordType);
	}
	
	/**
	 * Get the record type setting associated with the recordName.
	 * 
	 * @param recordName
	 *            the recordType name.
	 * @return the associated record type setting.
	 */
	public RecordTypeSettings getRecordTypeSetting(String recordName)
	{
		if (recordTypesCounter == 1)
		{
			if (Logger.isLoggerLevelEnabled(Logger.FINEST)) 
				Logger.finest("One record type exists, using it", null);
			// With one type it is returned whatever name is asked for, including null or an
			// unknown name.
			return singleRecordTypeSetting;
		}
		
		if (recordName == null)
		{
			// A null name is looked up as the empty string, but only when there are no types; with
			// several types null is returned.
			recordName = "";
			
			if (recordTypesCounter > 1)
			{
                if (Logger.isLoggerLevelEnabled(Logger.FINEST)) 
                	Logger.finest("More then one record type defined but the concerete record has no type.", null);
				
				return null;
			}
		}
		
		return recordTypesSettingHash.get(recordName);
	}

	/**
	 * Get the unique record type setting.
	 * 
	 * @return the unique record type setting if one exists.
	 */
	public RecordTypeSettings getRecordTypeSetting()
	{
		return singleRecordTypeSetting;
	}

	/*
	 * @see Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf configuration)
	{
		recordTypesCounter = 0;
		Iterator<Conf> confIterator = configuration.getConfs(RECORD_MANAGER);
		Conf recordTypeConf;

		RecordTypeSettings currentRecordTypeSettings = null;
		while (confIterator.hasNext())
		{
			recordTypeConf = confIterator.next();
			// Settings are built before the duplicate check, so a duplicate is fully constructed
			// and then dropped.
			currentRecordTypeSettings = (RecordTypeSettings) InstanceFactory.newInstance(recordTypeConf);


			if (!recordTypesSettingHash.containsKey(currentRecordTypeSettings.getRecordType()))
			{
				recordTypesSettingHash.put(currentRecordTypeSettings.getRecordType(), currentRecordTypeSettings);
				// Counts only distinct record types; duplicates are logged and ignored, and the
				// first declaration is kept.
				recordTypesCounter++;
			} else
			{
				if (Logger.isLoggerLevelEnabled(Logger.FINEST)) 
                    Logger.finest("Record type " + currentRecordTypeSettings.getRecordType() + " was declared more then once in configuration file", null);
			}
		}

		// The last settings built become the single setting; this is correct only while no
		// duplicate came after the kept one.
		if (recordTypesCounter == 1)
			singleRecordTypeSetting = currentRecordTypeSettings;
	}

	/**
	 * For all the record type setting get step manager and subscribe.
	 * 
	 * @param tm
	 *            the topic manager.
	 */
	public void subscribe(TopicMgr tm)
	{
		// With one type and no step manager this falls through to the loop, which skips null step
		// managers too.
		if (recordTypesCounter == 1 && singleRecordTypeSetting.getStepManager() != null)
			singleRecordTypeSetting.getStepManager().subscribe(tm);
		else
		{
			Collection<RecordTypeSettings> recordTypesSettingValues = recordTypesSettingHash.values();
			Iterator<RecordTypeSettings> iter = recordTypesSettingValues.iterator();
			
			while (iter.hasNext())
			{
				RecordTypeSettings recordTypeSettings = iter.next();
				if (recordTypeSettings.getStepManager() != null)
					recordTypeSettings.getStepManager().subscribe(tm);

			}
		}
	}

	/**
	 * For all the record type setting get set the record type data
	 */
	public void initBeforeFileProcess()
	{
		Collection<RecordTypeSettings> recordTypesSettingValues = recordTypesSettingHash.values();
		Iterator<RecordTypeSettings> iter = recordTypesSettingValues.iterator();
	
		while (iter.hasNext())
		{
			RecordTypeSettings recordTypeSettings = iter.next();
			recordTypeSettings.initBeforeFileProcess();
		}
	}
}
