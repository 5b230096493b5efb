package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.parser.ParserManager;
import com.sydalia.api.dataloader.steps.StepManager;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Encapsulates all the configuration that the system need in order to extract, process and load all the record.
 * If in the configuration will appear more then one record-manager, than for each on will be created one recordTypeSetting.
 * For each record type, there is a one to one relation to record manager.
 * 
 */
public class RecordTypeSettings implements Configurable
{

	/**
	 * Intern Record Object
	 */
	private Record record;

	/**
	 * Intern ParserManager Object
	 */
	private ParserManager parserManager;

	/**
	 * Intern StepManager Object
	 */
	private StepManager stepManager;

	/**
	 * Xml configuration parameter to the step manager
	 */
	private static final String STEP_MANAGER = "step-manager";

	/**
	 * Set the record configuration for the current recordTypeSetting XML structure.
	 * 
	 * @param configuration
	 *            Instance of class Conf that holds the record configuration
	 */
	public void setRecord(Conf configuration)
	{
		record = (Record) InstanceFactory.newInstance(configuration);
	}

	/**
	 * Get the record object.
	 * 
	 * @return the record object.
	 */
	public Record getRecord()
	{
		// Hands out a clone so callers do not modify the template record held here.
		return (Record) record.clone();
	}

	/**
	 * Returns the recordType.
	 * 
	 * @return the recordType.
	 */
	public String getRecordType()
	{
		return record.getRecordType();
	}


	/**
	 * Set the parser configuration for the current recordTypeSetting XML structure.
	 * 
	 * @param configuration
	 *            Instance of class Conf that holds the parser configuration
	 */
	public void setParserManager(Conf configuration)
	{
		parserManager = (ParserManager) InstanceFactory.newInstance(configuration);
	}

	/**
	 * Get the parser manager object.
	 * 
	 * @return the parser manager object.
	 */
	public ParserManager getParserManager()
	{
		return parserManager;
	}

	/**
	 * Set the step manager configuration for the current recordTypeSetting XML structure.
	 * 
	 * @param configuration
	 *            Instance of class Conf that holds the step manager configuration
	 */
	public void setStepManager(Conf configuration)
	{
		stepManager = (StepManager) InstanceFactory.newInstance(configuration);
	}

	/**
	 * Get the step manager object.
	 * 
	 * @return the step manager object.
	 */
	public StepManager getStepManager()
	{
		return stepManager;
	}

	public void init(Conf configuration) throws Exception
	{
	    // The record and parser sections are required; a missing one raises an exception out of
	    // init.
	    setRecord(configuration.getConf("data-record"));
		setParserManager(configuration.getConf("data-parser"));

		Conf stepConfiguration = null; // optional
		try
		{
			// A missing step manager only leaves stepManager null, so callers of getStepManager
			// must check for null.
			stepConfiguration = configuration.getConf(STEP_MANAGER);
		} catch (ConfigurationException e)
		{
			// a missing step manager configuration is allowed
			stepConfiguration = null;
		} catch (Exception e)
		{
			// Any other failure is passed on unchanged.
			throw e;
		}

		if (stepConfiguration != null)
		{
			setStepManager(stepConfiguration);
		}
	}

	/** does nothing */
	public void initBeforeFileProcess()
	{
			
	}
}
