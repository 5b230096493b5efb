/*
 * Builds the single JVMStartTable definition for PW_JEJS_JVM_START_STAT_S on the first defineTable
 * call and registers it with DataLoader. Its four columns, defaults and validators match by index,
 * all defaults are null and all validators are the shared NullValidator.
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
 *         PW_JEJS_JVM_START_STAT_S.
 */
public class JVMStartTable extends ActivityTableDefinition {

	private static JVMStartTable instance = null;

	protected JVMStartTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// After the instance is stored, repeated calls change nothing.
		if (instance == null) {
			// Initialize the definitions;
			String[] tableColumns = new String[] { "JEJS_PWII_INSTANCE_ID",
					"JEJS_TIMESTAMP",
					"JEJS_MINUTES_COUNT_SUM",
					"JEJS_START_TIME_MAX" 
					};	
			// The trailing comma after the fourth null adds no element, so there are four defaults
			// for four columns.
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP",
					null, // "_MINUTES_COUNT_SUM"
					null, // "_START_TIME_MAX",
				};
			
			Validator[] validators = new Validator[tableColumns.length];
			// Filling keeps every validator slot non-null with the one shared instance.
			Arrays.fill(validators, NullValidator.getInstance());			
			
			instance = new JVMStartTable("PW_JEJS_JVM_START_STAT_S",tableColumns,
					defaultValues, validators);
		
			// Register with the data loader
			DataLoader.defineTable(instance);
		}
	}
}
