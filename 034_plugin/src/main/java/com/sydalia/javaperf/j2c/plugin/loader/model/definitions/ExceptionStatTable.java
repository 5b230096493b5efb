package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the activity table PW_JEES_EXCEPTIONS_STAT_S.
 */
public class ExceptionStatTable extends ActivityTableDefinition {

	private static ExceptionStatTable instance = null;

	protected ExceptionStatTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Makes repeated calls a no-op, so the table is registered with DataLoader only once.
		if (instance == null) {
			// Initialize the definitions
			String[] tableColumns = new String[] { "JEES_PWII_INSTANCE_ID", "JEES_TIMESTAMP",
					"JEES_MINUTES_COUNT_SUM", "JEES_HASH_CODE", "JEES_COUNT", "JEES_LAST_DETECTED_MAX" };
			// No column has a default, so a null value is written as null.
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP",
					null, // "_MINUTES_COUNT_SUM",
					null, // "_HASH_CODE",
					null, // "_COUNT",
					null, // "_LAST_DETECTED_MAX"
			};

			// No column here gets a check beyond the shared NullValidator.
			Validator[] validators = new Validator[tableColumns.length];
			Arrays.fill(validators, NullValidator.getInstance());

			instance = new ExceptionStatTable("PW_JEES_EXCEPTIONS_STAT_S", tableColumns, defaultValues, validators);

			// Register with the data loader
			DataLoader.defineTable(instance);

		}
	}
}
