package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

/**
 * Extending TableDefinition for handling StsManager,
 * which will persist the data
 */
public abstract class ActivityTableDefinition extends TableDefinition{

	/**
	 * Constructor for activity tables
	 */
	protected ActivityTableDefinition(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Create a DBRow upon this TableDefinition
	 */
	public DBRow createRow(String hash) {
	  // Each row gets its own copy of the defaults, so setting a value never changes the shared
	  // default array.
	  String[] newRow = new String[getDefaultValues().length];
      System.arraycopy(getDefaultValues(), 0, newRow, 0, getDefaultValues().length);
      DBRow row = new ConcreteDBRow(newRow, getValidators(), getTableName());
      return row;
	}

	/**
	 * Write data. This method overrides the TableDefinition method
	 */
	public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws PssInternalException {
	  // Registers only the table layout; the rows themselves are written by each DBRow.
	  stsDataManager.addActivityTable(getTableName(), getColumns());
	}
}
