/*
 * Builds the single GarbageAlgorithmTable definition for PW_JEGA_GARBAGE_ALGORITHM_S on the first
 * defineTable call and registers it with DataLoader. Its six columns, defaults and validators
 * match by index, and no column gets a validator of its own.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the activity table PW_JEGA_GARBAGE_ALGORITHM_S.
 */
public class GarbageAlgorithmTable extends ActivityTableDefinition{

	private static GarbageAlgorithmTable instance = null;

	protected GarbageAlgorithmTable(String tableName, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Later calls see the stored instance and return.
		if (instance == null) {
			// Initialize the definitions;
			String[] tableColumns = new String[] {
					"JEGA_PWII_INSTANCE_ID",
					"JEGA_TIMESTAMP",
					"JEGA_MINUTES_COUNT_SUM",
					"JEGA_JVM_NAME",
					"JEGA_COLLECTOR_NAME",
					"JEGA_FREQUENCY_COLLECTOR_SUM" 
					};
			// JEGA_MINUTES_COUNT_SUM at index 2 and JEGA_FREQUENCY_COLLECTOR_SUM at index 5
			// default to "0"; the instance, timestamp, JVM and collector columns have null.
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP",
					"0", // "_MINUTES_COUNT_SUM",
					null, // "_JVM_NAME", 
					null, // "_COLLECTOR_NAME", 
					"0", // "_FREQUENCY_COLLECTOR_SUM"
				};
			Validator[] validators = new Validator[tableColumns.length];
			// All six slots hold the same shared NullValidator instance, which keeps the array
			// free of nulls.
			Arrays.fill(validators, NullValidator.getInstance());
			
			instance = new GarbageAlgorithmTable("PW_JEGA_GARBAGE_ALGORITHM_S",tableColumns,
					defaultValues, validators);
		
			// Register with the data loader
			DataLoader.defineTable(instance);
		}
	}
}
