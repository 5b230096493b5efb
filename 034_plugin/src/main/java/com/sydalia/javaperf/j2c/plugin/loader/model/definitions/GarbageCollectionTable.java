/*
 * Builds the single GarbageCollectionTable definition for PW_JEGC_GARBAGE_COLLECTION_S on the
 * first defineTable call and registers it with DataLoader. Nine columns, nine defaults and nine
 * validators correspond by index, and every validator is the shared NullValidator.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the activity table
 *         PW_JEGC_GARBAGE_COLLECTION_S.
 * 
 */
public class GarbageCollectionTable extends ActivityTableDefinition {

	private static GarbageCollectionTable instance = null;

	protected GarbageCollectionTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// A stored instance makes repeated calls return without rebuilding.
		if (instance == null) {
			// Initialize the definitions;
			String[] tableColumns = new String[] { "JEGC_PWII_INSTANCE_ID",
					"JEGC_TIMESTAMP",
					"JEGC_MINUTES_COUNT_SUM",
					"JEGC_JVM_NAME",
					"JEGC_MEMORY_POOL_NAME",
					"JEGC_MEMORY_POOL_INIT_MIN",
					"JEGC_MEMORY_POOL_USED_AVG",
					"JEGC_MEMORY_POOL_COMMITTED_AVG",
					"JEGC_MEMORY_POOL_MAX" 
					};
			// The instance, timestamp, JVM name and pool name columns (indices 0, 1, 3, 4) default
			// to null, while the minutes count at index 2 and the four memory pool figures at
			// indices 5 to 8 default to "0".
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP",
					"0", // "_MINUTES_COUNT_SUM",
					null, // "_JVM_NAME", 
					null, // "_MEMORY_POOL_NAME", 
					"0", // "_MEMORY_POOL_INIT_MIN",
					"0", // "_MEMORY_POOL_USED_AVG", 
					"0", // "_MEMORY_POOL_COMMITTED_AVG"
					"0", // "_MEMORY_POOL_MAX"
				};
			Validator[] validators = new Validator[tableColumns.length];
			// Filling every slot leaves no null validator entry in the array.
			Arrays.fill(validators, NullValidator.getInstance());
			
			instance = new GarbageCollectionTable("PW_JEGC_GARBAGE_COLLECTION_S",tableColumns,
					defaultValues, validators);
			
			// Register with the data loader
			DataLoader.defineTable(instance);
		}
	}
}
