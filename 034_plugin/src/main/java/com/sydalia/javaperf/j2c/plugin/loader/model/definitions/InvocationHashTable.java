/*
 * Builds the single InvocationHashTable definition for PW_JEIH_INVOCATION_HASH on the first
 * defineTable call and registers it with DataLoader. Its four columns, four null defaults and four
 * validators line up by index: JEIH_HASH keeps the shared NullValidator, and the name, short name
 * and type columns get StringLengthValidators.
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
 *         This table definition is of the dimension table PW_JEIH_INVOCATION_HASH.
 */
public class InvocationHashTable extends DimensionTableDefinition{

	private static InvocationHashTable instance = null;

	protected InvocationHashTable(String tableName, String[] columns,
			String[] defaultValues, Validator[] validators) {
		super(tableName, columns, defaultValues, validators);
	}
	
	/**
	 * Define the table and store the instance
	 */
	public static void defineTable() {
		// Once the instance is stored, further calls leave it and its registration unchanged.
		if (instance == null) {
			// Initialize the definitions;
			
						String[] tableColumns = new String[] { "JEIH_HASH",
								"JEIH_NAME",
								"JEIH_SHORT_NAME",
								"JEIH_INVOCATION_TYPE"
								};	
						// All four defaults are null; the trailing comma adds no fifth element, so
						// the length still equals the column count.
						String[] defaultValues = new String[] {
								null, // "_HASH",
								null, // "JEIH_NAME",
								null, // "JEIH_SHORT_NAME",
								null, // "_INVOCATION_TYPE",
								
							};
						
						Validator[] validators = new Validator[tableColumns.length];
						Arrays.fill(validators, NullValidator.getInstance());
						
						// Initialize validations
						validators[1] = new StringLengthValidator(3000, "Invocation Name");
						// Index 1 (JEIH_NAME) uses 3000, index 2 (JEIH_SHORT_NAME) uses 1000 and
						// index 3 (JEIH_INVOCATION_TYPE) uses 255, the same value
						// InvocationStatTable gives JEIS_INVOCATION_TYPE.
						validators[2] = new StringLengthValidator(1000, "Invocation Short Name");
						validators[3] = new StringLengthValidator(255, "Invocation Type");
						
						instance = new InvocationHashTable("PW_JEIH_INVOCATION_HASH", tableColumns, defaultValues, validators);
						
						// Register with the data loader
						DataLoader.defineTable(instance);

		}
	}
}
