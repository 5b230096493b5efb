package com.sydalia.javaperf.j2c.plugin.loader.model;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsDataManager;

import java.util.Arrays;

/**
 * 
 *         An abstract class used to define a table by extending it. All table
 *         definitions must extend this class. In order to initialize the
 *         definitions three arrays should be passed into the constructor: An
 *         array of columns. An array of default values. An array of
 *         validators. The default values array should contain a default value
 *         for each column, the default value is inserted into the prepared
 *         statement instead the original row value if the original value is
 *         null. An array of validators should contain a validator for each
 *         column The arrays should have the same length.
 */
public abstract class TableDefinition {

    private String _tableName;
    private String[] _columns;
    private String[] _defaultValues;
    private Validator[] _validators;

	/**
	 * Constructor. Validates that the columns and validators arrays are not
	 * null and don't contain any null entries and validates that all arrays
	 * have the same length
	 */
	protected TableDefinition(String tableName, String[] columns,
			String[] defaultValues, Validator[] validators) {
		// Validate that the columns and validators are not null
		failIfNull(columns, "table columns");
		// Validators are checked for null entries, so every column needs a validator object even
		// when nothing is checked; the table files fill gaps with the shared NullValidator.
		failIfNull(validators, "table validators");
		// Runs after the null checks because it reads columns.length and validators.length.
		// defaultValues itself is not null-checked here, so a null array fails with a
		// NullPointerException, while null entries inside it are allowed.
		failIfInvalidLength(columns, defaultValues, validators);
		_tableName = tableName;
		// The arrays are stored as passed, not copied, so later changes by the caller show through
		// the getters.
		_columns = columns;
		_defaultValues = defaultValues;
		_validators = validators;
	}

	/**
	 * Create a table of this definition
	 */
	public Table createTable() {
		// Each call returns a new Table bound to this definition; the definition itself holds no
		// row data.
		Table result = new Table(this);
		return result;
	}
	
	/**
	 * Create a table row, validate the row fields
	 */
	public abstract DBRow createRow(String data);
	
	/**
	 * Write the data of this table to SM.
	 * 
	 * @param dm
	 * @param node
	 * @param timestamp
	 * @throws PssInternalException
	 */
	public abstract void writeData(StsDataManager dm, String node, long timestamp) throws PssInternalException;

	/**
	 * Get the table name
	 */
	public String getTableName() {
		return _tableName;
	}

	/**
	 * Get array of tables column names
	 */
	protected String[] getColumns() {
		// Returns the stored array itself, so a subclass that writes into it changes the
		// definition for every table built from it.
		return _columns;
	}

	/**
	 * Get array of tables column default values
	 */
	protected String[] getDefaultValues() {
		return _defaultValues;
	}

	/**
	 * Get the table column validators
	 */
	protected Validator[] getValidators() {
		return _validators;
	}

	/**
	 * Fail if the array is null or contains null values
	 * 
	 * @param arr
	 * @param name
	 */
	private void failIfNull(Object[] arr, String name) {
		// A null array fails at once; the loop then stops at the first null entry.
		boolean fail = arr == null;
		for (int i = 0; !fail && i < arr.length; ++i) {
			fail = arr[i] == null;
		}
		if (fail) {
			throw new IllegalArgumentException("Null value in " + name);
		}
	}

	/**
	 * Fail if arrays don't have the same length
	 * 
	 * @param columns
	 * @param defaultValues
	 * @param validators
	 */
	private void failIfInvalidLength(String[] columns, String[] defaultValues,
			Validator[] validators) {
		// All three arrays are matched by index, so a length mismatch would pair a column with the
		// wrong default or validator.
		if (columns.length != defaultValues.length
				|| columns.length != validators.length) {
			// Throw exception
			throw new IllegalArgumentException(
					"Initializer arrays length doesn't match columns length:"
							+ columns.length + " defaultValues length:"
							+ defaultValues.length + " validators length:"
							+ validators.length);
		}
	}

	
	/**
	 * Print the table columns
	 * @param trace
	 */
	public void print(Trace trace) {
		print(trace, TraceLevel.VERBOSE);
	}

	/**
	 * Print the table columns
	 * @param trace
	 * @param traceLevel
	 */
	public void print(Trace trace, TraceLevel traceLevel) {
		String message;
		// The name header and column list are only built when the level is enabled, so disabled
		// tracing costs nothing beyond the check.
		if (trace.isTraceLevelEnabled(traceLevel)){
			message = "=============================== "+getTableName()+" ===============================";
			trace.log(traceLevel, this, message);
			trace.log(traceLevel, this, Arrays.asList(getColumns()).toString());
		}
	}
}
