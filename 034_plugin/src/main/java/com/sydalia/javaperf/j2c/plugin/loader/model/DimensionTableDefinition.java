package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Extending TableDefinition for handling StsManager, which will persist the data
 */
public abstract class DimensionTableDefinition extends TableDefinition {

  // flag to control caching of dimension table rows
  // default is false. can be controlled using system arg
  private static final String CACHE_DIMENSION_ROWS = "indepth.j2ee.cacheDimensionRows";
  /**
   * Read once at class load; only the exact text "true" in any case enables caching.
   */
  private static final boolean cacheDimesionRows = "true".equalsIgnoreCase(System.getProperty(CACHE_DIMENSION_ROWS));

  // just storing the hash ID of the rows
  // if caching is on and the row already exists, the creation returns a NullDBRow
  private Set createdRows = Collections.synchronizedSet(new HashSet());

  /**
   * Constructor for Dimension table
   */
  protected DimensionTableDefinition(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
    super(tableName, columns, defaultValues, validators);
  }

  /**
   * Creating a row for specific hash
   */
  public DBRow createRow(String hash) {
    // With caching on, a repeated non-null hash gets the shared NullDBRow, whose setters and
    // writes do nothing; a null hash always yields a real row.
    if (cacheDimesionRows && (hash != null) && this.createdRows.contains(hash)) {
      return NullDBRow.getInstance();
    }
    // Hashes are recorded even with caching off, so turning it on later does not clear earlier
    // entries.
    this.createdRows.add(hash);
    String[] newRow = new String[getDefaultValues().length];
    System.arraycopy(getDefaultValues(), 0, newRow, 0, getDefaultValues().length);
    DBRow row = new DimensionDBRow(newRow, getValidators(), getTableName(), hash);
    return row;
  }

  /**
   * Write data for this specific dimension table
   */
  public void writeData(StsDataManager stsDataManager, String instanceID, long timeslice) throws PssInternalException {
    stsDataManager.addDictionaryTable(getTableName(), getColumns());
  }
}
