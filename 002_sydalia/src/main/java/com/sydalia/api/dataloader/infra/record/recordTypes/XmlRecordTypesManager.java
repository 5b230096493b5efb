package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.inputmanagement.xml.XmlHierarchyRecordIdsHandler;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * Xml Configuration Class to records
 * 
 */

public class XmlRecordTypesManager extends RecordTypesManager
{
	/**
	 * Tag that represent the all file
	 */
	private String rootTag;

	/**
	 * HirerarchyHandler of the file
	 */
	private XmlHierarchyRecordIdsHandler hierarchyHandler;

	/**
	 * Hierarchy tag
	 */
	private static final String ID_HANDLER = "id-handler";

	/**
	 * Root tag name.
	 */
	private static final String ROOT_TAG_NAME = "root-tag-name";

	/**
	 * Record id tag.
	 */
	private static final String RECORD_ID = "record-id";

	/*
	 * @see Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf configuration)
	{
		try
		{
			rootTag = configuration.getString(XmlRecordTypesManager.ROOT_TAG_NAME);
		} catch (ConfigurationException e)
		{
			// Without a root tag, the empty string is used, so isRootTag matches only an empty
			// name.
			rootTag = "";
			Logger.warning("9010164", XmlRecordTypesManager.ROOT_TAG_NAME);
		}

		try
		{
			Conf idHandlerConf =configuration.getConf(XmlRecordTypesManager.ID_HANDLER);
			setIdHandler(idHandlerConf);
		} catch (ConfigurationException e)
		{
			//it may be null so we are only logging
			Logger.fine("9010179");
		}
		// super.init builds each record type, and that needs rootTag already set.
		super.init(configuration); // only after initializing the root tag name
	}

	/**
	 * Creates the xml record type settings from the given record manager configuration, setting its record id
	 * handler unless the record is the root tag, and sets the hierarchy id handler.
	 * 
	 * @param recordName
	 *            the record type name.
	 * @param recordTypeConf
	 *            the record manager configuration.
	 * @return the created record type settings.
	 */
	protected RecordTypeSettings getRecordTypeSettingConfiguration(String recordName, Conf recordTypeConf)
	{
		XmlRecordTypeSettings xmlRecordTypeSetting = (XmlRecordTypeSettings) InstanceFactory.newInstance(recordTypeConf);

		// Root tag records get no record id handler.
		if (!isRootTag(recordName))
		{
			try
			{
				Conf recordId = recordTypeConf.getConf(XmlRecordTypesManager.RECORD_ID);
				if (recordId != null)
				{
					xmlRecordTypeSetting.setIdHandler(recordId);
				}
			} catch (Exception e)
			{
				// the record id configuration is optional
			}
		}

		try
		{
			Conf idHandlerConf = recordTypeConf.getConf(XmlRecordTypesManager.ID_HANDLER);
			// Replaces the manager-wide hierarchy handler, so the last record manager that
			// declares one wins.
			setIdHandler(idHandlerConf);
		} catch (ConfigurationException e)
		{
			Logger.warning("9010164", XmlRecordTypesManager.ID_HANDLER);
		}

		return xmlRecordTypeSetting;
	}


	/**
	 * Checks whether the given name is the root tag of the file
	 * 
	 * @return true if the given name equals the root tag
	 */
	public boolean isRootTag(String rootTagStr)
	{
		return rootTag.equals(rootTagStr);
	}

	/**
	 * Set the xml reader id handler object
	 * 
	 * @param configuration
	 *            The hierarchy Record Ids Handler object to be configured
	 */
	public void setIdHandler(Conf configuration)
	{
		try
		{
			hierarchyHandler = (XmlHierarchyRecordIdsHandler) InstanceFactory.newInstance(configuration);
		} catch (ConfigurationException e)
		{
			// A handler that fails to build leaves hierarchy handling off rather than stopping
			// init.
			hierarchyHandler = null;
		}
	}

	/**
	 * Returns XmlHierarchyRecordIdsHandler object used to process the hierarchy method
	 * 
	 * @return hierarchyHandler Hierarchy Record Ids Handler object loaded from the configuration file
	 */
	public XmlHierarchyRecordIdsHandler getIdHandler()
	{
		return hierarchyHandler;
	}
}
