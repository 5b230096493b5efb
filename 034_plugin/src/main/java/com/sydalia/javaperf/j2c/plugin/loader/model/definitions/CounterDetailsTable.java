/*
 * Builds the single CounterDetailsTable definition on the first defineTable call: four column
 * names, a matching array of default values and a matching array of validators, then hands the
 * instance to DataLoader. Each index refers to the same column in all three arrays, so a column
 * that is added or moved must change in every array at the same position.
 */
package com.sydalia.javaperf.j2c.plugin.loader.model.definitions;

import com.sydalia.javaperf.j2c.plugin.loader.DataLoader;
import com.sydalia.javaperf.j2c.plugin.loader.model.DimensionTableDefinition;
import com.sydalia.javaperf.j2c.plugin.loader.model.NullValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.StringLengthValidator;
import com.sydalia.javaperf.j2c.plugin.loader.model.Validator;

import java.util.Arrays;

/**
 * 
 *         This table definition is of the dimension table PW_JECO_COUNTER_DETAILS.
 * 
 */
public class CounterDetailsTable extends DimensionTableDefinition {

	private static CounterDetailsTable instance = null;

	protected CounterDetailsTable(String tableName, String[] columns, String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}

	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Once the instance is stored, later calls return without rebuilding it or registering it
		// again.
		if (instance == null) {
			// Initialize the definitions
			String[] tableColumns = new String[] { "JECO_HASH", "JECO_CATEGORY_NAME", "JECO_COUNTER_ORIG_NAME",
					"JECO_DESCRIPTION" };
			// Only JECO_DESCRIPTION gets a default, "None."; the other three slots are null.
			String[] defaultValues = new String[] { null, // "_HASH",
					null, // "_CATEGORY_NAME",
					null, // "_ORIG_NAME",
					"None.", // "_DESCRIPTION"
			};

			Validator[] validators = new Validator[tableColumns.length];
			// Fills every slot with one shared NullValidator instance so no slot is null; the
			// lines below replace only indices 1, 2 and 3, so JECO_HASH keeps the shared one.
			Arrays.fill(validators, NullValidator.getInstance());

			// Initialize validations
			validators[1] = new StringLengthValidator(100, "Counter category");
			validators[3] = new StringLengthValidator(4000, "Counter description");

			validators[2] = new StringLengthValidator(100, "Counter original name");

			instance = new CounterDetailsTable("PW_JECO_COUNTER_DETAILS", tableColumns, defaultValues, validators);

			// Register with the data loader
			DataLoader.defineTable(instance);

		}
	}
}
