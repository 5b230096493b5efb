/*
 * Builds the single CounterStatTable definition for PW_JECS_COUNTERS_STAT_S on the first
 * defineTable call and registers it with DataLoader. The nine column names, nine defaults and nine
 * validators match by index, so the three arrays must keep the same length and the same order.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.ActivityTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the activity table PW_JECS_COUNTERS_STAT_S.
 */
public class CounterStatTable extends ActivityTableDefinition {

	private static CounterStatTable instance = null;

	protected CounterStatTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// A stored instance makes later calls return at once, with no second registration.
		if (instance == null) {
			// Initialize the definitions
			String[] tableColumns = new String[] { "JECS_PWII_INSTANCE_ID", "JECS_TIMESTAMP",
					"JECS_MINUTES_COUNT_SUM", "JECS_HASH", "JECS_DATA_SOURCE", "JECS_COUNTER_SUM", "JECS_COUNTER_MAX",
					"JECS_COUNTER_MIN", "JECS_INVOCATIONS_COUNT_SUM" };
			// Only the last column, JECS_INVOCATIONS_COUNT_SUM, gets a default, "1"; every other
			// slot is null.
			String[] defaultValues = new String[] {
					null, // "_PWII_INSTANCE_ID",
					null, // "_TIMESTAMP",
					null, // "_MINUTES_COUNT_SUM",
					null, // "_HASH",
					null, // "_DATA_SOURCE",
					null, // "_COUNTER_SUM",
					null, // "_COUNTER_MAX",
					null, // "_COUNTER_MIN",
					"1" // "_INVOCATIONS_COUNT_SUM"
			};

			Validator[] validators = new Validator[tableColumns.length];
			// Every column keeps the shared NullValidator except index 4, JECS_DATA_SOURCE, which
			// the next statement replaces with a StringLengthValidator configured with 200.
			Arrays.fill(validators, NullValidator.getInstance());

			// Initialize validations
			validators[4] = new StringLengthValidator(200, "Counter datasource name");

			instance = new CounterStatTable("PW_JECS_COUNTERS_STAT_S", tableColumns, defaultValues, validators);

			// Register with the data loader
			DataLoader.defineTable(instance);

		}
	}
}
