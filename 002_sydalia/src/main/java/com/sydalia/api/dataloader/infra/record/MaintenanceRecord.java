/*
 * Delegates all record behaviour to DefaultRecord and only makes createNew produce a
 * MaintenanceRecord that shares the current record's catalog.
 */
package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;

/**
 * MaintenanceRecord
 * 
 */
public class MaintenanceRecord extends DefaultRecord
{
	/*
	 * @see Configurable#init(com.sydalia.api.sharedutil.configuration.Conf)
	 */
	public void init(Conf conf)
	{
		super.init(conf);
	}

	/**
	 * ctor
	 */
	protected MaintenanceRecord(Catalog aCatalog)
	{
		super(aCatalog);
	}

	/**
	 * ctor.
	 */
	public MaintenanceRecord()
	{
		super();
	}

	/**
	 * Creates a new MaintenanceRecord
	 */
	public Record createNew()
	{
		// Passes this record's catalog reference, so the new record shares the same Catalog
		// instance as this one.
		return new MaintenanceRecord(catalog);
	}
}
